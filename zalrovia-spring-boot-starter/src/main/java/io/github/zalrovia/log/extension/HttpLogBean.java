package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * <p>
 * 带http请求信息的日志bean
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HttpLogBean extends LogBean {

    /**
     * 请求IP
     */
    private String ip;

    /**
     * Http请求方法
     */
    private String httpMethod;

    /**
     * 接口地址
     */
    private String endpoint;
}
