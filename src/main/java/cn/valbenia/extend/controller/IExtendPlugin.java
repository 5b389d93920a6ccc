package cn.valbenia.extend.controller;

/**
 * 扩展插件标识接口
 */
public interface IExtendPlugin {
}
