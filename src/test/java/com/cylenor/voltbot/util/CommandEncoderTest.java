/*
 * Pins down CommandEncoder's wire format and address checks with fixed bytes. A frame starts with
 * 0xaa and the command code, followed by a two-byte little-endian payload length, the payload and
 * two trailing bytes. verifyChecksum must fail once a payload byte changes. Integers are read and
 * written least significant byte first, and addresses must be four dot-separated numbers from 0 to
 * 255.
 */
package com.cylenor.voltbot.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The frames, integers and addresses CommandEncoder builds and checks. */
public class CommandEncoderTest {
    /**
     * Casts each int to byte, so tests can write bytes as unsigned hex such as 0xaa, which is
     * stored as -86.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void framesCarryLengthAndChecksumAndChecksumsRejectChanges() {
        // The first hex byte, 0x52, is the code; the remaining 31 2e ff are the payload, so the
        // length is 3.
        byte[] frame = CommandEncoder.buildPacket(CommandEncoder.hexToBytes("52312eff"));
        assertArrayEquals(bytes(0xaa, 0x52, 3, 0, 0x31, 0x2e, 0xff, 0x5e, 0x0e), frame);
        assertTrue(CommandEncoder.verifyChecksum(frame, 4, 7));
        // Index 5 holds the payload byte 0x2e, inside the range passed as 4 and 7, so changing it
        // to 0x2f must fail the check.
        frame[5] = 0x2f;
        assertFalse(CommandEncoder.verifyChecksum(frame, 4, 7));

        byte[] large = CommandEncoder.buildCommand(0xa2, new byte[300]);
        // 1 start byte, 1 code byte, 2 length bytes, 300 payload bytes and 2 trailing bytes give
        // 306.
        assertEquals(306, large.length);
        // 300 is 0x012c, written as 0x2c and then 0x01.
        assertArrayEquals(bytes(0xaa, 0xa2, 0x2c, 1), Arrays.copyOf(large, 4));
        assertEquals(0x0e, large[305]);
    }

    @Test
    public void integersAreLittleEndian() {
        // Reads four bytes from offset 1: c0 80 00 00 gives 0x80c0.
        assertEquals(0x80c0, CommandEncoder.readInt(bytes(9, 0xc0, 0x80, 0, 0), 1));
        // fe ff ff ff is 0xfffffffe, which is -2 as a signed int.
        assertEquals(-2, CommandEncoder.readInt(bytes(0xfe, 0xff, 0xff, 0xff), 0));
        // 150 is 0x00000096; reversing its bytes gives 0x96000000.
        assertEquals("96000000", String.format("%08x", CommandEncoder.swapEndian(150)));
        assertArrayEquals(bytes(1, 2, 3, 4), CommandEncoder.encodeInt(0x04030201));
    }

    @Test
    public void addressesAreFourNumbersUpTo255AndLanIpsEndIn1() {
        assertEquals("192.168.4.1", CommandEncoder.ipToString(bytes(192, 168, 4, 1)));
        assertTrue(CommandEncoder.isValidIpAddress("0.0.255.7"));
        // Rejected: a part over 255, three or five parts, an empty part, a trailing dot, letters,
        // a sign, four digits, and the empty string.
        for (String bad : new String[]{"10.0.256.7", "10.0.7", "10.0.0.7.1", "10.0..7", "10.0.0.7.", "a.b.c.d", "-1.0.0.7", "1000.0.0.7", ""}) {
            assertFalse(bad, CommandEncoder.isValidIpAddress(bad));
        }
        // A LAN address must be a valid address that also ends in .1.
        assertTrue(CommandEncoder.isValidLanIp("192.168.5.1"));
        assertFalse(CommandEncoder.isValidLanIp("192.168.5.2"));
        assertFalse(CommandEncoder.isValidLanIp("192.168.256.1"));
    }
}
