/*
 * Reads the x-grayTag header once per request. When it is exactly "true", it marks the handling
 * thread as gray so the load-balancer rule and the Feign interceptor see it.
 */
package io.gitee.hawkfangyi.bluebird.api.gray;

import io.gitee.hawkfangyi.bluebird.gateway.GrayTagHolder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class GrayWebFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String grayTag = request.getHeader("x-grayTag");
        if ("true".equals(grayTag)) {
            GrayTagHolder.setGrayTag("true");
            // The finally clears the marker even if the chain throws, so a reused thread does not
            // carry it into the next request.
            try {
                filterChain.doFilter(request, response);
            } finally {
                GrayTagHolder.removeGrayTag();
            }
        } else {
            filterChain.doFilter(request, response);
        }
    }
}
