/*
 * Checks the gray-release pieces in isolation, with no server: GrayRobinRule choosing among Ribbon
 * servers, GrayWebFilter setting the tag from the x-grayTag request header, and
 * GrayFeignRequestInterceptor copying the tag onto outgoing Feign requests. All three share the
 * tag through GrayTagHolder, which each test sets or reads directly, and the after-each hook
 * removes it so no test sees another's tag.
 */
package io.gitee.hawkfangyi.bluebird.api.gray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import feign.RequestTemplate;

import io.gitee.hawkfangyi.bluebird.gateway.GrayTagHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class GrayTest {

    @AfterEach
    void clearTag() {
        GrayTagHolder.removeGrayTag();
    }

    /**
     * A gray server is one whose Nacos instance metadata has x-grayTag=true; plain servers have no
     * such entry.
     */
    private static NacosServer server(int port, boolean gray) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        if (gray) {
            instance.addMetadata("x-grayTag", "true");
        }
        return new NacosServer(instance);
    }

    /**
     * setRule ties the rule to this balancer, and choose then picks from that balancer's servers;
     * the balancer itself is reached only through the rule.
     */
    private static GrayRobinRule ruleOn(Server... servers) {
        BaseLoadBalancer loadBalancer = new BaseLoadBalancer();
        GrayRobinRule rule = new GrayRobinRule();
        loadBalancer.setRule(rule);
        loadBalancer.addServers(Arrays.asList(servers));
        return rule;
    }

    @Test
    void ruleSendsTaggedRequestsToGrayInstancesAndOthersToTheRest() {
        NacosServer gray = server(1, true);
        NacosServer plain1 = server(2, false);
        NacosServer plain2 = server(3, false);
        GrayRobinRule rule = ruleOn(gray, plain1, plain2);
        Set<Server> untagged = new HashSet<>();
        // With no tag, four picks over two plain servers must cover both and never return the gray
        // one.
        for (int i = 0; i < 4; i++) {
            untagged.add(rule.choose(null));
        }
        assertEquals(new HashSet<>(Arrays.asList(plain1, plain2)), untagged);
        // An untagged request with only gray servers gets null instead of a gray server.
        assertNull(ruleOn(gray).choose(null));

        // Once the tag is true every pick is the gray server, and when no gray server exists the
        // rule falls back to a plain one.
        GrayTagHolder.setGrayTag("true");
        for (int i = 0; i < 3; i++) {
            assertSame(gray, rule.choose(null));
        }
        assertSame(plain1, ruleOn(plain1).choose(null));
    }

    @Test
    void webFilterHoldsTheTagOnlyForTrueAndOnlyDuringTheRequest() throws Exception {
        assertEquals("true", tagSeenDuring("true"));
        // After doFilter returns, the tag is gone again.
        assertNull(GrayTagHolder.getGrayTag());
        assertNull(tagSeenDuring("false"));
    }

    /**
     * Runs the filter with the given header and records the tag as the chain sees it; the
     * one-element array lets the lambda hand the value out.
     */
    private static String tagSeenDuring(String header) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-grayTag", header);
        String[] seen = new String[1];
        new GrayWebFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> seen[0] = GrayTagHolder.getGrayTag());
        return seen[0];
    }

    @Test
    void interceptorForwardsOnlyTrue() {
        RequestTemplate template = new RequestTemplate();
        // Only the value true is forwarded: gray leaves the template without headers, and the same
        // template then gains x-grayTag: true.
        GrayTagHolder.setGrayTag("gray");
        new GrayFeignRequestInterceptor().apply(template);
        assertEquals(Collections.emptyMap(), template.headers());
        GrayTagHolder.setGrayTag("true");
        new GrayFeignRequestInterceptor().apply(template);
        assertEquals(Collections.singletonList("true"), template.headers().get("x-grayTag"));
    }
}
