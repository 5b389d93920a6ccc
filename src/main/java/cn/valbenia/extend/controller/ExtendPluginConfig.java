/*
 * Holds the plugin list and the default-CRUD switch that the startup interceptor reads. The fluent
 * setters return the same instance, so calls can be chained, as in
 * defaultConfig().addPlugins(a).enableDefaultCrudPlugin(false).
 */
package cn.valbenia.extend.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public class ExtendPluginConfig {

	// 默认CRUD插件
	@Builder.Default
	private boolean enableDefaultCrudPlugin = true;

	@Builder.Default
	private final List<IExtendPlugin> plugins = new ArrayList<>();

	// 使用默认插件开关
	public ExtendPluginConfig enableDefaultCrudPlugin(boolean enableDefaultCrudPlugin) {
		this.enableDefaultCrudPlugin = enableDefaultCrudPlugin;
		return this;
	}

	public static ExtendPluginConfig defaultConfig() {
		return new ExtendPluginConfig();
	}

	// 增加插件
	public ExtendPluginConfig addPlugins(IExtendPlugin... addPlugins) {
		// Appends plugins in the given order; two plugins of the same class make the interceptor's
		// startup check fail.
		this.plugins().addAll(Arrays.asList(addPlugins));
		return this;
	}
}
