/*
 * Pairs a class with an array of api names; WebExtendApi lists these pairs in its includes and
 * excludes.
 */
package cn.valbenia.extend.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginApi {

    Class<?> type();

    String[] apis();
}
