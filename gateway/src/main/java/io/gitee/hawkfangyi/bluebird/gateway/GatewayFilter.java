package io.gitee.hawkfangyi.bluebird.gateway;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Hands a request whose first path segment names a known service, such as /svc/whoami, to the
 * HttpProxy as path /whoami of service svc; any other request goes down the chain untouched.
 */
@Component
public class GatewayFilter extends OncePerRequestFilter {

    private final DiscoveryClient discoveryClient;
    private final HttpProxy httpProxy;

    public GatewayFilter(DiscoveryClient discoveryClient, HttpProxy httpProxy) {
        this.discoveryClient = discoveryClient;
        this.httpProxy = httpProxy;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // With context path /app, URI /app/svc/whoami becomes /svc/whoami; the first segment is
        // then the service id.
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        // The search starts at index 1 to skip the leading slash. For /svc it gives -1, and the
        // request is forwarded as path "/".
        int end = uri.indexOf('/', 1);
        String serviceId = end > 0 ? uri.substring(1, end) : uri.substring(1);
        // An empty id, as from "/", never goes to the proxy. The service list is fetched on every
        // request.
        if (!serviceId.isEmpty() && discoveryClient.getServices().contains(serviceId)) {
            httpProxy.forward(serviceId, end > 0 ? uri.substring(end) : "/", request, response);
        } else {
            filterChain.doFilter(request, response);
        }
    }
}
