package com.cylenor.voltbot.event;

/**
 * Asks the visible container to go back one screen.
 */
public class PopFragmentEvent {
}
