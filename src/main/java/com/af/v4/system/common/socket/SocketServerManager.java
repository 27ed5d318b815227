/*
 * Turns the bound socket configuration into running servers when the bean is initialized, and
 * destroys them when the context closes. For each item it first records every port in a static
 * port-to-item map, then builds the server that matches the item's type and runs it. Because the
 * map is filled before the server runs, a connection accepted right away can already find its
 * item. The static lookups let code holding only a port or a channel reach the item's settings.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketConfig;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.server.SocketServer;
import com.af.v4.system.common.socket.core.server.modbus.ModBusServer;
import com.af.v4.system.common.socket.core.server.mqtt.MqttServer;
import com.af.v4.system.common.socket.core.server.tcp.TcpServer;

import io.netty.channel.Channel;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Starts a server for every configured item and stops them all on shutdown.
 */
@Component
public class SocketServerManager {

    /**
     * 端口 -> 配置项
     */
    private static final Map<String, SocketConfigItem> CONFIG_ITEM_BY_PORT = new ConcurrentHashMap<>();

    private final SocketConfig socketConfig;

    private final List<SocketServer<?, ?>> servers = new ArrayList<>();

    public SocketServerManager(SocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }

    /**
     * Keys are port numbers as decimal strings, such as "19000"; a port that no item lists gives
     * null.
     */
    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        return CONFIG_ITEM_BY_PORT.get(port);
    }

    public static Optional<SocketConfigItem> getConfigItemByChannel(Channel channel) {
        // The local address is the server's listening port, not the client's, so every connection
        // accepted on one port resolves to the same item.
        int port = ((InetSocketAddress) channel.localAddress()).getPort();
        return Optional.ofNullable(getSocketConfigItemByPort(String.valueOf(port)));
    }

    @PostConstruct
    public void start() {
        for (SocketConfigItem item : socketConfig.getItems()) {
            // If two items list the same port, the later item overwrites the earlier one in the
            // map.
            item.getPorts().forEach(port -> CONFIG_ITEM_BY_PORT.put(port.toString(), item));
            SocketServer<?, ?> server = switch (item.getType()) {
                case TCP -> new TcpServer();
                case MQTT -> new MqttServer(item);
                case MODBUS -> new ModBusServer();
            };
            servers.add(server);
            server.run(item);
        }
    }

    @PreDestroy
    public void stop() {
        servers.forEach(SocketServer::destroy);
    }
}
