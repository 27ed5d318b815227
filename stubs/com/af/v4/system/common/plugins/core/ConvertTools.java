// Stand-in for the maker's plugins module: conversions between bytes and their text forms.
package com.af.v4.system.common.plugins.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

public class ConvertTools {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static String byteToHexStr(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    public static byte[] hexStrToByte(String hex) {
        return HEX.parseHex(hex);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64Decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Big-endian float of the first 4 bytes.
     */
    public static float bytesToFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }

    /**
     * Big-endian int of the 4 bytes from offset.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes).getInt(offset);
    }
}
