package io.github.zalrovia.log;

/**
 * 日志处理器
 *
 */
public interface LogHandler<CONTEXT> {

    /**
     * 处理上下文
     *
     */
    void handle(CONTEXT context);
}
