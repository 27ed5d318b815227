/*
 * Per-connection state for all servers, looked up through a ScopedValue that holds the id of the
 * channel being handled. Callers bind the id around their work. getChannelData, getConfig and send
 * then act on that channel without taking a channel parameter. Entries remove themselves when
 * their channel closes.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the data of every connected channel; the current channel is the id bound to
 * {@link #getChannelScopedValue()}.
 */
public class ClientManager {

    private static final ScopedValue<String> CHANNEL_ID = ScopedValue.newInstance();

    private static final Map<String, ChannelData> CHANNEL_DATA_MAP = new ConcurrentHashMap<>();

    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_ID;
    }

    public static Map<String, ChannelData> getChannelDataMap() {
        return CHANNEL_DATA_MAP;
    }

    public static void add(String channelId, ChannelData channelData) {
        CHANNEL_DATA_MAP.put(channelId, channelData);
        // The close listener keeps the map from outliving connections; if the channel is already
        // closed, Netty notifies the listener at once, so the entry is removed right away.
        channelData.channel().closeFuture().addListener(future -> CHANNEL_DATA_MAP.remove(channelId));
    }

    public static ChannelData getChannelData() {
        // Returns null outside a bound scope, or once the bound channel's entry has been removed
        // on close.
        return CHANNEL_ID.isBound() ? CHANNEL_DATA_MAP.get(CHANNEL_ID.get()) : null;
    }

    public static SocketConfigItem getConfig() {
        // With no bound channel, getChannelData returns null and this throws NullPointerException.
        return getChannelData().configItem();
    }

    /**
     * 向当前通道发送消息，按配置的编码类型还原为字节
     */
    public static void send(String value) {
        ChannelData channelData = getChannelData();
        // For example, with HEX the text "01AB" becomes the bytes 0x01 0xAB, as the TCP round-trip
        // test sees. STRING, FLOAT and BYTE_TO_SCALED_INT all fall to UTF-8.
        byte[] bytes = switch (channelData.configItem().getEncodeType()) {
            case HEX -> ConvertTools.hexStrToByte(value);
            case BASE64 -> ConvertTools.base64Decode(value);
            // Applies the three helpers in this order: hex text to bytes, bytes to a string, then
            // base64 decoding of that string.
            case HEX_BASE64 -> ConvertTools.base64Decode(ConvertTools.bytesToStr(ConvertTools.hexStrToByte(value)));
            default -> value.getBytes(StandardCharsets.UTF_8);
        };
        channelData.channel().writeAndFlush(Unpooled.wrappedBuffer(bytes));
    }
}
