/*
 * Base for Netty servers that bind one bootstrap to every port of a config item and keep each
 * bound channel in a shared group. Subclasses build the bootstrap and own its event loops. run
 * asks for the bootstrap once, and destroy calls closeAllChannels before shutting those loops
 * down.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SocketServer<B extends AbstractBootstrap<B, C>, C extends Channel> {
    /**
     * Created per instance from getClass(), so log lines name the concrete subclass.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
    /**
     * Holds the server channels bound in run; Netty drops a channel from the group once it closes.
     */
    private final ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public void run(SocketConfigItem socketConfigItem) {
        String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: 初始化{}服务端[{}],监听端口{},回调业务逻辑名[{}]", socketType, socketConfigItem.getName(), socketConfigItem.getPorts(), socketConfigItem.getLogicName());
        AbstractBootstrap<B, C> bootstrap = initBootstrap();
        socketConfigItem.getPorts().forEach(port -> {
            try {
                // sync waits for the bind and rethrows its failure. Ports bound before the failure
                // stay open in the group, and the remaining ports are skipped.
                ChannelFuture channelFuture = bootstrap.bind(port).sync();
                allChannels.add(channelFuture.channel());
                channelFuture.channel().closeFuture().addListener((ChannelFutureListener) future -> future.channel().close());
            } catch (InterruptedException e) {
                LOGGER.error("启动{}服务端[{}]时发生异常", socketType, socketConfigItem.getName(), e);
                throw new RuntimeException(e);
            }
        });
    }

    protected abstract AbstractBootstrap<B, C> initBootstrap();

    public abstract void destroy();

    protected void closeAllChannels() {
        try {
            allChannels.close().awaitUninterruptibly();
        } catch (Exception e) {
            LOGGER.error("关闭所有已绑定通道时发生异常", e);
        }
    }
}
