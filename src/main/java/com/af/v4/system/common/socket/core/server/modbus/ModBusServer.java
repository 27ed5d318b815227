/*
 * Modbus TCP server whose accepted connections each get a pipeline that decodes Modbus requests,
 * passes them to the channel handler and encodes its responses. The event loop groups created in
 * initBootstrap are kept in fields so that destroy can shut them down after the bound channels are
 * closed. destroy therefore relies on initBootstrap having run first.
 */
package com.af.v4.system.common.socket.core.server.modbus;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.encoder.ModbusResponseEncoder;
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

public class ModBusServer extends SocketServer<ServerBootstrap, ServerChannel> {
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        // Uses the native epoll transport on Linux and NIO elsewhere; the channel class must match
        // the transport of the groups.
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
                        // Settings come from the config item that owns this channel; without one,
                        // idle is 60 seconds and debug logging is off.
                        Integer idle = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getIdleSeconds()).orElse(60);
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getDebugLogging()).orElse(false);
                        // Placed first so it logs raw bytes before the decoder sees them. It is
                        // enabled either by the DEBUG log level or by the item's flag.
                        if (LOGGER.isDebugEnabled() || Boolean.TRUE.equals(debug)) {
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }
                        // Fires an all-idle event after that many seconds with no read or write.
                        // Null, zero or negative values fall back to 60, so 0 gives 60 and 30
                        // stays 30.
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, (idle != null && idle > 0) ? idle : 60));
                        ch.pipeline().addLast(new ModbusRequestDecoder());
                        ch.pipeline().addLast(new ModbusResponseEncoder());
                        ch.pipeline().addLast(new ModbusTCPChannelHandler());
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
