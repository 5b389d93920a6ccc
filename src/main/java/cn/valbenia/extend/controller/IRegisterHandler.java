/*
 * Builds, for one controller bean, the plugin handler methods to expose under that bean's URL
 * prefixes. setHandleController first fills the static extendMethodMap with each plugin's
 * @RequestMapping methods. getRegisterHandler then reads the bean's @WebExtendApi annotations and
 * filters each plugin's methods through includes and excludes. It skips methods whose name and
 * parameter types the bean already declares, and drops mappings that overlap the bean's own.
 */
package cn.valbenia.extend.controller;

import cn.valbenia.extend.controller.model.HandlerConfig;
import cn.valbenia.extend.controller.support.PluginApi;
import cn.valbenia.extend.controller.support.WebExtendApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public interface IRegisterHandler {

	Logger logger = LoggerFactory.getLogger(IRegisterHandler.class);
	/**
	 * Static and shared by every implementation; setHandleController clears and rebuilds it, and
	 * must run before getRegisterHandler or no plugin methods are offered.
	 */
	Map<Class<?>, Method[]> extendMethodMap = new HashMap<>();

	/**
	 * 初始化注册类
	 *
	 * @return Map<String [ ] requestMapping, List<HandlerConfig>>
	 */
	Map<String[], List<HandlerConfig>> initExtendRequestHandler();

	static void setHandleController(List<IExtendPlugin> extendApis) {
		extendMethodMap.clear();
		for (IExtendPlugin extendApi : extendApis) {
			// Methods are read from the unproxied class so the real type's annotations are found,
			// while the entry is keyed by the instance's own class.
			Method[] methods = ReflectionUtils.getDeclaredMethods(AopUtils.getTargetClass(extendApi));
			// 带RequestMapping标注的方法才是Handler方法，也就是请求方法
			Method[] methodArray = Arrays.stream(methods).filter(method -> AnnotatedElementUtils.hasAnnotation(method, RequestMapping.class))
					.toArray(Method[]::new);
			extendMethodMap.put(extendApi.getClass(), methodArray);
		}
	}

	/**
	 * 获取Controller Handler 策略
	 *
	 * @param bean        Controller Bean，类或Object
	 * @param requestHandlerMap 待接入的请求路径(Key)和方法(Value)映射
	 */
	default void getRegisterHandler(Object bean, Map<String[], List<HandlerConfig>> requestHandlerMap) {
		// Accepts either a Class or a bean instance; for a proxy, the target class is used so its
		// annotations and methods are visible.
		Class<?> beanType = bean instanceof Class ? (Class<?>) bean : AopUtils.getTargetClass(bean);
		WebExtendApi[] annotations = beanType.getAnnotationsByType(WebExtendApi.class);
		if (annotations.length == 0) {
			return;
		}

		Arrays.asList(annotations).forEach(annotation -> {
			// Object.class in entityType means unset, so the controller class itself is recorded
			// as the entity class.
			Class<?> entityType = annotation.entityType() == Object.class ? beanType : annotation.entityType();

			String[] mappings;
			if (annotation.requestMapping().length == 0) {
				RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(beanType, RequestMapping.class);
				mappings = mapping == null ? new String[0] : mapping.value();
			} else {
				mappings = annotation.requestMapping();
			}
			// An annotation with no prefix of its own and no class-level @RequestMapping value is
			// skipped; this return only leaves the current annotation.
			if (mappings.length == 0) {
				return;
			}

			// If two PluginApi entries name the same plugin type, the later one wins.
			Map<Class<?>, String[]> includePluginApis = Arrays.stream(annotation.includes()).collect(Collectors.toMap(PluginApi::type, PluginApi::apis, (v1, v2) -> v2));
			Map<Class<?>, String[]> excludePluginApis = Arrays.stream(annotation.excludes()).collect(Collectors.toMap(PluginApi::type, PluginApi::apis, (v1, v2) -> v2));

			List<MyRequestMapping> myRequestMappings = new ArrayList<>();
			// Collects the bean's own handler signatures and, as a side effect, all of its method
			// mappings; both are used below to keep plugin methods from clashing with them.
			List<MethodParameterInfo> oriMethodParameterInfos = Arrays.stream(beanType.getDeclaredMethods())
					.filter(method -> AnnotatedElementUtils.hasAnnotation(method, RequestMapping.class))
					.map(method -> {
						// 获取统一路径上的所有请求Mapping（含方法映射）
						Set<RequestMapping> mappingSet = AnnotatedElementUtils.findAllMergedAnnotations(method, RequestMapping.class);
						// 收集原始请求映射信息
						myRequestMappings.addAll(mappingSet.stream().map(MyRequestMapping::of).collect(Collectors.toList()));
						// 按方法、参数判断是否重复
						return new MethodParameterInfo(method, method.getParameterTypes());
					}).collect(Collectors.toList());

			List<HandlerConfig> handlers = new ArrayList<>();
			extendMethodMap.forEach((key, methods) -> {
				// A non-empty include list whitelists plugin types and, below, method names. For
				// example, includes {type=A, apis={"list"}} keeps only A.list and drops every
				// method of other plugins, while excludes only remove the names they list.
				if (!includePluginApis.isEmpty() && !includePluginApis.containsKey(key)) {
					return;
				}
				Arrays.asList(methods).forEach(method -> {
					String methodName = method.getName();
					boolean support = includePluginApis.isEmpty();
					if (!support) {
						support = Arrays.asList(includePluginApis.get(key)).contains(methodName);
					}
					if (!support) {
						return;
					}
					String[] excludes = excludePluginApis.get(key);
					support = excludes == null || !Arrays.asList(excludes).contains(methodName);
					if (!support) {
						return;
					}

					// 获取统一路径上的所有请求Mapping（含方法映射）
					Set<RequestMapping> requestMappings = AnnotatedElementUtils.findAllMergedAnnotations(method, RequestMapping.class);
					// 按方法、参数判断是否重复
					MethodParameterInfo info = new MethodParameterInfo(method, method.getParameterTypes());
					// 类中有同类型的方法---业务不允许，故此处不支持；
					if (oriMethodParameterInfos.contains(info)) {
						logger.error("【跳过注册接口】存在相同结构的方法[{}.{}], 跳过[{}.{}]注册", beanType, method.getName(), key, method.getName());
						return;
					}
					// 获取未注册的RequestMapping
					Set<RequestMapping> requestMappingsAble = requestMappings.stream().filter(mapping -> {
						// The comparison uses the raw annotation paths, not the prefixed ones: a
						// plugin mapping "/list" for GET is dropped when the bean already maps
						// "/list" for GET.
						if (myRequestMappings.contains(MyRequestMapping.of(mapping))) {
							logger.error("【跳过注册接口】存在相同的请求路径[{}.{}->({}{})], 跳过[{}.{}->({}{})]注册", beanType, method.getName(), mapping.value(), mapping.method(), key,
									method.getName(), mapping.value(), mapping.method());
							return false;
						}
						return true;
					}).collect(Collectors.toSet());
					// The config is added even when every mapping was filtered out; registration
					// then iterates an empty set and registers nothing.
					handlers.add(HandlerConfig.builder().beanType(beanType).pluginType(key).method(method).mappings(requestMappingsAble).entityClass(entityType).build());
				});
			});

			requestHandlerMap.put(mappings, handlers);
		});
	}

	class MyRequestMapping {
		private RequestMapping mapping;

		public MyRequestMapping(RequestMapping mapping) {
			this.mapping = mapping;
		}

		/**
		 * 收集原始请求映射信息
		 *
		 * @param mapping 原始请求映射
		 * @return Mapping信息
		 */
		public static MyRequestMapping of(RequestMapping mapping) {
			return new MyRequestMapping(mapping);
		}

		@Override
		public boolean equals(Object obj) {
			if (super.equals(obj)) {
				return true;
			}
			if (mapping == null) {
				return false;
			}
			if (obj instanceof MyRequestMapping) {
				MyRequestMapping compareObj = (MyRequestMapping) obj;
				// Two mappings collide when their path lists share a path and their method lists
				// share a method.
				boolean pathMatch = containsAny(Arrays.asList(mapping.path()), Arrays.asList(compareObj.mapping.path()));
				if (pathMatch) {
					return containsAny(Arrays.asList(mapping.method()), Arrays.asList(compareObj.mapping.method()));
				}
			}
			return false;
		}

		private static boolean containsAny(Collection<?> coll1, Collection<?> coll2) {
			// Two empty lists count as matching, as with two mappings that have no HTTP method
			// restriction. One empty and one non-empty list do not match, because Spring's
			// containsAny returns false when either side is empty.
			if (CollectionUtils.isEmpty(coll1) && CollectionUtils.isEmpty(coll2)) {
				return true;
			}
			return CollectionUtils.containsAny(coll1, coll2);
		}
	}

	@AllArgsConstructor
	class MethodParameterInfo {
		Method method;
		Class<?>[] parameterTypes;

		@Override
		public boolean equals(Object obj) {
			if (super.equals(obj)) {
				return true;
			}
			if (obj instanceof MethodParameterInfo) {
				MethodParameterInfo info = (MethodParameterInfo) obj;
				// Only the name and parameter types are compared, so a plugin's list(int) clashes
				// with the bean's list(int) whatever their return types.
				return Objects.equals(info.method.getName(), this.method.getName()) && Arrays.equals(info.parameterTypes, this.parameterTypes);
			}
			return false;
		}
	}
}
