/*
 * Reads the Modbus TCP header from the buffer's reader index and advances the index past it.
 */
package com.af.v4.system.common.socket.core.server.modbus.util;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;

import io.netty.buffer.ByteBuf;

public class MBAPHeaderDecoder {

    /**
     * Reads the 7 bytes of the MBAP header.
     */
    public static MBAPHeader decode(ByteBuf buf) {
        // Reads three unsigned shorts and then the unit byte, in wire order; the caller must
        // ensure 7 readable bytes, or Netty throws.
        return new MBAPHeader(buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readUnsignedByte());
    }
}
