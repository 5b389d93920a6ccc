/*
 * Holds one extension handler's settings: the entity class it serves, a bean type, the plugin
 * type, the reflective Method and a set of RequestMapping annotations. Instances are made through
 * the nested builder, whose fluent setters collect values and whose build call hands them to the
 * package-private constructor. Callers read them back through getters, since there are no setters.
 */
package cn.valbenia.extend.controller.model;

import java.lang.reflect.Method;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMapping;

public class HandlerConfig {
    Class<?> entityClass;
    Class<?> beanType;
    Class<?> pluginType;
    Method method;

    /**
     * Held as a set, so equal annotations appear once. The getter returns this same set object.
     */
    Set<RequestMapping> mappings;

    /**
     * Takes its arguments without checks, so any value left unset on the builder arrives here as
     * null.
     */
    HandlerConfig(Class<?> entityClass, Class<?> beanType, Class<?> pluginType, Method method, Set<RequestMapping> mappings) {
        this.entityClass = entityClass;
        this.beanType = beanType;
        this.pluginType = pluginType;
        this.method = method;
        this.mappings = mappings;
    }

    public static HandlerConfigBuilder builder() {
        return new HandlerConfigBuilder();
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Class<?> getBeanType() {
        return beanType;
    }

    public Class<?> getPluginType() {
        return pluginType;
    }

    public Method getMethod() {
        return method;
    }

    public Set<RequestMapping> getMappings() {
        return mappings;
    }

    public static class HandlerConfigBuilder {
        private Class<?> entityClass;
        private Class<?> beanType;
        private Class<?> pluginType;
        private Method method;
        private Set<RequestMapping> mappings;

        HandlerConfigBuilder() {
        }

        public HandlerConfigBuilder entityClass(Class<?> entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        public HandlerConfigBuilder beanType(Class<?> beanType) {
            this.beanType = beanType;
            return this;
        }

        public HandlerConfigBuilder pluginType(Class<?> pluginType) {
            this.pluginType = pluginType;
            return this;
        }

        public HandlerConfigBuilder method(Method method) {
            this.method = method;
            return this;
        }

        public HandlerConfigBuilder mappings(Set<RequestMapping> mappings) {
            this.mappings = mappings;
            return this;
        }

        /**
         * Can be called repeatedly. Each call creates a new HandlerConfig from the builder's
         * current values.
         */
        public HandlerConfig build() {
            return new HandlerConfig(this.entityClass, this.beanType, this.pluginType, this.method, this.mappings);
        }

        @Override
        public String toString() {
            return "HandlerConfig.HandlerConfigBuilder(entityClass=" + this.entityClass + ", beanType=" + this.beanType + ", pluginType=" + this.pluginType + ", method=" + this.method + ", mappings=" + this.mappings + ")";
        }
    }
}
