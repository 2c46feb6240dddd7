/*
 * Decodes the b6 reply payload into four per-channel arrays, filled from four 16-byte blocks.
 */
package com.cylenor.voltbot.event;

import com.cylenor.voltbot.util.CommandEncoder;

/**
 * Reply to b6, per channel: the mode, the quick charge setting, the set voltage in 1/100 V and
 * the set current limit in 1/100 A.
 */
public class ChannelStatusEvent implements PacketCallback {
    public int[] modes = new int[4];
    public int[] quickCharge = new int[4];
    public int[] voltages = new int[4];
    public int[] currents = new int[4];

    @Override
    public void setData(byte[] data) {
        // Modes sit at bytes 0-15, quick charge at 16-31, voltages at 32-47 and currents at 48-63.
        // Channel i is at i*4 within each block, so the payload needs at least 64 bytes.
        for (int i = 0; i < 4; i++) {
            modes[i] = CommandEncoder.readInt(data, i * 4);
            quickCharge[i] = CommandEncoder.readInt(data, 16 + i * 4);
            voltages[i] = CommandEncoder.readInt(data, 32 + i * 4);
            currents[i] = CommandEncoder.readInt(data, 48 + i * 4);
        }
    }
}
