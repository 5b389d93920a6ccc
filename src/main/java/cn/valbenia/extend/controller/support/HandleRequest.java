/*
 * Marks a method with a runtime-retained annotation that carries no attributes, for lookup by
 * reflection.
 */
package cn.valbenia.extend.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleRequest {
}
