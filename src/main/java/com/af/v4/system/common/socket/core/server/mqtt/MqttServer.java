/*
 * MQTT server over TCP whose accepted connections each get a pipeline with Netty's MQTT codec and
 * a handler built from the config item given at construction. initBootstrap picks the transport
 * and creates the boss and worker event loop groups. destroy later shuts those groups down after
 * closing every bound channel. If building the bootstrap throws, the groups are shut down at once
 * and null is returned.
 */
package com.af.v4.system.common.socket.core.server.mqtt;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.MqttServerChannelHandler;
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
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import jakarta.annotation.PreDestroy;

public class MqttServer extends SocketServer<ServerBootstrap, ServerChannel> {

    /**
     * Largest incoming MQTT message, in bytes, that the decoder is told to accept (256 KiB).
     */
    private static final int MAX_INCOMING_MESSAGE_SIZE = 262144;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Handed to the MqttServerChannelHandler of every connection.
     */
    private final SocketConfigItem configItem;

    public MqttServer(SocketConfigItem configItem) {
        this.configItem = configItem;
    }

    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        // Epoll on Linux and NIO otherwise, keeping the groups and the channel class on the same
        // transport.
        if (ApplicationService.getOSType() == OSType.LINUX) {
            bossGroup = new EpollEventLoopGroup();
            workerGroup = new EpollEventLoopGroup();
            channelClass = EpollServerSocketChannel.class;
        } else {
            bossGroup = new NioEventLoopGroup();
            workerGroup = new NioEventLoopGroup();
            channelClass = NioServerSocketChannel.class;
        }

        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(channelClass)
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Per-channel settings; with no matching config item, idle defaults to
                            // 60 seconds and debug logging to off.
                            Integer idle = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getIdleSeconds()).orElse(60);
                            Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(ci -> ci.getDebugLogging()).orElse(false);

                            if (LOGGER.isDebugEnabled() || Boolean.TRUE.equals(debug)) {
                                ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                            }

                            // Inbound frames pass the idle check, then the decoder, then the
                            // handler; the handler's writes go out through the encoder.
                            // MqttEncoder.INSTANCE is one shared instance, while each channel gets
                            // its own decoder. Idle values that are null, zero or negative become
                            // 60.
                            ch.pipeline().addLast(new IdleStateHandler(0, 0, (idle != null && idle > 0) ? idle : 60))
                                    .addLast("encoder", MqttEncoder.INSTANCE)
                                    .addLast("decoder", new MqttDecoder(MAX_INCOMING_MESSAGE_SIZE))
                                    .addLast(new MqttServerChannelHandler(configItem));
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, false)
                    .childOption(ChannelOption.SO_REUSEADDR, true);

            return bootstrap;
        } catch (Exception e) {
            LOGGER.error("MqttServer initBootstrap error", e);
            // Releases the event loops just created, since the caller gets no bootstrap.
            destroy();
            return null;
        }
    }

    @Override
    @PreDestroy
    public void destroy() {
        closeAllChannels();
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
