/*
 * Gives a Spring bean a reference to itself as the container returns it, so that calls made
 * through it pass through any proxy registered for the bean. Spring first supplies the context
 * through setApplicationContext, then afterPropertiesSet looks the bean up, either by type or by
 * the name that getBeanName returns.
 */
package io.github.zalrovia.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class AbstractSelfBean<SUB_CLASS extends AbstractSelfBean<?>> implements ApplicationContextAware,
        InitializingBean {

    private ApplicationContext context;

    /**
     * Stays null until afterPropertiesSet has run.
     */
    protected SUB_CLASS self;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        String beanName = getBeanName();
        // An empty name means the bean is looked up by this object's class alone, so no bean name
        // is needed.
        if ("".equals(beanName)) {
            self = (SUB_CLASS) context.getBean(this.getClass());
        } else {
            self = (SUB_CLASS) context.getBean(beanName, this.getClass());
        }
    }

    /**
     * 获取当前bean的名称
     * <p>
     * 如果是普通的bean，请不要重写此方法<br/>
     * 如果是有代理类的bean，请<strong><span style="color:red;">务必重写</span></strong>此方法，根据实际注册的bean名称返回自身bean的名称<br/>
     *
     * @return 当前bean的名称
     */
    protected String getBeanName() {
        return "";
    }
}
