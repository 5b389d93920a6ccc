/*
 * Once every singleton exists, turns the configured plugins into live Spring MVC endpoints. It
 * first settles the plugin list and indexes the plugins by class. It then has IRegisterHandler
 * record each plugin's @RequestMapping methods, asks every register handler for path prefixes and
 * handler configs, and registers each prefix/handler pair with RequestMappingHandlerMapping. Each
 * full path is also cached in the shared requestMappingMap.
 */
package cn.valbenia.extend.controller;

import cn.valbenia.extend.controller.handler.TableRegisterHandler;
import cn.valbenia.extend.controller.model.HandlerConfig;
import cn.valbenia.extend.controller.plugins.CrudControllerPlugin;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@AutoConfigureAfter(ExtendPluginConfig.class)
@Component
@Slf4j
public class ExtendPluginInterceptor implements IRequestMapping, SmartInitializingSingleton {

	@Resource
	private RequestMappingHandlerMapping requestMappingHandlerMapping;

	@Resource
	private ExtendPluginConfig extendPluginConfig;

	@Resource
	private List<IRegisterHandler> registerHandlerList;

	/**
	 * One plugin instance per concrete class, filled by initAndVerifyPlugins; registration looks
	 * up the object to invoke by the handler method's declaring class.
	 */
	private final Map<Class<?>, IExtendPlugin> extendPluginMap = new HashMap<>();

	// 所有单例（含Mapper、MybatisPlus表信息）就绪后再注册
	@Override
	public void afterSingletonsInstantiated() {
		// 初始化插件、并验证
		this.initAndVerifyPlugins();

		// Must run after initAndVerifyPlugins, so that the CRUD plugin added or removed there is
		// reflected in the method table the register handlers read.
		IRegisterHandler.setHandleController(extendPluginConfig.plugins());

		registerHandlerList.forEach(item -> {
			Map<String[], List<HandlerConfig>> handlerMap = item.initExtendRequestHandler();
			// A handler that returns null contributes nothing; every path in a key array is paired
			// with every handler in its list.
			if (handlerMap != null) {
				handlerMap.forEach((paths, handlers) -> Arrays.asList(paths).forEach(path -> handlers.forEach(handler -> {
					try {
						// 注册到Spring
						this.registerRequestMappingHandler(path, handler);
					} catch (Exception e) {
						log.error("【接口注册失败】[{}][{}]-{}", handler.getBeanType(), paths, e.getMessage());
						// Rethrowing fails the context refresh, so startup stops at the first
						// mapping that Spring rejects.
						throw e;
					}
				})));
			}
		});
	}

	private void initAndVerifyPlugins() {
		// 获取所有插件、并按插件类分组、筛出重复的插件
		Map<Class<?>, List<IExtendPlugin>> extendApiGroupMap = extendPluginConfig.plugins().stream().collect(Collectors.groupingBy(IExtendPlugin::getClass));
		// Each plugin class may appear only once; a second instance of the same class throws
		// IllegalArgumentException and stops startup.
		extendApiGroupMap.values().forEach(list -> Assert.isTrue(list.size() == 1, "配置了重复的插件[]"));

		// 重设默认CRUD插件
		List<IExtendPlugin> basePlugins = extendApiGroupMap.get(CrudControllerPlugin.class);
		// With the switch on, a CRUD plugin that is already configured is kept as is. With it off,
		// every configured CRUD plugin instance is removed from the shared list, so no handler
		// methods are generated for it.
		if (extendPluginConfig.enableDefaultCrudPlugin()) {
			// 默认插件：存在单表注册处理器且未配置CRUD插件
			if (registerHandlerList.stream().anyMatch(handler -> handler.getClass() == TableRegisterHandler.class)) {
				if (basePlugins == null || basePlugins.isEmpty()) {
					extendPluginConfig.plugins().add(0, new CrudControllerPlugin());
				}
			} else {
				log.error("【CRUD插件注册失败，未找到MybatisPlus配置】");
			}
		} else if (basePlugins != null) {
			// 不使用默认插件
			basePlugins.forEach(item -> extendPluginConfig.plugins().remove(item));
		}

		// 初始化所有的插件
		extendPluginConfig.plugins().forEach(plugin -> extendPluginMap.put(plugin.getClass(), plugin));
	}

	/**
	 * 注册处理类、方法
	 *
	 * @param requestMapping 请求路径（主映射）
	 * @param config         Handler配置
	 */
	public void registerRequestMappingHandler(String requestMapping, HandlerConfig config) {
		Method method = config.getMethod();
		Set<RequestMapping> mappings = config.getMappings();
		mappings.forEach(mapping -> {
			// Joins the prefix and each relative path, then collapses repeated slashes: prefix
			// "/user" and path "/list" give "/user//list", which becomes "/user/list".
			String[] paths = Arrays.stream(mapping.path()).map(path -> String.format("%s/%s", requestMapping, path).replaceAll("//+", "/"))
					.toArray(String[]::new);
			// Copies headers, HTTP methods, params and media types from the annotation, and reuses
			// the handler mapping's builder configuration so path matching follows the
			// application's MVC settings.
			RequestMappingInfo requestMappingInfo = RequestMappingInfo.paths(paths)
					.headers(mapping.headers())
					.methods(mapping.method())
					.params(mapping.params())
					.consumes(mapping.consumes())
					.produces(mapping.produces())
					.options(requestMappingHandlerMapping.getBuilderConfiguration())
					.build();
			// The plugin instance becomes the handler object, so the method is invoked on the
			// plugin, not on the controller bean named in the config.
			IExtendPlugin plugin = extendPluginMap.get(method.getDeclaringClass());
			// 注册到Spring
			requestMappingHandlerMapping.registerMapping(requestMappingInfo, plugin, method);
			// 缓存handlerMap
			Arrays.asList(paths).forEach(path -> requestMappingMap.put(path, config));
			log.info("【接口注册成功】{},{},[{} -> {}]", paths, mapping.method(), config.getPluginType().getSimpleName(), config.getBeanType().getSimpleName());
		});
	}

}
