/*
 * Does nothing, so every queued command has a callback even when its reply is unused.
 */
package com.cylenor.voltbot.event;

/**
 * Queued for commands that nobody waits on; the reply is dropped and nothing is posted.
 */
public class DefaultCallback implements PacketCallback {
    @Override
    public void setData(byte[] data) {
    }
}
