/*
 * Boots the whole application under the test profile, so the manager starts servers on the ports
 * that application-test.yml lists. The tests drive those servers from plain sockets, Paho MQTT
 * clients and a fake Modbus device. A primary bean replaces the logic proxy: it records each call
 * in a shared queue and echoes back the "value" parameter, and it throws for the logic named fail.
 * The queue is cleared before each test, and each test then reads calls in the order its actions
 * caused them.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.mqtt.MqttMsgBack;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.MsgTypeEnum;

import io.netty.channel.Channel;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.test.context.ActiveProfiles;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The program's servers as it starts them, with the items of application-test.yml and a recording
 * logic in place of the Logic engine.
 */
@SpringBootTest
@ActiveProfiles("test")
class SocketServerTest {

    /**
     * One logic invocation: the logic name and the parameters the server built for it.
     */
    record Call(String logicName, JSONObject params) {
    }

    /**
     * Static so the bean's lambda and the tests share it; blocking so a test can wait for calls
     * made on server threads.
     */
    static final BlockingQueue<Call> CALLS = new LinkedBlockingQueue<>();

    @TestConfiguration
    static class RecordingLogic {
        /**
         * Primary so this bean wins over the application's own logic proxy component wherever the
         * proxy is injected by type.
         */
        @Bean
        @Primary
        ILogicServiceProxy recordingLogicServiceProxy() {
            return (logicName, params) -> {
                CALLS.add(new Call(logicName, params));
                // The name fail drives the error path that ends in the ERROR:boom notice.
                if ("fail".equals(logicName)) {
                    throw new LogicException("boom", "fail.logic:1");
                }
                // Echoing value is what makes the TCP replies equal what was sent. opt gives null
                // when value is missing, and a null result sends nothing back.
                return params.opt("value");
            };
        }
    }

