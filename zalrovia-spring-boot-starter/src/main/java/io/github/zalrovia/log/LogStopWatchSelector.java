/*
 * Copies the print attribute of the importing class's EnableLogStopWatch into the static
 * LogStopWatchAspect.type, then imports the aspect, so the format is fixed when the configuration
 * is parsed.
 */
package io.github.zalrovia.log;

import java.util.Map;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

/**
 * {@link LogStopWatchAspect}的选择引用器
 *<br>
 *主要导入切面并设置日志打印类型，然后配合{@link EnableLogStopWatch}使用
 *
 */
public class LogStopWatchSelector implements ImportSelector {

    private static final String PRINT_ATTR = "print";


    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        Map<String, Object> annotationAttributes =
                importingClassMetadata.getAnnotationAttributes(EnableLogStopWatch.class.getName());
        LogStopWatchPrintEnum type;
        // With no attribute map or no print value, the previous type, PRETTY by default, stays in
        // place.
        if(annotationAttributes != null && (type = (LogStopWatchPrintEnum) annotationAttributes.get(PRINT_ATTR)) != null) {
            LogStopWatchAspect.type = type;
        }
        return new String[]{LogStopWatchAspect.class.getName()};
    }
}
