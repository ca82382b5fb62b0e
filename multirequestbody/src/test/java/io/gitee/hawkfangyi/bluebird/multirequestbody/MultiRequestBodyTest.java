/*
 * Starts one server on a free port that serves handlers taking several MultiRequestBody parameters
 * and also calls itself through a Feign client built on the same annotation. The order handler
 * checks the server side, reading each parameter from the body field named after it. The raw
 * handler echoes the body Feign wrote, so the tests can compare it as JSON. TestRestTemplate posts
 * hand-written JSON, while the Feign methods show what the client sends.
 */
package io.gitee.hawkfangyi.bluebird.multirequestbody;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = MultiRequestBodyTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class MultiRequestBodyTest {
    /**
     * Fixed before the context starts, because the Feign client's url reads server.port and must
     * reach this same server.
     */
    private static final int PORT = freePort();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Client client;

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
    }

    /**
     * Public fields with no accessors, which Jackson binds directly both when reading and when
     * writing.
     */
    public static class User {
        public String name;
        public Integer age;
    }

    public static class Item {
        public String sku;
        public Integer qty;
    }

    @SpringBootApplication
    @RestController
    @EnableFeignClients(clients = Client.class)
    static class App {
        @PostMapping("/order")
        String order(@MultiRequestBody User user, @MultiRequestBody List<Item> items) {
            // A missing user field resolves to null and prints as null; items is used without a
            // check, so each request here must carry it.
            return (user == null ? null : user.name + "/" + user.age) + " "
                    + items.stream().map(item -> item.sku + "x" + item.qty).collect(Collectors.joining(","));
        }

        @PostMapping("/raw")
        String raw(@RequestBody String body) {
            return body;
        }
    }

    /**
     * Points at this test's own server, so each call goes out through Feign and comes back to App.
     */
    @FeignClient(name = "self", url = "http://127.0.0.1:${server.port}")
    interface Client {
        @PostMapping("/order")
        String order(@MultiRequestBody User user, @MultiRequestBody List<Item> items);

        /**
         * Same parameters as order but sent to raw, which returns the body unchanged, exposing the
         * JSON object Feign wrote.
         */
        @PostMapping("/raw")
        String raw(@MultiRequestBody User user, @MultiRequestBody List<Item> items);

        /**
         * A Map parameter stays one field named extra, even when it holds a key such as user,
         * rather than being merged into the top level.
         */
        @PostMapping("/raw")
        String rawNested(@MultiRequestBody List<Item> items, @MultiRequestBody Map<String, Object> extra);

        /**
         * Has no annotation, so the string is sent as a plain body.
         */
        @PostMapping("/raw")
        String plain(String body);
    }

    /**
     * Sets the JSON content type and posts the given text to order unchanged.
     */
    private String post(String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject("/order", new HttpEntity<>(json, headers), String.class);
    }

    @Test
    void serverReadsEachParameterFromItsFieldOfTheBody() {
        assertEquals("Ann/17 Xx3", post("{\"user\":{\"name\":\"Ann\",\"age\":17},\"items\":[{\"sku\":\"X\",\"qty\":3}]}"));
        // Without user, the handler receives null for it while items still binds, so it prints
        // null Xx3.
        assertEquals("null Xx3", post("{\"items\":[{\"sku\":\"X\",\"qty\":3}]}"));
    }

    @Test
    void feignSendsTheParametersAsOneJsonBody() throws Exception {
        User user = new User();
        user.name = "Bob";
        user.age = 30;
        Item pen = new Item();
        pen.sku = "PEN";
        pen.qty = 2;
        Item ink = new Item();
        ink.sku = "INK";
        ink.qty = 1;
        assertEquals("Bob/30 PENx2,INKx1", client.order(user, Arrays.asList(pen, ink)));
        ObjectMapper om = new ObjectMapper();
        // Compared as trees so key order and spacing do not matter: the body is one object with a
        // field per parameter, named after it.
        assertEquals(om.readTree("{\"user\":{\"name\":\"Bob\",\"age\":30},\"items\":[{\"sku\":\"PEN\",\"qty\":2},{\"sku\":\"INK\",\"qty\":1}]}"),
                om.readTree(client.raw(user, Arrays.asList(pen, ink))));
        assertEquals(om.readTree("{\"items\":[{\"sku\":\"PEN\",\"qty\":2}],\"extra\":{\"user\":{\"name\":\"Bob\"}}}"),
                om.readTree(client.rawNested(Arrays.asList(pen), Collections.singletonMap("user", Collections.singletonMap("name", "Bob")))));
    }

    @Test
    void interceptorLetsOtherBodiesPass() {
        // The braces come back unchanged, so a plain body is neither wrapped into a JSON object
        // nor altered.
        assertEquals("hello {x}", client.plain("hello {x}"));
    }

    /**
     * Asks the system for a free port by binding port 0, then releases it for the server.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
