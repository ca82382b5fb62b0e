/*
 * Registers the two halves of the multi-body feature: a Spring MVC configurer adds
 * MultiRequestBodyArgumentResolver for incoming requests. A nested configuration adds the
 * Feign-side parameter processor and request interceptor, but only when both FeignContext and
 * Feign are on the classpath.
 */
package io.gitee.hawkfangyi.bluebird.multirequestbody;

import feign.Feign;
import feign.RequestInterceptor;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MultiRequestBodyAutoConfiguration {
    @Bean
    public WebMvcConfigurer multiRequestBodyWebMvcConfigurer() {
        return new WebMvcConfigurer() {
            @Override
            public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
                argumentResolvers.add(new MultiRequestBodyArgumentResolver());
            }
        };
    }

    /**
     * Processor and interceptor belong together: the processor writes the prefixed body template,
     * and only the interceptor turns that template back into a plain JSON object.
     */
    @Configuration
    @ConditionalOnClass({FeignContext.class, Feign.class})
    static class MultiRequestBodyFeignConfiguration {
        @Bean
        public AnnotatedParameterProcessor multiRequestBodyParameterProcessor() {
            return new MultiRequestBodyParameterProcessor();
        }

        @Bean
        public RequestInterceptor multiRequestBodyIntercepter() {
            return new MultiRequestBodyParameterProcessor.MultiRequestBodyIntercepter();
        }
    }


}
