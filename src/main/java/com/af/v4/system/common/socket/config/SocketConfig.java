/*
 * Holds the server items Spring binds from the socket.items properties. The list starts empty, so
 * with nothing configured the manager starts no servers.
 */
package com.af.v4.system.common.socket.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The configured servers, bound from {@code socket.items}.
 */
@Component
@ConfigurationProperties(prefix = "socket")
public class SocketConfig {

    private List<SocketConfigItem> items = new ArrayList<>();

    public List<SocketConfigItem> getItems() {
        return items;
    }

    public void setItems(List<SocketConfigItem> items) {
        this.items = items;
    }
}
