/*
 * Fills each channel's current and voltage from the b0 reply.
 */
package com.cylenor.voltbot.event;

import com.cylenor.voltbot.util.CommandEncoder;

/**
 * Reply to b0, per channel: the current in 1/100 A and the voltage in 1/100 V.
 */
public class PowerReadingEvent implements PacketCallback {
    public int[] currents = new int[4];
    public int[] voltages = new int[4];

    @Override
    public void setData(byte[] data) {
        // Currents take bytes 0-15 and voltages 16-31, one little-endian int each. For example, f4
        // 01 00 00 at offset 20 gives voltages[1] = 500, which is 5.00 V.
        for (int i = 0; i < 4; i++) {
            currents[i] = CommandEncoder.readInt(data, i * 4);
            voltages[i] = CommandEncoder.readInt(data, 16 + i * 4);
        }
    }
}
