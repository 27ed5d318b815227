package com.af.v4.system.common.socket.enums;

/**
 * How a message's bytes are turned into text and back.
 */
public enum MsgTypeEnum {
    STRING,
    HEX,
    BASE64,
    HEX_BASE64,
    FLOAT,
    BYTE_TO_SCALED_INT
}
