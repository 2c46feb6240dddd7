/*
 * Keeps the raw reply of any command, for callers that read the bytes themselves instead of
 * through a typed event.
 */
package com.cylenor.voltbot.event;

import com.cylenor.voltbot.util.CommandEncoder;

import java.util.Arrays;

/**
 * A reply packet from its header on. code is the reply's command byte, hasCode tells whether it
 * is the code this event was made for, and data is the payload.
 */
public class PacketEvent implements PacketCallback {
    public int code;
    public boolean hasCode = false;
    public byte[] data = new byte[0];

    public PacketEvent(int code) {
        this.code = code;
    }

    @Override
    public void setData(byte[] packet) {
        // hasCode must be computed before code is overwritten. For example, an event made for 0xb5
        // that gets a b6 reply ends with hasCode false and code 0xb6.
        hasCode = CommandEncoder.toUnsigned(packet[1]) == code;
        code = CommandEncoder.toUnsigned(packet[1]);
        // Skips the four header bytes: 0xAA, the code and the two length bytes.
        data = Arrays.copyOfRange(packet, 4, packet.length);
    }
}
