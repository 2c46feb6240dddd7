/*
 * Carries one action string from the service to subscribers. It is fixed at construction and has
 * no setter.
 */
package com.cylenor.voltbot.event;

/**
 * A connection state change from the service, named by one of the ACTION_ strings.
 */
public class BroadcastMessage {
    private final String action;

    public BroadcastMessage(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
