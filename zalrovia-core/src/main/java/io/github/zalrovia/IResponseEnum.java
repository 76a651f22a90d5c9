package io.github.zalrovia;

/**
 * <h1>返回码枚举接口</h1>
 **/
public interface IResponseEnum {

    /**
     * 返回码
     */
    int getCode();

    /**
     * 返回消息
     */
    String getMessage();
}
