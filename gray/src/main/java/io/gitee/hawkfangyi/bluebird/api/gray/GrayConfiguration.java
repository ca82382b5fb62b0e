/*
 * Registers the gray header-forwarding interceptor and web filter, and supplies GrayRobinRule as
 * the load-balancer rule so gray requests prefer gray-tagged instances.
 */
package io.gitee.hawkfangyi.bluebird.api.gray;

import com.netflix.loadbalancer.IRule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({GrayFeignRequestInterceptor.class, GrayWebFilter.class})
public class GrayConfiguration {
    @Bean
    public IRule grayRule() {
        return new GrayRobinRule();
    }




}
