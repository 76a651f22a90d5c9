/*
 * Adds the embedded Tomcat connector's worker-pool metrics to the actuator info endpoint under the
 * single key tomcatThreadPoolExecutor. On each call, contribute fetches the executor from the
 * running web server and reads it through the Tomcat extractor.
 */
package io.github.zalrovia.actuator;

import io.github.zalrovia.actuator.extractor.ThreadPoolExtractor;
import io.github.zalrovia.actuator.extractor.TomcatThreadPoolExecutorExtractor;

import java.util.Map;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

/**
 * <h1>Tomcat线程池信息输出</h1>
 **/
public class TomcatThreadPoolInfoContributor implements InfoContributor {

    private final WebServerApplicationContext context;
    private final ThreadPoolExtractor<ThreadPoolExecutor> extractor;

    public TomcatThreadPoolInfoContributor(WebServerApplicationContext context) {
        this.context = context;
        extractor = new TomcatThreadPoolExecutorExtractor();
    }

    @Override
    public void contribute(Info.Builder builder) {
        // The casts require the web server to be a TomcatWebServer and the connector's executor to
        // be Tomcat's ThreadPoolExecutor; anything else throws ClassCastException.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((TomcatWebServer) context.getWebServer())
                .getTomcat().getConnector().getProtocolHandler().getExecutor();
        Map<String, Object> info = extractor.extract(executor);
        builder.withDetail("tomcatThreadPoolExecutor", info);
    }
}
