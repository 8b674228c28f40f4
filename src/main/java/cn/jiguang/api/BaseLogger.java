/*
 * Abstract base whose subclasses supply the tag shared by one module's log lines.
 */
package cn.jiguang.api;

/**
 * 模块日志的公共标签
 */
public abstract class BaseLogger {
    public abstract String getCommonTag();
}
