/*
 * Chooses which QueryType RequestUtils applies to an entity field's request parameter; an
 * unannotated field also gets EQUAL.
 */
package cn.valbenia.extend.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldQuery {

    QueryType value() default QueryType.EQUAL;
}
