/*
 * Properties of one configured server, bound by Spring from one element of socket.items. The
 * manager reads type and ports to choose and start a server, ClientManager.send reads encodeType
 * to turn text results back into bytes, and the MQTT server receives the whole item. Encode and
 * decode types default to STRING when they are not configured. idleSeconds and debugLogging are
 * wrapper types, so they stay null when absent.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.MsgTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.List;

/**
 * One configured server: its type, ports, the logic it calls and how its messages are coded.
 */
public class SocketConfigItem {

    private SocketTypeEnum type;

    private String name;

    /**
     * Each port becomes a key in the manager's port-to-item map, so a port listed by two items
     * resolves to the later one.
     */
    private List<Integer> ports;

    /**
     * Name passed to the logic proxy on every call for this item, as the tests' recorded logic
     * names show.
     */
    private String logicName;

    /**
     * Chooses how ClientManager.send turns a result string into bytes before writing.
     */
    private MsgTypeEnum encodeType = MsgTypeEnum.STRING;

    private MsgTypeEnum decodeType = MsgTypeEnum.STRING;

    private Integer idleSeconds;

    private Boolean debugLogging;

    /**
     * MQTT登录用户名和密码
     */
    private String username;

    private String password;

    public SocketTypeEnum getType() {
        return type;
    }

    public void setType(SocketTypeEnum type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public void setPorts(List<Integer> ports) {
        this.ports = ports;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public MsgTypeEnum getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(MsgTypeEnum encodeType) {
        this.encodeType = encodeType;
    }

    public MsgTypeEnum getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(MsgTypeEnum decodeType) {
        this.decodeType = decodeType;
    }

    public Integer getIdleSeconds() {
        return idleSeconds;
    }

    public void setIdleSeconds(Integer idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    public Boolean getDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(Boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
