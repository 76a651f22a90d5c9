package io.github.zalrovia.config;

import io.github.zalrovia.handler.GlobalErrorController;
import io.github.zalrovia.handler.GlobalExceptionHandler;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <b>全局异常处理组件自动配置</b>
 */
@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
@Import({GlobalExceptionHandler.class, GlobalErrorController.class})
public class GlobalComponentAutoConfiguration {

}