    @BeforeEach
    void clearCalls() {
        CALLS.clear();
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A 5 s read timeout turns a missing reply into a failure instead of a hang.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static Call nextCall() throws InterruptedException {
        // Waits up to 5 s because logic runs on server threads after the bytes arrive.
        Call call = CALLS.poll(5, TimeUnit.SECONDS);
        assertNotNull(call, "no logic call");
        return call;
    }

    @Test
    void tcpRoundTripThroughLogic() throws Exception {
        // Port 19000 passes text through as is: hello reaches logic as hello and is echoed
        // unchanged.
        try (Socket socket = connect(19000)) {
            socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            // readNBytes blocks until all five bytes are in. The reply is written only after logic
            // returns, so the call is already queued when it arrives.
            assertEquals("hello", new String(socket.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
            Call call = nextCall();
            assertEquals("tcpLogic", call.logicName());
            assertEquals("hello", call.params().getString("value"));
            // The address parameter is the channel's remote address as text, which is the client's
            // own loopback port here.
            assertEquals("/127.0.0.1:" + socket.getLocalPort(), call.params().getString("address"));
        }
        try (Socket socket = connect(19001)) {
            // Port 19001's item works in hex: the two bytes reach logic as the text 01AB, and the
            // echoed 01AB is turned back into the same two bytes.
            socket.getOutputStream().write(new byte[]{0x01, (byte) 0xAB});
            assertArrayEquals(new byte[]{0x01, (byte) 0xAB}, socket.getInputStream().readNBytes(2));
            assertEquals("01AB", nextCall().params().getString("value"));
        }
    }

    @Test
    void errorNoticeIsSentInTheItemsEncodingThenClosed() throws Exception {
        // HEX item whose logic answers text that is no hex
        try (Socket socket = connect(19002)) {
            // Logic echoes hello, which this HEX item cannot turn back into bytes, so sending the
            // result fails.
            socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only when the server closes the connection, so this also checks
            // the close that follows the notice.
            String notice = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(notice.startsWith("ERROR:"), notice);
        }
        // BASE64 item whose logic throws
        try (Socket socket = connect(19003)) {
            socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
            // The message boom of the thrown LogicException follows the ERROR: prefix, and the
            // connection closes after it.
            assertEquals("ERROR:boom", new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void idleConnectionIsClosed() throws Exception {
        try (Socket socket = connect(19004)) {
            long start = System.nanoTime();
            // Nothing is sent, so read returns -1 only when the server closes the idle channel;
            // the 5 s socket timeout caps the wait.
            assertEquals(-1, socket.getInputStream().read());
            // At least 900 ms must pass, so a close that comes right away fails the test.
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(900));
        }
    }

    private static MqttClient mqttClient(String clientId, String password) throws Exception {
        // The MQTT port; memory persistence keeps client state off the disk.
        MqttClient client = new MqttClient("tcp://127.0.0.1:11883", clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("admin");
        options.setPassword(password.toCharArray());
        // connect throws MqttSecurityException when the broker refuses the login, which
        // mqttWrongPasswordIsRefused relies on.
        client.connect(options);
        return client;
    }

    @Test
    void mqttPublishIsForwardedAndReachesLogic() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient subscriber = mqttClient("subscriber", "public");
        MqttClient publisher = mqttClient("publisher", "public");
        try {
            // Subscribes before publishing; the single-level wildcard + matches both sensor/a and
            // sensor/b.
            subscriber.subscribe("sensor/+", 2, (topic, message) -> received.add(topic + "=" + new String(message.getPayload(), StandardCharsets.UTF_8)));
            // QoS 0 first, then QoS 2, waiting for each delivery before the next publish so the
            // received order is fixed.
            publisher.publish("sensor/a", "at-qos0".getBytes(StandardCharsets.UTF_8), 0, false);
            assertEquals("sensor/a=at-qos0", received.poll(5, TimeUnit.SECONDS));
            publisher.publish("sensor/b", "at-qos2".getBytes(StandardCharsets.UTF_8), 2, false);
            assertEquals("sensor/b=at-qos2", received.poll(5, TimeUnit.SECONDS));

            // Each publish produced one logic call, read in publish order.
            Call call = nextCall();
            assertEquals("mqttLogic", call.logicName());
            assertEquals("at-qos0", call.params().getString("value"));
            // For MQTT the address parameter is a JSON string whose topic field names the publish
            // topic.
            assertEquals("sensor/a", new JSONObject(call.params().getString("address")).getString("topic"));
            assertEquals("at-qos2", nextCall().params().getString("value"));
        } finally {
            publisher.disconnect();
            subscriber.disconnect();
        }
    }

    /**
     * A client written byte by byte, so the flags and packet ids it sends and gets are its own.
     */
    private static Socket rawMqttClient(String clientId) throws Exception {
        Socket socket = connect(11883);
        byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
        // CONNECT: type 0x10, a one-byte remaining length of 27 plus the id length (so ids must
        // stay under 101 bytes), protocol name MQTT, level 4, and flags 0xC2 for user name,
        // password and clean session. Then come keep-alive 60 and the client id, user and
        // password, each with a two-byte length.
        socket.getOutputStream().write(ByteBuffer.allocate(29 + id.length).put((byte) 0x10).put((byte) (27 + id.length))
                .put(new byte[]{0, 4, 'M', 'Q', 'T', 'T', 4, (byte) 0xC2, 0, 60}).putShort((short) id.length).put(id)
                .put(new byte[]{0, 5, 'a', 'd', 'm', 'i', 'n', 0, 6, 'p', 'u', 'b', 'l', 'i', 'c'}).array());
        // accepted with a clean session, so no session is present
        assertArrayEquals(new byte[]{0x20, 2, 0, 0}, socket.getInputStream().readNBytes(4));
        return socket;
    }

    private static byte[] qos2Publish(boolean dup, String payload) {
        // First byte 0x34 is PUBLISH with QoS 2, and 0x3C adds the DUP flag. The remaining length
        // is 2 + 6 + 2 plus the payload, and two more bytes for the fixed header make the 12.
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // topic "qos2/t", packet id 1
        return ByteBuffer.allocate(12 + bytes.length).put((byte) (dup ? 0x3C : 0x34)).put((byte) (10 + bytes.length))
                .putShort((short) 6).put("qos2/t".getBytes(StandardCharsets.UTF_8)).putShort((short) 1).put(bytes).array();
    }

    @Test
    void mqttQos2RetryAndOnePacketIdOnTwoClients() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient subscriber = mqttClient("qos2-subscriber", "public");
        try (Socket first = rawMqttClient("first"); Socket second = rawMqttClient("second")) {
            subscriber.subscribe("qos2/#", 2, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // PUBREC for packet id 1: type 0x50, remaining length 2, then the id.
            byte[] pubrec = {0x50, 2, 0, 1};
            first.getOutputStream().write(qos2Publish(false, "from-first"));
            assertArrayEquals(pubrec, first.getInputStream().readNBytes(4));
            // The same id resent with DUP is acknowledged again; the final empty poll shows that
            // it was not forwarded twice.
            first.getOutputStream().write(qos2Publish(true, "from-first"));
            assertArrayEquals(pubrec, first.getInputStream().readNBytes(4));
            // The second client reuses packet id 1 while the first client's message is still
            // pending. It gets its own PUBREC because pending messages are keyed per channel.
            second.getOutputStream().write(qos2Publish(false, "from-second"));
            assertArrayEquals(pubrec, second.getInputStream().readNBytes(4));
            for (Socket client : new Socket[]{first, second}) {
                // PUBREL is 0x62, type 6 with the required flag bits 0010, for id 1; the server
                // must answer with PUBCOMP 0x70.
                client.getOutputStream().write(new byte[]{0x62, 2, 0, 1});
                assertArrayEquals(new byte[]{0x70, 2, 0, 1}, client.getInputStream().readNBytes(4));
            }
            // Each client's payload reaches the subscriber once: first the first client's, then
            // the second's.
            assertEquals("from-first", received.poll(5, TimeUnit.SECONDS));
            assertEquals("from-second", received.poll(5, TimeUnit.SECONDS));
            // Half a second of silence shows the DUP resend produced no third delivery.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            subscriber.disconnect();
        }
    }

    @Test
    void mqttWrongPasswordIsRefused() {
        // A wrong password makes the broker refuse the connect with the bad user name or password
        // code, which Paho reports as failed authentication.
        MqttSecurityException refused = assertThrows(MqttSecurityException.class, () -> mqttClient("intruder", "wrong"));
        assertEquals(MqttSecurityException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
    }

    @Test
    void mqttTopicWildcards() {
        // Pure topic matching on a fresh instance; no server is involved.
        MqttMsgBack msgBack = new MqttMsgBack();
        // # matches any number of levels, while + matches exactly one.
        assertTrue(msgBack.matches("#", "a/b/c"));
        assertTrue(msgBack.matches("a/+/c", "a/b/c"));
        assertTrue(msgBack.matches("a/#", "a/b/c"));
        assertTrue(msgBack.matches("a/b", "a/b"));
        // + never spans a slash, so a/+ fails on three levels.
        assertFalse(msgBack.matches("a/+", "a/b/c"));
        assertFalse(msgBack.matches("a/+/c", "a/b/d"));
        // Matching is anchored at the first level, so b/# does not match a/b.
        assertFalse(msgBack.matches("b/#", "a/b"));
    }

    /**
     * A fake Modbus device connected to the Modbus port, and the server's channel to it.
     */
    record Device(Socket socket, DataInputStream in, OutputStream out, Channel channel) {

        /**
         * The channel shows up in ClientManager only once the server has accepted and registered
         * it. This polls up to 50 times, 100 ms apart (about 5 s), matching the device socket's
         * local port against each channel's remote port.
         */
        static Device connect() throws Exception {
            Socket socket = SocketServerTest.connect(15020);
            for (int i = 0; i < 50; i++) {
                var data = ClientManager.getChannelDataMap().values().stream()
                        .filter(d -> ((InetSocketAddress) d.channel().remoteAddress()).getPort() == socket.getLocalPort())
                        .findFirst();
                if (data.isPresent()) {
                    return new Device(socket, new DataInputStream(socket.getInputStream()), socket.getOutputStream(), data.get().channel());
                }
                Thread.sleep(100);
            }
            throw new AssertionError("device channel not registered");
        }

        /**
         * Asks for the event's value and returns the request the device got.
         */
        byte[] request(MsgTypeEnum decodeType, String alias) throws Exception {
            // Writing the event on the server's channel runs the Modbus encoder, which stores the
            // event under a new transaction id and sends a read request for unit 1, function 3,
            // address 0 and quantity 2.
            channel.writeAndFlush(new ClientEvent(1, 3, 0, 2, decodeType, alias, "modbusLogic"));
            // A read request is 12 bytes: the 7 header bytes plus the function code, a two-byte
            // address and a two-byte quantity.
            byte[] request = new byte[12];
            in.readFully(request);
            return request;
        }

        static byte[] answer(byte[] request, byte[] data) {
            // The device's reply echoes the request's transaction id, then protocol 0 and length 3
            // plus the data (unit, function, byte count), unit 1, function 3, the byte count and
            // the data. Four data bytes give 13 bytes with length 7.
            return ByteBuffer.allocate(9 + data.length).put(request, 0, 2).putShort((short) 0)
                    .putShort((short) (3 + data.length)).put((byte) 1).put((byte) 3).put((byte) data.length).put(data).array();
        }
    }

    @Test
    void modbusReadRunsTheEventsLogic() throws Exception {
        Device device = Device.connect();
        try (Socket ignored = device.socket()) {
            byte[] request = device.request(MsgTypeEnum.FLOAT, "temperature");
            // The bytes after the transaction id are fixed: protocol 0, length 6, unit 1, function
            // 3, address 0, quantity 2. The id depends on how many requests went before.
            assertArrayEquals(new byte[]{0, 0, 0, 6, 1, 3, 0, 0, 0, 2}, java.util.Arrays.copyOfRange(request, 2, 12));
            // 21.5f as its four big-endian bytes, which reach logic as the text 21.5.
            device.out().write(Device.answer(request, ByteBuffer.allocate(4).putFloat(21.5f).array()));
            Call call = nextCall();
            assertEquals("modbusLogic", call.logicName());
            // The value is passed under the event's alias, not under value.
            assertEquals("21.5", call.params().getString("temperature"));
        }
    }

    @Test
    void modbusFrameRules() throws Exception {
        Device device = Device.connect();
        try (Socket ignored = device.socket()) {
            // Two requests wait at once, each under its own transaction id.
            byte[] first = device.request(MsgTypeEnum.BYTE_TO_SCALED_INT, "count");
            byte[] second = device.request(MsgTypeEnum.STRING, "raw");
            // shorter than 8 bytes: ignored
            device.out().write(new byte[]{first[0], first[1], 0, 0, 0, 1, 1});
            // the first answer over two reads, the second joined to its end
            ByteBuffer joined = ByteBuffer.allocate(26)
                    .put(Device.answer(first, new byte[]{0, 0, 4, (byte) 0xD2})).put(Device.answer(second, new byte[]{1, 2, 3, 4}));
            // The preceding frame's length field is 1, so the frame decoder passes those 7 bytes
            // whole and the handler drops them as shorter than 8. Then only 5 of 26 bytes go out,
            // with a pause, and the decoder must hold them until the rest arrives.
            device.out().write(joined.array(), 0, 5);
            device.out().flush();
            Thread.sleep(200);
            device.out().write(joined.array(), 5, 21);
            // Bytes 00 00 04 D2 read as a big-endian int give 1234, the value the count alias
            // receives.
            assertEquals("1234", nextCall().params().getString("count"));
            // STRING hands the data to logic as text listing its bytes.
            assertEquals("[1, 2, 3, 4]", nextCall().params().getString("raw"));
            // more data than a PDU holds: dropped, the connection stays
            device.out().write(Device.answer(device.request(MsgTypeEnum.FLOAT, "tooLong"), new byte[300]));
            // The 300-byte answer has length field 303, which the frame decoder accepts, but the
            // data exceeds the PDU's 252-byte limit, so it is dropped without a call. This next
            // answer on the same socket still reaches logic.
            device.out().write(Device.answer(device.request(MsgTypeEnum.FLOAT, "after"), ByteBuffer.allocate(4).putFloat(1.5f).array()));
            assertEquals("1.5", nextCall().params().getString("after"));
            // No other call was queued, so the dropped answers produced none.
            assertTrue(CALLS.isEmpty());
        }
    }
}
