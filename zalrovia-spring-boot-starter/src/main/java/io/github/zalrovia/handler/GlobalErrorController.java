/*
 * Answers every request on the error path, taken from server.error.path, else error.path, else
 * /error, and is only created when no other ErrorController bean is present.
 */
package io.github.zalrovia.handler;

import io.github.zalrovia.BaseResponse;
import io.github.zalrovia.ServletResponseEnum;
import io.github.zalrovia.util.R;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 全局错误处理，处理404等错误
 * @implNote 该bean定义先后顺序比较靠后，只有在确定其他的{@link ErrorController}为空的时候才会定义
 */
@RestController
@RequestMapping("${server.error.path:${error.path:/error}}")
@ConditionalOnMissingBean({ErrorController.class})    // 注意该条件定义了该bean的定义顺序，只有其他ErrorController不存在的时候才能创建
public class GlobalErrorController implements ErrorController{

    @RequestMapping
    public ResponseEntity<BaseResponse> error(HttpServletRequest request){
        // The request is never read, so every error, whatever its cause or original status, comes
        // back as the NoHandlerFoundException body with status 404.
        return new ResponseEntity<>(R.error(ServletResponseEnum.NoHandlerFoundException), HttpStatus.NOT_FOUND);
    }

}
