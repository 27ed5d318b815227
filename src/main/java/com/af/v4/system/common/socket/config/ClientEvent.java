package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.MsgTypeEnum;

/**
 * One value to read from a Modbus device: written to the device's channel, it goes out as a read
 * request, and the answer is decoded as decodeType says and handed to logicName under alias.
 */
public class ClientEvent {

    private final int unitId;

    private final int functionCode;

    private final int address;

    private final int quantity;

    private final MsgTypeEnum decodeType;

    private final String alias;

    private final String logicName;

    public ClientEvent(int unitId, int functionCode, int address, int quantity, MsgTypeEnum decodeType, String alias, String logicName) {
        this.unitId = unitId;
        this.functionCode = functionCode;
        this.address = address;
        this.quantity = quantity;
        this.decodeType = decodeType;
        this.alias = alias;
        this.logicName = logicName;
    }

    public int getUnitId() {
        return unitId;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public int getAddress() {
        return address;
    }

    public int getQuantity() {
        return quantity;
    }

    public MsgTypeEnum getDecodeType() {
        return decodeType;
    }

    public String getAlias() {
        return alias;
    }

    public String getLogicName() {
        return logicName;
    }
}
