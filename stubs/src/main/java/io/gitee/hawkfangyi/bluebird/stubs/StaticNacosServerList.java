package io.gitee.hawkfangyi.bluebird.stubs;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerList;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Nacos discovery, which needs a Nacos server: a Ribbon server list of NacosServers
 * built from the client's configured list instead of from Nacos.
 *
 * <p>Picked with {@code <client>.ribbon.NIWSServerListClassName}; the entries come from
 * {@code <client>.ribbon.listOfServers}, as {@code host:port}, and an entry written
 * {@code host:port@gray} gets the instance metadata {@code x-grayTag=true}.</p>
 */
public class StaticNacosServerList extends AbstractServerList<NacosServer> {

    private final List<NacosServer> servers = new ArrayList<>();

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        String listOfServers = clientConfig.get(CommonClientConfigKey.ListOfServers, "");
        for (String entry : listOfServers.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.trim().split("@");
            int colon = parts[0].lastIndexOf(':');
            Instance instance = new Instance();
            instance.setServiceName(clientConfig.getClientName());
            instance.setIp(parts[0].substring(0, colon));
            instance.setPort(Integer.parseInt(parts[0].substring(colon + 1)));
            if (parts.length > 1 && parts[1].equals("gray")) {
                instance.addMetadata("x-grayTag", "true");
            }
            servers.add(new NacosServer(instance));
        }
    }

    @Override
    public List<NacosServer> getInitialListOfServers() {
        return servers;
    }

    @Override
    public List<NacosServer> getUpdatedListOfServers() {
        // Returns the list parsed once at init, never refreshed, unlike the Nacos list, which
        // queries the naming service on each update.
        return servers;
    }
}
