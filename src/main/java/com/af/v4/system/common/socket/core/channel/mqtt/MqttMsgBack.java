/*
 * Acts as the server side of MQTT over Netty channels: it answers each control packet (CONNECT,
 * PUBLISH, PUBREL, SUBSCRIBE, UNSUBSCRIBE, PINGREQ) with the matching acknowledgement and forwards
 * published messages to subscribers. All shared state lives in static members of ChannelManager:
 * the registered channels, the subscribeMap from topic filter to channel ids, and
 * mqttMessageIdMap, which caches QoS 2 publishes. connect registers a channel only after its
 * credentials check out. sub fills subscribeMap, and subscribSend later reads it through matches
 * to choose recipients. The QoS 0 and QoS 1 paths in puback forward at once, while the QoS 2 path
 * only caches and replies PUBREC.
 */
package com.af.v4.system.common.socket.core.channel.mqtt;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state beyond the logger, so any instance behaves the same and all coordination
 * happens through ChannelManager.
 */
public class MqttMsgBack {

    private static final Logger log = LoggerFactory.getLogger(MqttMsgBack.class);

//    构建返回报文
    private static MqttConnAckMessage getMqttConnAckMessage(MqttConnectReturnCode returnCode,
                                                            MqttConnectVariableHeader mqttConnectVariableHeaderInfo,
                                                            MqttFixedHeader mqttFixedHeaderInfo) {
        // The session-present flag is always false, so clients are never told that earlier session
        // state was kept.
        MqttConnAckVariableHeader mqttConnAckVariableHeaderBack = new MqttConnAckVariableHeader(returnCode,
                false);
        // Dup and retain are copied from the CONNECT header, and the remaining length 0x02 covers
        // the two-byte variable header (acknowledge flags plus return code).
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.CONNACK,
                mqttFixedHeaderInfo.isDup(), MqttQoS.AT_MOST_ONCE, mqttFixedHeaderInfo.isRetain(), 0x02);
        return new MqttConnAckMessage(mqttFixedHeaderBack, mqttConnAckVariableHeaderBack);
    }

    private static MqttSubAckMessage getMqttSubAckMessage(List<String> topics, MqttSubscribeMessage mqttSubscribeMessage, MqttMessageIdVariableHeader variableHeaderBack) {
        // Grants exactly the QoS each subscription asked for, read by index; topics comes from the
        // same subscribe message, so both lists have the same size and order.
        List<Integer> grantedQoSLevels = new ArrayList<>(topics.size());
        for (int i = 0; i < topics.size(); i++) {
            grantedQoSLevels.add(mqttSubscribeMessage.payload().topicSubscriptions().get(i).qualityOfService().value());
        }
        MqttSubAckPayload payloadBack = new MqttSubAckPayload(grantedQoSLevels);
        // The remaining length is the 2-byte packet id plus one return-code byte per topic, e.g.
        // three subscriptions give 2 + 3 = 5.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(
                MqttMessageType.SUBACK,
                false,
                MqttQoS.AT_MOST_ONCE,
                false,
                2 + topics.size());
        return new MqttSubAckMessage(mqttFixedHeaderBack, variableHeaderBack, payloadBack);
    }

