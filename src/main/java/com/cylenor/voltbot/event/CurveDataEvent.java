/*
 * Parses the b1 curve reply into its three header values and an int array.
 */
package com.cylenor.voltbot.event;

import com.cylenor.voltbot.util.CommandEncoder;

/**
 * Reply to b1. The payload repeats the request's channel, type and timeType and a zero byte;
 * then data[0] is the sample count and the samples follow, in hundredths.
 */
public class CurveDataEvent implements PacketCallback {
    public int channel;
    public int type;
    public int timeType;
    public int[] data = new int[0];

    @Override
    public void setData(byte[] payload) {
        // toUnsigned keeps header bytes above 127 positive.
        channel = CommandEncoder.toUnsigned(payload[0]);
        type = CommandEncoder.toUnsigned(payload[1]);
        timeType = CommandEncoder.toUnsigned(payload[2]);
        // The four header bytes are skipped and leftover bytes short of a full int are dropped.
        // For example, a 244-byte payload gives (244-4)/4 = 60 ints, the count included.
        data = new int[(payload.length - 4) / 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = CommandEncoder.readInt(payload, 4 + i * 4);
        }
    }
}
