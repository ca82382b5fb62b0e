package io.gitee.hawkfangyi.bluebird.example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The gateway, and with another port one of its backends: /svc/... goes to a backend of service
 * svc, /whoami answers this instance's port.
 */
@SpringBootApplication
@RestController
public class GatewayExample {

    @GetMapping("/whoami")
    public String whoami(HttpServletRequest request) {
        // The port tells which instance answered when several run side by side.
        return String.valueOf(request.getLocalPort());
    }

    @RequestMapping("/echo")
    public String echo(HttpServletRequest request, @RequestParam(required = false) String q, @RequestBody(required = false) String body) {
        // No method is set, so any HTTP method matches; q and body are null when absent.
        return request.getLocalPort() + " " + request.getMethod() + " q=" + q + " body=" + body;
    }

    public static void main(String[] args) {
        SpringApplication.run(GatewayExample.class, args);
    }
}
