/*
 * Base Netty inbound handler for the socket servers: it binds each incoming message to its
 * channel's id, makes sure channel data exists, and hands the message to a subclass's read.
 * channelActive registers a ChannelData built from the config found by the local port, and
 * channelRead0 recreates it if it is missing. Subclasses call runBusiness to decode the payload as
 * text or hex, pass it with the sender address to the configured logic through the service proxy,
 * and record a log entry with the elapsed time. Idle events and exceptions close the channel;
 * exceptions first send an encoded error text to the client.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.MsgTypeEnum;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {

    private final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    protected abstract void read(ChannelHandlerContext ctx, T msg);

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.debug("channelId:{}, 收到消息", channelId);
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId)
                .run(() -> {
                    // Data is normally registered in channelActive; this recreates it when nothing
                    // is found for the bound id, so read runs with channel data present.
                    if (null == ClientManager.getChannelData()) {
                        initChannelData(ctx); // 初始化通道
                    }
                    read(ctx, msg);
                });
    }

    /**
     * 新的Socket连接
     *
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        String channelId = ctx.channel().id().asLongText();
        /*-获取远程地址端口-*/
        String remoteAddress;
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        // The remote address may be null, in which case "-" is logged in its place.
        if (socketAddress == null) {
            remoteAddress = "-";
        } else {
            remoteAddress = socketAddress.toString();
        }

        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, remoteAddress);
        // Registered before the event is passed on, so reads that follow find the channel data.
        initChannelData(ctx);
        super.channelActive(ctx);
    }

    /**
     * Socket连接关闭
     *
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        try {
            // A failure while closing is only logged, so super.channelInactive still runs and the
            // event reaches the next handler.
            ctx.close();
        } catch (Exception e) {
            LOGGER.error("关闭通道时发生异常", e);
        }
        super.channelInactive(ctx);
    }

    /**
     * 超时主动关闭连接
     *
     * @param ctx
     * @param evt
     * @throws Exception
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // 触发了IdleStateEvent事件（空闲）
        if (evt instanceof IdleStateEvent idleStateEvent) {
            // Only idle events close the connection, and the idle state is logged; any other user
            // event is passed on down the pipeline.
            IdleState state = idleStateEvent.state();
            LOGGER.warn("channelId:{}, 触发空闲事件:{}, 主动关闭连接", ctx.channel().id().asLongText(), state);
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 异常捕获
     *
     * @param ctx
     * @param cause
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.error("channelId:{} 发生异常", channelId, cause);
        try {
            // If cause.getMessage() is null, the concatenation produces the text ERROR:null.
            String errorMsg = "ERROR:" + cause.getMessage();
            // 向Client发送提示消息，关闭Client连接。HEX百分百可以展示，base64可能是乱码
            ScopedValue.where(ClientManager.getChannelScopedValue(), channelId)
                    .run(() -> {
                        // The error text follows the channel's configured encode type; HEX_BASE64
                        // base64-encodes the UTF-8 bytes, turning each 3 bytes into 4 characters,
                        // and then hex-encodes that text. Unknown types send the text unchanged.
                        // getConfig and send are called inside the run so they see the bound
                        // channel id.
                        String value = switch (ClientManager.getConfig().getEncodeType()) {
                            case HEX -> ConvertTools.byteToHexStr(errorMsg.getBytes(StandardCharsets.UTF_8));
                            case BASE64 -> ConvertTools.base64Encode(errorMsg.getBytes(StandardCharsets.UTF_8));
                            case HEX_BASE64 -> {
                                String base64 = ConvertTools.base64Encode(errorMsg.getBytes(StandardCharsets.UTF_8));
                                yield ConvertTools.byteToHexStr(base64.getBytes(StandardCharsets.UTF_8));
                            }
                            default -> errorMsg;
                        };
                        ClientManager.send(value);
                    });
        } catch (Exception e) {
            // A failure to build or send the notice is only logged; the finally block closes the
            // channel either way.
            LOGGER.warn("异常通知发送失败, channelId:{}", channelId, e);
        } finally {
            try {
                ctx.close();
            } catch (Exception e) {
                LOGGER.error("异常处理阶段关闭通道失败", e);
            }
        }
    }

    /**
     * 初始化通道
     *
     * @param ctx
     */
    private void initChannelData(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // The local port, not the remote one, selects the config: a channel accepted on port 8080
        // looks up the item keyed by "8080". The cast expects an InetSocketAddress as the local
        // address.
        String port = String.valueOf(((InetSocketAddress) channel.localAddress()).getPort());
        SocketConfigItem configItem = SocketServerManager.getSocketConfigItemByPort(port);
        // Each channel gets a fresh empty JSONObject alongside its config and channel, keyed by
        // the channel's long id text.
        ClientManager.add(channel.id().asLongText(), new ChannelData(configItem, channel, new JSONObject()));
    }

    /**
     * 运行Logic业务
     *
     * @param content       内容
     * @param remoteAddress 请求来源
     * @return
     */
    protected Object runBusiness(ByteBuf content, String remoteAddress) {
        long beginTime = System.currentTimeMillis();
        // Reads the config for the channel id bound in channelRead0, so this must be called from
        // within read.
        SocketConfigItem configItem = ClientManager.getConfig();
        // getBytes leaves the reader index alone, so an MQTT payload forwarded to subscribers
        // (now or, at QoS 2, on PUBREL) still holds its content.
        byte[] data = new byte[content.readableBytes()];
        content.getBytes(content.readerIndex(), data); // 读取内容

        /*-数据解码-*/
        String realData;
        try {
            // HEX turns the raw bytes into a hex string, and every other decode type converts the
            // bytes to a string. A failure here returns null without calling logic or writing a
            // log record.
            realData = switch (configItem.getDecodeType()) {
                case HEX -> ConvertTools.byteToHexStr(data);
                default -> ConvertTools.bytesToStr(data);
            };
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            return null;
        }

        /*-调用Logic-servlet-请求参数-*/
        JSONObject params = new JSONObject();
        // For MQTT, the address is itself a JSON text holding the topic and remoteAddress.
        params.put("value", realData);
        params.put("address", remoteAddress);
        try {
            ILogicServiceProxy logicServiceProxy = SpringUtils.getBean(ILogicServiceProxy.class);
            Object result = logicServiceProxy.run(configItem.getLogicName(), params);
            long endTime = System.currentTimeMillis();
            // On success the log gets a null throwable and the milliseconds elapsed since
            // beginTime.
            handleLog(configItem.getLogicName(), params, null, endTime - beginTime);
            return result;
        } catch (Exception e) {
            // A LogicException logs its own stack text, while other exceptions are logged with a
            // full trace. Both are recorded in the log and rethrown; when thrown from read, Netty
            // passes the exception to exceptionCaught, which notifies the client and closes the
            // channel.
            if (e instanceof LogicException exception) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", remoteAddress, exception.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", remoteAddress, e);
            }
            long endTime = System.currentTimeMillis();
            handleLog(configItem.getLogicName(), params, e, endTime - beginTime);
            throw e;
        }
    }

    protected void handleLog(String logicName, Object operParams, Throwable e, long costTime) {
        // Each record names runBusiness as the method and the concrete handler's class name as the
        // source, with operParams rendered through toString.
        LogResolveService logResolveService = SpringUtils.getBean(LogResolveService.class);
        logResolveService.resolveLog(
                this.getClass().getName(),
                "runBusiness",
                BusinessType.LOGIC.name(),
                "Socket调用Logic：" + logicName,
                OperatorType.SYSTEM.name(),
                operParams.toString(),
                costTime,
                e
        );
    }

}
