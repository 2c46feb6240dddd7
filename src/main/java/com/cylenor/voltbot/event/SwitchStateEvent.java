/*
 * Reads the first sixteen payload bytes as four little-endian ints, one per channel, with Channel
 * 1 at index 0.
 */
package com.cylenor.voltbot.event;

import com.cylenor.voltbot.util.CommandEncoder;

/**
 * Reply to b5: the on/off state of each of the four channels.
 */
public class SwitchStateEvent implements PacketCallback {
    public int[] switchStates = new int[4];

    @Override
    public void setData(byte[] data) {
        for (int i = 0; i < 4; i++) {
            switchStates[i] = CommandEncoder.readInt(data, i * 4);
        }
    }
}
