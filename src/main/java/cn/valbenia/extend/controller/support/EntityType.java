/*
 * Marks a method parameter with a runtime-retained annotation that carries no attributes and can
 * be found by reflection.
 */
package cn.valbenia.extend.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityType {
}
