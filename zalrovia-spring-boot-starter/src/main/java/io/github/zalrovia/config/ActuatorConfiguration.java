package io.github.zalrovia.config;

import io.github.zalrovia.actuator.ThreadPoolInfoContributor;
import io.github.zalrovia.actuator.TomcatThreadPoolInfoContributor;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <b>actuator信息贡献配置</b>
 */
@Configuration
public class ActuatorConfiguration {

    /**
     * Registered unless the property is set to something other than "true"; a missing property
     * counts as enabled.
     */
    @Bean
    @ConditionalOnProperty(prefix = "management.endpoint.info.thread-pool",
            value = "enabled", havingValue = "true", matchIfMissing = true)
    public InfoContributor threadPoolInfoContributor(){
        return new ThreadPoolInfoContributor();
    }

    /**
     * Created only when Tomcat's server and thread pool classes are on the classpath; the web
     * server context is needed to reach the running embedded server. Without one, such as in a
     * mock web environment, the method gives null and no contributor is registered.
     */
    @Bean
    @ConditionalOnClass({TomcatWebServer.class, ThreadPoolExecutor.class})
    @ConditionalOnProperty(prefix = "management.endpoint.info.thread-pool.tomcat",
            value = "enabled", havingValue = "true", matchIfMissing = true)
    public InfoContributor tomcatThreadPoolInfoContributor(ObjectProvider<WebServerApplicationContext> context){
        WebServerApplicationContext webServerContext = context.getIfAvailable();
        return webServerContext == null ? null : new TomcatThreadPoolInfoContributor(webServerContext);
    }
}
