package io.gitee.hawkfangyi.bluebird.gateway;

import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The load balancer configuration of every service, created in the service's own load balancer
 * context, where its service id is known.
 */
public class GatewayLoadBalancerConfiguration {

    /**
     * Instances whose "hint" metadata equals the request's hint are kept. If none match, every
     * instance is returned.
     */
    @Bean
    public ServiceInstanceListSupplier discoveryClientServiceInstanceListSupplier(ConfigurableApplicationContext context) {
        // Hints wrap the cache, so the instance list is cached once and then narrowed by the
        // hint on each call.
        return ServiceInstanceListSupplier.builder()
                .withDiscoveryClient()
                .withCaching()
                .withHints()
                .build(context);
    }
}
