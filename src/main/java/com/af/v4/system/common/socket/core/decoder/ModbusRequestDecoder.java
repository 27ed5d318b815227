package com.af.v4.system.common.socket.core.decoder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Frames the inbound stream into whole Modbus TCP frames by the MBAP length field (bytes 4-5,
 * counting what follows it), so one read may bring part of a frame or several.
 */
public class ModbusRequestDecoder extends LengthFieldBasedFrameDecoder {

    public ModbusRequestDecoder() {
        // Any length the field can hold is framed; ModbusTCPChannelHandler drops what is too long.
        super(6 + 0xFFFF, 4, 2);
    }
}
