/*
 * Demonstrates @MultiRequestBody from both sides: the controller binds two parameters out of one
 * JSON request body, and the Feign client declares the same two parameters, so a call sends both
 * in one body. GET /feign builds a sample user and two items, posts them to the application's own
 * /order and returns what the controller received.
 */
package io.gitee.hawkfangyi.bluebird.example;

import io.gitee.hawkfangyi.bluebird.multirequestbody.MultiRequestBody;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST /order takes a user and a list of items from one JSON body; GET /feign sends such a body to
 * this application's own /order through a Feign client.
 */
@SpringBootApplication
@RestController
@EnableFeignClients
public class MultiRequestBodyExample {

    public static class User {
        public String name;
        public Integer age;
    }

    public static class Item {
        public String sku;
        public Integer qty;
    }

    /**
     * The url uses this application's own server.port, so the client calls back into the same
     * process instead of resolving a service name.
     */
    @FeignClient(name = "orders", url = "http://127.0.0.1:${server.port}")
    public interface OrderClient {
        /**
         * Mirrors the controller's signature, so both parameters are sent in one body.
         */
        @PostMapping("/order")
        Map<String, Object> order(@MultiRequestBody User user, @MultiRequestBody List<Item> items);
    }

    @Autowired
    private OrderClient orderClient;

    @PostMapping("/order")
    public Map<String, Object> order(@MultiRequestBody User user, @MultiRequestBody List<Item> items) {
        // LinkedHashMap keeps user before items in the returned JSON.
        Map<String, Object> received = new LinkedHashMap<>();
        received.put("user", user);
        received.put("items", items);
        return received;
    }

    @GetMapping("/feign")
    public Map<String, Object> feign() {
        User user = new User();
        user.name = "Bob";
        user.age = 30;
        Item pen = new Item();
        pen.sku = "PEN";
        pen.qty = 2;
        Item ink = new Item();
        ink.sku = "INK";
        ink.qty = 1;
        // The answer is the controller's echo of what it parsed, so it shows whether both parts
        // survived the trip.
        return orderClient.order(user, Arrays.asList(pen, ink));
    }

    public static void main(String[] args) {
        SpringApplication.run(MultiRequestBodyExample.class, args);
    }
}
