package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Raw TCP: hands the bytes to the item's logic and writes its result back.
 */
public class ByteBufChannelHandler extends AbstractChannelHandler<ByteBuf> {

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        Object result = runBusiness(msg, ctx.channel().remoteAddress().toString());
        if (result != null) {
            try {
                ClientManager.send(result.toString());
            } catch (RuntimeException e) {
                // A result that the item's encodeType can't turn back into bytes is recorded as a
                // failure; exceptionCaught then notifies the client and closes the channel.
                handleLog(ClientManager.getConfig().getLogicName(), result, e, 0);
                throw e;
            }
        }
    }
}
