/*
 * Static registries shared by the MQTT side. Online channels are keyed by the string form of their
 * channel id. QoS 2 messages wait for release under the channel id plus the message id, and
 * subscriptions map topics to channel ids. Keying pending messages by channel as well lets two
 * clients use the same packet id at the same time, as the QoS 2 test shows.
 */
package com.af.v4.system.common.socket.core.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MQTT客户端管理：在线通道、订阅和待释放的QoS 2消息
 */
public class ChannelManager {

    private static final ConcurrentHashMap<String, Channel> CHANNEL_MAP = new ConcurrentHashMap<>();

    /**
     * 通道id:消息id -> 等待PUBREL的QoS 2消息
     */
    public static final Map<String, MqttMessage> mqttMessageIdMap = new ConcurrentHashMap<>();

    /**
     * 订阅主题 -> 订阅者通道id
     */
    public static final Map<String, List<ChannelId>> subscribeMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, Channel> getChannelMap() {
        return CHANNEL_MAP;
    }

    public static void add(ChannelId channelId, Channel channel) {
        CHANNEL_MAP.put(channelId.toString(), channel);
    }

    public static void MQTTremoveChannel(ChannelId channelId) {
        CHANNEL_MAP.remove(channelId.toString());
    }
}
