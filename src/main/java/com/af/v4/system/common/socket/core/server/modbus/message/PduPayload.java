package com.af.v4.system.common.socket.core.server.modbus.message;

import java.util.Arrays;

/**
 * Modbus PDU：功能码和数据
 */
public class PduPayload {

    /**
     * A PDU holds at most 253 bytes, one of them the function code.
     */
    public static final int MAX_DATA_LENGTH = 252;

    private short functionCode;

    private short dataLength;

    private byte[] data;

    public void setFunctionCode(short functionCode) {
        this.functionCode = functionCode;
    }

    public void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    public void setData(byte[] data) {
        if (data.length > MAX_DATA_LENGTH) {
            throw new IllegalArgumentException("Modbus PDU data too long: " + data.length + " bytes, at most " + MAX_DATA_LENGTH);
        }
        this.data = data;
    }

    /**
     * The data after its leading byte count.
     */
    public byte[] getRealData() {
        return data.length == 0 ? data : Arrays.copyOfRange(data, 1, data.length);
    }
}
