/*
 * Has no fields; only its type tells subscribers anything.
 */
package com.cylenor.voltbot.event;

public class NotifyEvent {
}
