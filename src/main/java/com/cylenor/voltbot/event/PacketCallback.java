/*
 * Implementations decode the reply bytes into public fields, which subscribers read after the
 * post.
 */
package com.cylenor.voltbot.event;

/**
 * Receives the reply to a queued command. VoltBot_UDP_Service calls setData with the reply and
 * then posts the callback on the EventBus, unless it is a DefaultCallback.
 */
public interface PacketCallback {
    void setData(byte[] data);
}
