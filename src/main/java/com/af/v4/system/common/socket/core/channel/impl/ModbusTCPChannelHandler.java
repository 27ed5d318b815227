/*
 * Handles Modbus TCP responses. It checks the frame length, decodes the MBAP header and function
 * code, copies the remaining bytes into a PduPayload, and matches the header's transaction id
 * against the events held by ModBusClient. The matched event decides how the data is rendered and
 * which logic receives it, under the event's alias.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.PduPayload;
import com.af.v4.system.common.socket.core.server.modbus.util.MBAPHeaderDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusTCPChannelHandler extends AbstractChannelHandler<ByteBuf> {

    private final Logger LOGGER = LoggerFactory.getLogger(ModbusTCPChannelHandler.class);


    /**
     * Minimum frame length accepted. The data length is the readable total minus this value, so a
     * 13-byte frame yields 5 data bytes and an 8-byte frame yields none.
     */
    public static final int HEADER_LENGTH = 6 + 2;


    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        int totalLen = msg.readableBytes();
        if (totalLen < HEADER_LENGTH) {
            LOGGER.info("not modbus TCP protocol:");
            return;
        }
        MBAPHeader mbapHeader = MBAPHeaderDecoder.decode(msg);
        PduPayload pduPayload = new PduPayload();

        short functionCode = msg.readUnsignedByte();
        pduPayload.setFunctionCode(functionCode);
        int dataLength = 0;
        if (totalLen > HEADER_LENGTH) {
            dataLength = totalLen - HEADER_LENGTH;
        }
        pduPayload.setDataLength((short) dataLength);
        // totalLen was measured before any reads, so this array size assumes the header and
        // function code together consumed exactly HEADER_LENGTH bytes.
        byte[] data = new byte[dataLength];
        msg.readBytes(data);
        try {
            // setData can reject the bytes with IllegalArgumentException; the frame is then logged
            // and dropped without calling logic.
            pduPayload.setData(data);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return;
        }

        // Responses are paired with requests only by transaction id; a response whose id has no
        // stored event is logged and ignored.
        ClientEvent event = ModBusClient.modBusEventMap.get(mbapHeader.getTransactionId());
        if (event == null) {
            LOGGER.error("no request waits for transaction id {}", mbapHeader.getTransactionId());
            return;
        }
        // FLOAT and BYTE_TO_SCALED_INT turn the real data bytes into a number's text. Other types
        // fall back to the array's bracketed listing, for example [1, 2].
        String value = switch (event.getDecodeType()) {
            case FLOAT -> Float.toString(ConvertTools.bytesToFloat(pduPayload.getRealData()));
            case BYTE_TO_SCALED_INT -> Integer.toString(ConvertTools.bytesToInt(pduPayload.getRealData(), 0));
            default -> Arrays.toString(pduPayload.getRealData());
        };
        JSONObject logicParam = new JSONObject();
        logicParam.put("event", event);
        // Logic receives the whole event, plus the rendered value under the event's alias key.
        logicParam.put(event.getAlias(), value);
        ILogicServiceProxy logicServiceProxy = SpringUtils.getBean(ILogicServiceProxy.class);
        logicServiceProxy.run(event.getLogicName(), logicParam);
    }

}
