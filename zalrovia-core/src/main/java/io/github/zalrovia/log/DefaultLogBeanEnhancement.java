/*
 * Identity enhancement: returns the given LogBean unchanged.
 */
package io.github.zalrovia.log;

public class DefaultLogBeanEnhancement implements LogBeanEnhancement<LogBean> {


    @Override
    public LogBean enhance(LogBean logBean) {
        return logBean;
    }
}
