/*
 * Holds low-level helpers for the VoltBot wire format and for checking the address the app
 * connects to. buildPacket and buildCommand frame outgoing commands, while verifyChecksum and
 * readInt check and decode incoming ones. hexToBytes lets commands be written as hex text. Every
 * multibyte value is little-endian, matching encodeInt and readInt, and swapEndian gives the same
 * order when an int is printed in hex.
 */
package com.cylenor.voltbot.util;

/**
 * Builds and checks the frames exchanged with the VoltBot: 0xAA, the command byte, the payload
 * length (two bytes, low first), the payload, a checksum (the low 8 bits of the payload's sum)
 * and 0x0E.
 */
public class CommandEncoder {

    /**
     * Widens a byte to 0-255; for example, (byte) 0xAA gives 170 rather than -86.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * The little-endian 32-bit integer at offset.
     */
    public static int readInt(byte[] b, int offset) {
        // Example: bytes 20 03 00 00 give 0x0320 = 800. The top byte shifted by 24 reaches the
        // sign bit, so values above 0x7FFFFFFF come back negative.
        return toUnsigned(b[offset])
                | (toUnsigned(b[offset + 1]) << 8)
                | (toUnsigned(b[offset + 2]) << 16)
                | (toUnsigned(b[offset + 3]) << 24);
    }

    /**
     * Whether b[end] equals the low 8 bits of the sum of b[start] to b[end - 1].
     */
    public static boolean verifyChecksum(byte[] b, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += toUnsigned(b[i]);
        }
        // b[end] is the checksum's own index, one past the summed bytes. Only the low byte is
        // compared: payload bytes f0 and 20 sum to 0x110, so they need checksum 0x10.
        return toUnsigned(b[end]) == (sum & 0xFF);
    }

    /**
     * The frame for a command whose first byte is the command code and the rest its payload.
     */
    public static byte[] buildPacket(byte[] command) {
        // Drops the code byte from the payload, so a one-byte command gives an empty payload and a
        // six-byte frame.
        byte[] params = new byte[command.length - 1];
        System.arraycopy(command, 1, params, 0, params.length);
        return buildCommand(toUnsigned(command[0]), params);
    }

    /**
     * The frame for a command code and its payload.
     */
    public static byte[] buildCommand(int code, byte[] params) {
        // Adds six framing bytes: start byte, code, two length bytes, checksum and end byte.
        byte[] packet = new byte[params.length + 6];
        int sum = 0;
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) code;
        packet[2] = (byte) (params.length & 0xFF);
        // The two length bytes hold payload lengths up to 65535.
        packet[3] = (byte) ((params.length >> 8) & 0xFF);
        for (int i = 0; i < params.length; i++) {
            packet[4 + i] = params[i];
            sum += toUnsigned(params[i]);
        }
        // The cast keeps the sum's low 8 bits, the value verifyChecksum compares. For example, b6
        // with payload 00 00 00 00 frames as aa b6 04 00 00 00 00 00 00 0e.
        packet[4 + params.length] = (byte) sum;
        packet[5 + params.length] = 0x0E;
        return packet;
    }

    /**
     * The bytes a hex string spells, two digits each: "b600000000" gives b6 00 00 00 00.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The int with its four bytes reversed, so that %08x puts the low byte first.
     */
    public static int swapEndian(int value) {
        // Example: 0x01a4 becomes 0xa4010000, which %08x prints as a4010000.
        return Integer.reverseBytes(value);
    }

    /**
     * The four bytes of value, low first.
     */
    public static byte[] encodeInt(int value) {
        // Inverse of readInt; for example, 420 gives a4 01 00 00.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Prints each byte unsigned and joins them with dots, for any array length; c0 a8 04 01 gives
     * 192.168.4.1.
     */
    public static String ipToString(byte[] address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) builder.append('.');
            builder.append(toUnsigned(address[i]));
        }
        return builder.toString();
    }

    /**
     * Four dot-separated numbers from 0 to 255, such as "192.168.4.1".
     */
    public static boolean isValidIpAddress(String ip) {
        // The -1 limit keeps trailing empty parts. Without it, "1.2.3.4." would lose its empty
        // fifth part and pass as four.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // The three-digit cap keeps parseInt far from overflow. The digit loop refuses signs
            // such as "+1" that parseInt would accept.
            if (part.isEmpty() || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') return false;
            }
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    /**
     * A valid address whose last number is 1, such as "192.168.4.1".
     */
    public static boolean isValidLanIp(String ip) {
        return isValidIpAddress(ip) && Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1)) == 1;
    }
}
