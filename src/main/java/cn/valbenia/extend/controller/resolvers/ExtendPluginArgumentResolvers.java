/*
 * Registers two Spring MVC argument resolvers that fill Class parameters marked @EntityType or
 * @BeanType. Each resolver reads the URL pattern Spring matched for the request and looks up the
 * HandlerConfig stored under that pattern in IRequestMapping.requestMappingMap. It saves the
 * chosen class in a request attribute and returns it as the argument. The class a plugin method
 * receives therefore depends on which registered path the request hit.
 */
package cn.valbenia.extend.controller.resolvers;

import cn.valbenia.extend.controller.IRequestMapping;
import cn.valbenia.extend.controller.model.HandlerConfig;
import cn.valbenia.extend.controller.support.BeanType;
import cn.valbenia.extend.controller.support.EntityType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class ExtendPluginArgumentResolvers implements WebMvcConfigurer {
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new EntityTypeHandlerMethodArgumentResolver());
        resolvers.add(new BeanTypeHandlerMethodArgumentResolver());
    }

    static class EntityTypeHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {
        @Override
        public boolean supportsParameter(MethodParameter parameter) {
            // A match needs both the raw type Class and the annotation. A Class parameter without
            // @EntityType is left to other resolvers.
            return parameter.getParameterType() == Class.class && parameter.hasParameterAnnotation(EntityType.class);
        }

        @Override
        public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                      WebDataBinderFactory binderFactory) {
            HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
            // Spring sets this attribute during handler mapping to the winning pattern, such as a
            // path template containing {id}. The lookup key is therefore the template, not the
            // concrete URL.
            String matchingPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            // Expects the matched pattern to be a key in requestMappingMap.
            HandlerConfig handlerConfig = IRequestMapping.requestMappingMap.get(matchingPattern);
            // Storing the class under Extend_EntityClass lets later code in the same request read
            // it without another lookup.
            request.setAttribute("Extend_EntityClass", handlerConfig.getEntityClass());
            return handlerConfig.getEntityClass();
        }
    }

    static class BeanTypeHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {
        @Override
        public boolean supportsParameter(MethodParameter parameter) {
            // Same matching rule as the entity resolver, but keyed on @BeanType.
            return parameter.getParameterType() == Class.class && parameter.hasParameterAnnotation(BeanType.class);
        }

        @Override
        public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                      WebDataBinderFactory binderFactory) {
            HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
            String matchingPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            HandlerConfig handlerConfig = IRequestMapping.requestMappingMap.get(matchingPattern);
            // Same lookup as the entity resolver, but it returns the bean type and stores it under
            // Extend_BeanClass.
            request.setAttribute("Extend_BeanClass", handlerConfig.getBeanType());
            return handlerConfig.getBeanType();
        }
    }
}
