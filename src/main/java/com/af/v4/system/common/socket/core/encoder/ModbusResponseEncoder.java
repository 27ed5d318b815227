package com.af.v4.system.common.socket.core.encoder;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a ClientEvent as a Modbus TCP read request and registers it under its transaction id,
 * where ModbusTCPChannelHandler finds it when the device answers.
 */
public class ModbusResponseEncoder extends MessageToByteEncoder<ClientEvent> {

    private static final AtomicInteger TRANSACTION_ID = new AtomicInteger();

    @Override
    protected void encode(ChannelHandlerContext ctx, ClientEvent event, ByteBuf out) {
        int transactionId = TRANSACTION_ID.incrementAndGet() & 0xFFFF;
        ModBusClient.modBusEventMap.put(transactionId, event);
        out.writeShort(transactionId)
                .writeShort(0) // 协议id
                .writeShort(6) // 后续长度：单元id、功能码、起始地址、数量
                .writeByte(event.getUnitId())
                .writeByte(event.getFunctionCode())
                .writeShort(event.getAddress())
                .writeShort(event.getQuantity());
    }
}
