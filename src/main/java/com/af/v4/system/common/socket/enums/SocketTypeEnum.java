/*
 * Server kinds that the manager switches on to pick a server class; value holds a display label.
 */
package com.af.v4.system.common.socket.enums;

public enum SocketTypeEnum {
    TCP("TCP"),
    MQTT("MQTT"),
    MODBUS("Modbus TCP");

    private final String value;

    SocketTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