//  客户端请求连接
    public void connect(Channel channel, MqttMessage mqttMessage, SocketConfigItem configItem,boolean exist) {
        // The caller must pass a CONNECT packet; exist tells whether the caller judged this client
        // a duplicate.
        MqttConnectMessage mqttConnectMessage = (MqttConnectMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeaderInfo = mqttConnectMessage.fixedHeader();
        MqttConnectVariableHeader mqttConnectVariableHeaderInfo = mqttConnectMessage.variableHeader();
        String connectUsername = mqttConnectMessage.payload().userName();
        // An absent password stays null and so can only fail the comparison below; otherwise the
        // bytes are decoded as UTF-8.
        String connectPassword = mqttConnectMessage.payload().passwordInBytes() == null ? null : new String(mqttConnectMessage.payload().passwordInBytes(), StandardCharsets.UTF_8);
        MqttConnectReturnCode returnCode;
//        唯一性校验
        if (exist){
            returnCode = MqttConnectReturnCode.CONNECTION_REFUSED_BANNED;
            // A duplicate is refused as banned, and its channel is also dropped from
            // ChannelManager before the refusal is sent.
            disconnack(channel);
        }else {
//        身份验证
            if(configItem.getUsername().equals(connectUsername) && configItem.getPassword().equals(connectPassword)) {
                returnCode = MqttConnectReturnCode.CONNECTION_ACCEPTED;
                log.info("设备上线 ==> [channelId:{},clientId:{}", channel.id(), mqttConnectMessage.payload().clientIdentifier() + "]");
                // Only accepted connections are registered, so subscribSend can reach only
                // channels that passed this check.
                ChannelManager.add(channel.id(), channel);
            } else {
                returnCode = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
                log.info(">>> 设备连接失败,请检查用户名和密码! <<<");
            }
        }
        MqttConnAckMessage connAck = getMqttConnAckMessage(returnCode, mqttConnectVariableHeaderInfo, mqttFixedHeaderInfo);
        if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
            channel.writeAndFlush(connAck);
        } else {
            // Auto-read is switched off so that no further packets from a refused client are read
            // while the CONNACK is written; the CLOSE listener then closes the channel once the
            // write completes.
            channel.config().setAutoRead(false);
            channel.writeAndFlush(connAck).addListener(ChannelFutureListener.CLOSE);
        }
    }

    //客户端断开连接，移除对应通道
    public void disconnack(Channel channel) {
        log.info("设备下线 ==> channelId: [{}]", channel.id());
        ChannelManager.MQTTremoveChannel(channel.id());
    }

    /**
     * The caller must pass a PUBLISH packet; the branch taken depends on the QoS in its fixed
     * header.
     */
    public void puback(Channel channel, MqttMessage mqttMessage) {
//      订阅处理
        MqttPublishMessage mqttPublishMessage = (MqttPublishMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeaderInfo = mqttPublishMessage.fixedHeader();
        MqttQoS qos = mqttFixedHeaderInfo.qosLevel();
//      根据Qos等级选择方式
        switch (qos) {
            case AT_MOST_ONCE:
                subscribSend(mqttMessage);
                break;
            case AT_LEAST_ONCE:
                // For QoS 1 the PUBACK reuses the publisher's packet id, and the message is
                // forwarded right after the acknowledgement is written.
                MqttMessageIdVariableHeader mqttMessageIdVariableHeaderBack = MqttMessageIdVariableHeader
                        .from(mqttPublishMessage.variableHeader().packetId());
                MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBACK, false,
                        MqttQoS.AT_MOST_ONCE, false, 2);
                MqttPubAckMessage pubAck = new MqttPubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeaderBack);
                log.info("回应 ==> {}", pubAck);
                channel.writeAndFlush(pubAck);
                subscribSend(mqttMessage);
                break;
            case EXACTLY_ONCE:
//        1。客户端发布消息，服务器返回 PUBREC。
//        2。客户端收到 PUBREC 后回复 PUBREL。
//        3。服务器收到 PUBREL后发布消息并返回 PUBCOMP。
                MqttFixedHeader mqttFixedHeaderBack2 = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 2);
                MqttMessageIdVariableHeader mqttMessageIdVariableHeaderBack2 = MqttMessageIdVariableHeader
                        .from(mqttPublishMessage.variableHeader().packetId());
                MqttMessage mqttMessageBack = new MqttMessage(mqttFixedHeaderBack2, mqttMessageIdVariableHeaderBack2);
                // The cache key joins the channel id and packet id, e.g. "x:7", because packet ids
                // are only unique per client.
                String mqttMessageId = channel.id() + ":" + mqttPublishMessage.variableHeader().packetId();
                if (!ChannelManager.mqttMessageIdMap.containsKey(mqttMessageId)) {
                    // Only the first copy is cached. A resent PUBLISH with the same id is logged
                    // and not stored again, but it still gets a PUBREC so the client can continue
                    // the handshake.
                    ChannelManager.mqttMessageIdMap.put(mqttMessageId, mqttMessage);
                    log.info("消息ID[{}] ==> Qos2级别消息，消息缓存",mqttMessageId);
                    // retain() raises the reference count of the cached message's buffer so that
                    // its content stays readable while it waits in the map.
                    mqttPublishMessage.retain();
                } else {
                    log.info("[{}]消息重复:[{}]",mqttPublishMessage.variableHeader().packetId(),mqttPublishMessage.fixedHeader().isDup());
                }
                channel.writeAndFlush(mqttMessageBack);
                break;
        }
    }

    public void pubcomp(Channel channel, MqttMessage mqttMessage) {
        // The incoming packet (the client's PUBREL) must carry a message-id variable header; its
        // id is echoed in the PUBCOMP. This method writes only the reply and does not read
        // mqttMessageIdMap.
        MqttMessageIdVariableHeader messageIdVariableHeader = (MqttMessageIdVariableHeader)
        mqttMessage.variableHeader();
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0x02);
        MqttMessageIdVariableHeader mqttMessageIdVariableHeaderBack = MqttMessageIdVariableHeader
                .from(messageIdVariableHeader.messageId());
        MqttMessage mqttMessageBack = new MqttMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeaderBack);
        channel.writeAndFlush(mqttMessageBack);
    }

    public void suback(Channel channel, MqttMessage mqttMessage) {
        // Sends only the SUBACK; recording the subscriptions is left to sub.
        MqttSubscribeMessage mqttSubscribeMessage = (MqttSubscribeMessage) mqttMessage;
//        可变报头
        MqttMessageIdVariableHeader messageIdVariableHeader = mqttSubscribeMessage.variableHeader();
        MqttMessageIdVariableHeader variableHeaderBack = MqttMessageIdVariableHeader
                .from(messageIdVariableHeader.messageId());
//        Payload 有效载荷
        List<String> topics = mqttSubscribeMessage.payload().topicSubscriptions().stream().map(MqttTopicSubscription::topicFilter)
                .toList();
//        返回对象赋值
        MqttSubAckMessage subAck = getMqttSubAckMessage(topics, mqttSubscribeMessage, variableHeaderBack);
        channel.writeAndFlush(subAck);
    }

    public void unsuback(Channel channel, MqttMessage mqttMessage) {
        // Echoes the UNSUBSCRIBE message id with a two-byte remaining length; subscription state
        // is changed in unSub.
        MqttMessageIdVariableHeader messageIdVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
        MqttMessageIdVariableHeader variableHeaderBack = MqttMessageIdVariableHeader
                .from(messageIdVariableHeader.messageId());
//        固定头处理
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02);
        MqttUnsubAckMessage unSubAck = new MqttUnsubAckMessage(mqttFixedHeaderBack, variableHeaderBack);
        channel.writeAndFlush(unSubAck);
    }

    public void pingresp(Channel channel,MqttMessage mqttMessage) {
        // PINGRESP has no variable header or payload, so its remaining length is 0.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        MqttMessage mqttMessageBack = new MqttMessage(fixedHeader);
        channel.writeAndFlush(mqttMessageBack);
    }

    public void sub(Channel channel, MqttMessage mqttMessage) {
        // Each topic filter is stored as written, wildcards included; they are resolved against
        // concrete topics only at publish time by matches.
        MqttSubscribePayload subscribePayload = (MqttSubscribePayload) mqttMessage.payload();
        for (int i = 0; i < subscribePayload.topicSubscriptions().size(); i++) {
            String topicName = subscribePayload.topicSubscriptions().get(i).topicFilter();
            List<ChannelId> channelIds;
            if (ChannelManager.subscribeMap.containsKey(topicName)){
                channelIds = ChannelManager.subscribeMap.get(topicName);
                // A channel appears at most once per filter, and a repeat subscription only logs a
                // warning.
                if (!channelIds.contains(channel.id())) {
                    channelIds.add(channel.id());
                } else {
                    log.warn("[{}]重复订阅",channel.id());
                }
            } else {
                // New lists are CopyOnWriteArrayList, so subscribSend iterates over a snapshot
                // while other calls add or remove ids.
                channelIds = ChannelManager.subscribeMap.computeIfAbsent(topicName, key -> new CopyOnWriteArrayList<>());
                channelIds.add(channel.id());
            }
            ChannelManager.subscribeMap.put(topicName,channelIds);
            log.info("[{}]订阅地址 ==> [{}]",channel.id(),topicName);
        }
    }

    public void unSub(Channel channel, MqttMessage mqttMessage) {
        MqttUnsubscribePayload unsubscribePayload = (MqttUnsubscribePayload) mqttMessage.payload();
        int len = unsubscribePayload.topics().size();
        for (int i = 0; i < len; i++) {
            String topicName = unsubscribePayload.topics().get(i);
            if(ChannelManager.subscribeMap.containsKey(topicName)) {
                List<ChannelId> channelIds = ChannelManager.subscribeMap.get(topicName);
                // Removes this channel's id only; the filter key stays in the map even when its
                // list becomes empty.
                channelIds.remove(channel.id());
                ChannelManager.subscribeMap.put(topicName, channelIds);
            }else {
                // Unsubscribing from an unknown filter is logged and otherwise ignored, and the
                // loop carries on with the next topic.
                log.error("不存在订阅地址 ==> [{}]", topicName);
            }
            log.info("[{}]取消订阅地址 ==> [{}]", channel.id(), topicName);
        }
    }

    public void subscribSend(MqttMessage mqttMessage) {
        MqttPublishMessage mqttPublishMessage = (MqttPublishMessage) mqttMessage;
        MqttPublishVariableHeader variableHeader = mqttPublishMessage.variableHeader();
        String topicName = variableHeader.topicName();//推送地址
        int packetId = variableHeader.packetId();
        // The outgoing QoS is capped at 1: QoS 0 stays 0, while QoS 1 and QoS 2 are both sent as
        // QoS 1.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false,
                mqttPublishMessage.fixedHeader().qosLevel() == MqttQoS.AT_MOST_ONCE ? MqttQoS.AT_MOST_ONCE : MqttQoS.AT_LEAST_ONCE, false, 0);
        MqttPublishVariableHeader mqttPublishVariableHeader = new MqttPublishVariableHeader(topicName, packetId);
        // The new message shares the original content buffer instead of copying it.
        MqttPublishMessage mqttPublishMessageResult = new MqttPublishMessage(
                fixedHeader,
                mqttPublishVariableHeader,
                mqttPublishMessage.content()
        );
        log.info("推送地址 ==> [{}]", topicName);
        // A set is used so that a channel matched by several filters, e.g. "a/#" and "a/+",
        // receives the message once.
        Set<ChannelId> set = new HashSet<>();
        ChannelManager.subscribeMap.forEach((key, value) -> {
            if (matches(key, topicName)) {
                set.addAll(value);
            }
        });
        set.forEach(item -> {
            // The channel map is keyed by the string form of the channel id; ids with no live
            // entry are skipped.
            Channel channelSub = ChannelManager.getChannelMap().get(item.toString());
            if (channelSub != null) {
                // Each write releases the message once after it is sent, so one retain per
                // recipient keeps the shared buffer alive for all of them.
                mqttPublishMessageResult.retain();
                channelSub.writeAndFlush(mqttPublishMessageResult);
            }
        });
    }

    /**
     * Tests a subscription filter against a concrete topic level by level. String.split drops
     * trailing empty parts, so "a/b/" splits like "a/b".
     */
    public boolean matches(String wildcardTopic, String topic) {
        if (wildcardTopic.equals("#")) {
            return true;
        }
        String[] wildcardParts = wildcardTopic.split("/");
        String[] topicParts = topic.split("/");
        // A level-count mismatch fails at once unless the filter ends in "#". For example, "a/+"
        // against "a/b/c" fails here, but "a/#" against "a/b/c" goes on to the loop.
        if (wildcardParts.length != topicParts.length && !wildcardTopic.endsWith("#")) {
            return false;
        }
        for (int i = 0; i < wildcardParts.length; i++) {
            if ("+".equals(wildcardParts[i])) {
                // 单级通配符，匹配一个层级
                continue;
            } else if ("#".equals(wildcardParts[i])) {
                // 多级通配符，匹配剩余的所有层级
                return true;
            } else if (i >= topicParts.length || !wildcardParts[i].equals(topicParts[i])) {
                // 层级不匹配
                return false;
            }
        }
        // Reached when every level matched or was "+", e.g. "a/+/c" against "a/b/c".
        return true;
    }

}
