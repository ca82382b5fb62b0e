/*
 * Carries a gray tag from an incoming request header through to outgoing load-balanced calls. The
 * servlet filter copies the header into a thread-local holder while the rest of the filter chain
 * runs, then clears it. The request transformer reads the holder when a load-balanced request's
 * headers are built and adds the tag under the same header name. The tag reaches an outgoing call
 * only when that call runs on the thread that handled the incoming request.
 */
package io.gitee.hawkfangyi.bluebird.gateway;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
@Import({GatewayFilter.class, HttpProxy.class})
@LoadBalancerClients(defaultConfiguration = GatewayLoadBalancerConfiguration.class)
public class GatewayAutoConfiguration {

    // The qualifier lets injection points pick this template by name, and @LoadBalanced routes its
    // requests through the load balancer, where LoadBalancerRequestTransformer beans are applied
    // to each request.
    @Bean("internalGatewayRestTemplate")
    @LoadBalanced
    RestTemplate gatewayRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /**
     * Forwards the current thread's gray tag as a hint header on load-balanced requests.
     */
    @Bean
    public LoadBalancerRequestTransformer transformer(Environment env) {
        return (request, instance) -> new HttpRequestWrapper(request) {

            @Override
            public HttpHeaders getHeaders() {
                // The holder is read on every getHeaders call, so the tag seen is whatever the
                // calling thread holds at that moment; with no tag the wrapped headers pass
                // through as they are.
                String grayTag = GrayTagHolder.getGrayTag();
                if (StringUtils.hasText(grayTag)) {
                    // A fresh HttpHeaders copy receives the tag, so the wrapped request's own
                    // headers are not changed; add appends, so a value already present under that
                    // name stays alongside the tag.
                    final HttpHeaders headers = new HttpHeaders();
                    headers.putAll(super.getHeaders());
                    headers.add(GrayTagHolder.getGrayHeaderName(env), grayTag);
                    return headers;
                }
                return super.getHeaders();
            }

        };
    }
    /**
     * Places grayTagHolderFilter ahead of GatewayFilter, so the tag is held while a request is
     * proxied; both would otherwise have the lowest order.
     */
    @Bean
    public FilterRegistrationBean<OncePerRequestFilter> grayTagHolderFilterRegistration(OncePerRequestFilter grayTagHolderFilter) {
        FilterRegistrationBean<OncePerRequestFilter> registration = new FilterRegistrationBean<>(grayTagHolderFilter);
        registration.setOrder(Ordered.LOWEST_PRECEDENCE - 1);
        return registration;
    }

    @Bean
    public OncePerRequestFilter grayTagHolderFilter(Environment env) {
        return new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                    throws ServletException, IOException {
                // The filter reads the same header name that the transformer writes, so a received
                // tag is forwarded under an unchanged name.
                final String grayTag = request.getHeader(GrayTagHolder.getGrayHeaderName(env));
                if (StringUtils.hasText(grayTag)) {
                    GrayTagHolder.setGrayTag(grayTag);
                }
                try {
                    filterChain.doFilter(request, response);
                } finally {
                    // Clearing in finally keeps a reused servlet thread from carrying this tag
                    // into a later request, even when the chain throws.
                    GrayTagHolder.removeGrayTag();
                }

            }
        };
    }
}
