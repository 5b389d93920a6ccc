/*
 * Maps each full registered path to its handler config and is shared by every implementer; a
 * repeated path overwrites the earlier entry.
 */
package cn.valbenia.extend.controller;

import cn.valbenia.extend.controller.model.HandlerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface IRequestMapping {
	/**
	 * Key请求路径、Value-Handler配置
	 */
	Map<String, HandlerConfig> requestMappingMap = new ConcurrentHashMap<>();
}
