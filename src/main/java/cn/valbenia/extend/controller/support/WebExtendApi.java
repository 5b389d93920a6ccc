/*
 * Repeatable type annotation, collected by WebExtendApis, that names an entity class, request
 * paths, and PluginApi entries to include or exclude; every attribute has a default, entityType
 * being Object.class.
 */
package cn.valbenia.extend.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(WebExtendApis.class)
public @interface WebExtendApi {

    Class<?> entityType() default Object.class;

    String[] requestMapping() default {};

    PluginApi[] includes() default {};

    PluginApi[] excludes() default {};
}
