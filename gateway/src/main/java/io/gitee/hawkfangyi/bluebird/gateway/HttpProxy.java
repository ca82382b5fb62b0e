package io.gitee.hawkfangyi.bluebird.gateway;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Forwards a servlet request to a service through the load-balanced internal RestTemplate and
 * writes the service's answer back.
 */
@Component
public class HttpProxy {

    private final RestTemplate restTemplate;

    public HttpProxy(@Qualifier("internalGatewayRestTemplate") RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Sends the request's method, headers and body to http://serviceId/path?query. The incoming
     * headers go along, so the load balancer reads the hint header from the outgoing request.
     */
    public void forward(String serviceId, String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String query = request.getQueryString();
        URI uri = URI.create("http://" + serviceId + path + (query == null ? "" : "?" + query));
        HttpHeaders headers = new HttpHeaders();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        // The whole body is read into memory. An empty body gives a zero-length array.
        HttpEntity<byte[]> entity = new HttpEntity<>(StreamUtils.copyToByteArray(request.getInputStream()), headers);
        ResponseEntity<byte[]> answer;
        try {
            // HttpMethod is an enum here, so a method name outside its constants throws
            // IllegalArgumentException.
            answer = restTemplate.exchange(uri, HttpMethod.valueOf(request.getMethod()), entity, byte[].class);
        } catch (HttpStatusCodeException ex) {
            // An error status from the service goes back as it is.
            answer = ResponseEntity.status(ex.getRawStatusCode()).headers(ex.getResponseHeaders())
                    .body(ex.getResponseBodyAsByteArray());
        }
        // The status and headers are set before the body is written, while the response is not yet
        // committed.
        response.setStatus(answer.getStatusCodeValue());
        answer.getHeaders().forEach((name, values) -> {
            // The servlet container sets its own framing for the body written below.
            if (!HttpHeaders.TRANSFER_ENCODING.equalsIgnoreCase(name)) {
                values.forEach(value -> response.addHeader(name, value));
            }
        });
        // A response without a body leaves the output stream untouched.
        if (answer.getBody() != null) {
            response.getOutputStream().write(answer.getBody());
        }
    }
}
