/*
 * Adds an x-grayTag header to outgoing Feign calls when the current thread holds the gray marker
 * "true", so the next service's filter can pick it up.
 */
package io.gitee.hawkfangyi.bluebird.api.gray;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.gitee.hawkfangyi.bluebird.gateway.GrayTagHolder;

import org.springframework.stereotype.Component;

@Component
public class GrayFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {

        String grayTag = GrayTagHolder.getGrayTag();
        if (null != grayTag && grayTag.equals("true")) {
            requestTemplate.header("x-grayTag", grayTag);
        }


    }
}
