/*
 * Started on several ports, it gives a set of instances to route between: /call goes out through
 * the Feign client and returns the port of whichever instance answered, so repeated calls show
 * which instance the routing chose.
 */
package io.gitee.hawkfangyi.bluebird.example;

import io.gitee.hawkfangyi.bluebird.api.gray.GrayConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An instance of service svc: /whoami answers its port, /call asks svc's /whoami through Feign,
 * routed by the gray rule.
 */
@SpringBootApplication
@RestController
@EnableFeignClients
@Import(GrayConfiguration.class)
public class GrayExample {

    /**
     * With no url, the client resolves svc by name through service discovery and load balancing.
     */
    @FeignClient("svc")
    public interface SvcClient {
        @GetMapping("/whoami")
        String whoami();
    }

    @Autowired
    private SvcClient svcClient;

    @GetMapping("/whoami")
    public String whoami(HttpServletRequest request) {
        return String.valueOf(request.getLocalPort());
    }

    @GetMapping("/call")
    public String call() {
        // Returns the answering instance's port, which may differ from this instance's own.
        return svcClient.whoami();
    }

    public static void main(String[] args) {
        SpringApplication.run(GrayExample.class, args);
    }
}
