package io.gitee.hawkfangyi.bluebird.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The test's own server is both the gateway and service svc: as 127.0.0.1 the gray instance, as
 * localhost the plain one, told apart by the Host header the backend receives.
 */
@SpringBootTest(classes = GatewayTest.Backend.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class GatewayTest {
    /**
     * Picked once when the class loads, before the context starts, so the property source and the
     * expected Host strings use the same number.
     */
    private static final int PORT = freePort();

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) {
        // DEFINED_PORT listens on server.port, and both svc URIs point back at this same port, so
        // the gateway's forwarded calls land on this server's Backend.
        registry.add("server.port", () -> PORT);
        registry.add("spring.cloud.discovery.client.simple.instances.svc[0].uri", () -> "http://127.0.0.1:" + PORT);
        // Only the first instance carries the hint gray, which the X-SC-LB-Hint request header is
        // matched against; the localhost instance has no hint.
        registry.add("spring.cloud.discovery.client.simple.instances.svc[0].metadata.hint", () -> "gray");
        registry.add("spring.cloud.discovery.client.simple.instances.svc[1].uri", () -> "http://localhost:" + PORT);
    }

    @SpringBootApplication
    @RestController
    static class Backend {
        /**
         * Echoes the received Host, every X-SC-LB-Hint value as a list (null when the header is
         * absent), the q parameter and the raw body, so one string shows which instance answered
         * and what reached it.
         */
        @RequestMapping("/host")
        String host(@RequestHeader("Host") String host, @RequestHeader(value = "X-SC-LB-Hint", required = false) List<String> hints,
                    @RequestParam(required = false) String q, @RequestBody(required = false) String body) {
            return host + " " + hints + " q=" + q + " body=" + body;
        }

        @GetMapping("/missing")
        ResponseEntity<String> missing() {
            // A 404 with its own header and body, for checking that the gateway passes error
            // responses back whole rather than replacing them.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).header("X-Why", "gone").body("none");
        }
    }

    /**
     * Sends a GET to the test server; with a null hint no X-SC-LB-Hint header is added, so the
     * balancer chooses the instance.
     */
    private String get(String path, String hint) {
        HttpHeaders headers = new HttpHeaders();
        if (hint != null) {
            headers.add("X-SC-LB-Hint", hint);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    void grayHintPicksTheGrayInstanceAndOthersGoRound() {
        for (int i = 0; i < 3; i++) {
            assertEquals("127.0.0.1:" + PORT + " [gray, gray] q=null body=null", get("/svc/host", "gray"));
        }
        Set<String> answers = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            answers.add(get("/svc/host", null));
        }
        assertEquals(2, answers.size());
    }

    @Test
    void postWithQueryAndBodyReachesTheService() {
        ResponseEntity<String> answer = rest.postForEntity("/svc/host?q=a&r=b", "hello", String.class);
        // Compares from q= onward because the Host prefix depends on which instance was picked;
        // q=a and the body hello must both survive forwarding.
        assertEquals("q=a body=hello", answer.getBody().substring(answer.getBody().indexOf("q=")));
    }

    @Test
    void unknownServiceFallsThroughAndErrorStatusPassesBack() {
        // A path without a service prefix is served by the Backend directly, with the Host that
        // TestRestTemplate sends, localhost.
        assertEquals("localhost:" + PORT + " null q=null body=null", get("/host", null));
        // An unknown service name gives 404 rather than a routed call.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/nosuch/host", String.class).getStatusCode());
        ResponseEntity<String> missing = rest.getForEntity("/svc/missing", String.class);
        assertEquals(HttpStatus.NOT_FOUND, missing.getStatusCode());
        assertEquals("none", missing.getBody());
        assertEquals("gone", missing.getHeaders().getFirst("X-Why"));
    }

    /**
     * Binds port 0 so the system assigns a free port, then closes the socket and returns the
     * number for the server to reuse.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
