/*
 * Plain TCP server that passes raw ByteBuf traffic from each accepted connection to
 * ByteBufChannelHandler, with an idle timer and optional wire logging in front. initBootstrap
 * creates the boss and worker event loops and the ServerBootstrap. run in the base class binds it
 * to the configured ports, and destroy closes those channels before shutting the loops down.
 */
package com.af.v4.system.common.socket.core.server.tcp;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.core.channel.impl.ByteBufChannelHandler;
import com.af.v4.system.common.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import jakarta.annotation.PreDestroy;

public class TcpServer extends SocketServer<ServerBootstrap, ServerChannel> {

    /**
     * The boss group accepts connections and the worker group serves them; both are set by
     * initBootstrap and stay null until it runs.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        if (ApplicationService.getOSType() == OSType.LINUX) {
            bossGroup = new EpollEventLoopGroup();
            workerGroup = new EpollEventLoopGroup();
            channelClass = EpollServerSocketChannel.class;
        } else {
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            channelClass = NioServerSocketChannel.class;
        }

        return new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(channelClass)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Looks up the config item that owns this channel; when none is found,
                        // idle is 60 seconds and debug logging is off.
                        Integer idle = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getIdleSeconds()).orElse(60);
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getDebugLogging()).orElse(false);
                        // LoggingHandler goes first so it logs bytes as they arrive; it is added
                        // when DEBUG is on for this logger or the item asks for it.
                        if (LOGGER.isDebugEnabled() || Boolean.TRUE.equals(debug)) {
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }
                        // All-idle timeout in seconds: a configured 45 stays 45, while null, 0 or
                        // -5 fall back to 60.
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, (idle != null && idle > 0) ? idle : 60));
                        ch.pipeline().addLast(new ByteBufChannelHandler());
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.SO_REUSEADDR, true);
    }

    @Override
    @PreDestroy
    public void destroy() {
        closeAllChannels();
        workerGroup.shutdownGracefully();
        bossGroup.shutdownGracefully();
    }
}
