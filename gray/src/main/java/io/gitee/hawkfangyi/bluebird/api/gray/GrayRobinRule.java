/*
 * Picks an instance for each call by splitting all servers on their x-grayTag metadata. The
 * parent's predicate then picks round-robin from the gray group when the current thread is marked
 * gray, and from the normal group otherwise. Gray requests fall back to the normal group when no
 * gray instance passes filtering.
 */
package io.gitee.hawkfangyi.bluebird.api.gray;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.google.common.base.Optional;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import io.gitee.hawkfangyi.bluebird.gateway.GrayTagHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrayRobinRule extends ZoneAvoidanceRule {
    Logger logger = LoggerFactory.getLogger(GrayRobinRule.class);

    /**
     * Overridden with an empty body, so the client config passed in is not read here.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {

    }

    @Override
    public Server choose(Object key) {

        List<Server> serverList = this.getLoadBalancer().getAllServers();

        List<Server> grayServerList = new ArrayList<>();
        List<Server> normalServerList = new ArrayList<>();
        serverList.forEach(server -> {
            // The cast requires every server to be a NacosServer; any other type throws
            // ClassCastException.
            NacosServer nacosServer = (NacosServer) server;
            // Only the metadata value "true" counts as gray; a missing key or any other value puts
            // the server in the normal list.
            if (nacosServer.getMetadata().containsKey("x-grayTag") && nacosServer.getMetadata().get("x-grayTag").equals("true")) {
                grayServerList.add(server);
            } else {
                normalServerList.add(server);
            }
        });


        // 判断请求中是否包含了gray标签，不包含则选取正常列表中的服务
        if ("true".equals(GrayTagHolder.getGrayTag())) {
            Server grayServer = chooseServerFromList(grayServerList,key);
            if (null == grayServer) {
                // 灰度服务列表中没有可用的服务，则启用正常服务
                grayServer = chooseServerFromList(normalServerList, key);
                logger.info("无灰度服务或灰度服务列表中没有可用的服务,为保证服务能够正常进行，则启用正常服务。");
            }
            return grayServer;
        }

        return chooseServerFromList(normalServerList, key);
    }
    /**
     * Returns null when the predicate keeps no server, for example on an empty list.
     */
    private Server chooseServerFromList(List<Server> serverList, Object key) {
        Optional<Server> server = this.getPredicate().chooseRoundRobinAfterFiltering(serverList, key);
        if (server.isPresent()) {
            return server.get();
        } else {
            return null;
        }
    }

}
