package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;

import org.json.JSONObject;

/**
 * What ClientManager keeps for a connected channel: its config item, the channel and free data.
 */
public record ChannelData(SocketConfigItem configItem, Channel channel, JSONObject data) {
}
