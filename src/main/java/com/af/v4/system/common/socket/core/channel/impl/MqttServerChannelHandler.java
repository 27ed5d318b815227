/*
 * Sharable MQTT broker handler that switches on each decoded message's type and answers through
 * MqttMsgBack. It sends connect replies, acknowledgements for publish, subscribe and unsubscribe,
 * ping responses and disconnect handling. Published payloads also go to runBusiness with the topic
 * and remote address, so the configured logic sees each publish. One instance can serve many
 * channels, so it keeps only the logger and the config passed to its constructor; per-channel maps
 * are kept in ChannelManager.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.channel.mqtt.MqttMsgBack;
import com.af.v4.system.common.socket.core.client.ChannelManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.util.ReferenceCountUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class MqttServerChannelHandler extends AbstractChannelHandler<MqttMessage> {

    private final Logger log = LoggerFactory.getLogger(MqttServerChannelHandler.class);

    /**
     * Passed to connect for every CONNECT and shared by all channels this handler serves.
     */
    private final SocketConfigItem configItem;


    public MqttServerChannelHandler(SocketConfigItem configItem) {
        this.configItem = configItem;
    }

    @Override
    protected void read(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        // A null message is ignored and gets no reply.
        if (null != mqttMessage) {
            MqttMsgBack mqttMsgBack = new MqttMsgBack();
            log.info("info--{}", mqttMessage);
            MqttFixedHeader mqttFixedHeader = mqttMessage.fixedHeader();
            Channel channel = ctx.channel();
            switch (mqttFixedHeader.messageType()) {
                // The last argument tells connect whether ChannelManager's channel map already
                // contains this channel.
                case CONNECT:
                    // 调用登陆回执消息
                    mqttMsgBack.connect(channel, mqttMessage, configItem, ChannelManager.getChannelMap().contains(channel));
                    break;
                // The ack is sent before the business call, so an exception thrown by logic comes
                // after the client has been acknowledged.
                case PUBLISH:
                    // 回复ack
                    mqttMsgBack.puback(channel, mqttMessage);
                    String topic = ((MqttPublishVariableHeader) mqttMessage.variableHeader()).topicName();
                    // Logic receives this JSON text as its address, with the topic name next to
                    // the client's remote address string.
                    JSONObject address = new JSONObject()
                            .put("topic", topic)
                            .put("remoteAddress", channel.remoteAddress().toString());
                    runBusiness((ByteBuf) mqttMessage.payload(), address.toString());
                    break;
                // PUBACK, PUBREC, PUBCOMP, SUBACK, UNSUBACK and PINGRESP take no action here.
                case PUBACK:
                    break;
                case PUBREC:
                    break;
                case PUBREL: //发布释放   QoS 2：(保证消息被服务端接收一次到达,客户端向服务端发布消息，并且客户端收到pucomp回执消息后，释放本机消息),服务器接收到PUBREL之后，可以丢弃publishid了
                    MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
                    // If a cached message exists for this channel and id, it is forwarded to subscribers,
                    // then PUBCOMP is sent and the cache entry removed and released. Otherwise only
                    // PUBCOMP is sent.
                    String mqttMessageId = channel.id() + ":" + variableHeader.messageId();
                    // The key joins the channel id and the message id, so message id 7 on one
                    // channel gives "<channel id>:7", and equal message ids from different clients
                    // do not collide.
                    if (ChannelManager.mqttMessageIdMap.containsKey(mqttMessageId)) {
                        log.warn("移除消息缓存-->消息id{}", variableHeader.messageId());
                        mqttMsgBack.subscribSend(ChannelManager.mqttMessageIdMap.get(mqttMessageId));
                        mqttMsgBack.pubcomp(channel, mqttMessage);
                        // release lowers the reference count of the entry removed from the cache,
                        // after it has been forwarded and PUBCOMP sent.
                        ReferenceCountUtil.release(ChannelManager.mqttMessageIdMap.remove(mqttMessageId));
                    } else {
                        mqttMsgBack.pubcomp(channel, mqttMessage);
                    }
                    break;
                case PUBCOMP:
                    break;
                case SUBSCRIBE:
                    //返回suback
                    mqttMsgBack.suback(channel, mqttMessage);
                    // 添加订阅
                    mqttMsgBack.sub(channel, mqttMessage);
                    break;
                case SUBACK:
                    break;

                case UNSUBSCRIBE:
                    //返回unsuback
                    mqttMsgBack.unsuback(channel, mqttMessage);
                    // 取消订阅
                    mqttMsgBack.unSub(channel, mqttMessage);
                    break;
                case UNSUBACK:
                    break;

                case PINGREQ:
                    // 回复心跳响应
                    mqttMsgBack.pingresp(channel, mqttMessage);
                    break;
                case PINGRESP:
                    break;
                case DISCONNECT:
                    mqttMsgBack.disconnack(channel);
                    break;
                default:
                    break;
            }
        }
    }

}
