package com.af.v4.system.common.socket.core.client.modbus;

import com.af.v4.system.common.socket.config.ClientEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Modbus requests waiting for their answer.
 */
public class ModBusClient {

    /**
     * 事务id -> 请求事件
     */
    public static final Map<Integer, ClientEvent> modBusEventMap = new ConcurrentHashMap<>();
}
