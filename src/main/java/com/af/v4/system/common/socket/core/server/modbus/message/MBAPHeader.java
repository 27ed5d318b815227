/*
 * Decoded Modbus TCP header. Only the transaction id can be read back, and that id is the key
 * under which the encoder stored the pending request event.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * Modbus TCP头：事务id、协议id、长度、单元id
 */
public class MBAPHeader {

    private final int transactionId;

    private final int protocolId;

    private final int length;

    private final short unitId;

    public MBAPHeader(int transactionId, int protocolId, int length, short unitId) {
        this.transactionId = transactionId;
        this.protocolId = protocolId;
        this.length = length;
        this.unitId = unitId;
    }

    public int getTransactionId() {
        return transactionId;
    }
}
