/*
 * Carries one string message, set only through the constructor and read back with getMessage, as
 * an event payload.
 */
package com.jalbedor.lib.bean;

/**
 * EventBus 消息，如 "hide_ad"。
 */
public class EventMessage {
    private String message;

    public EventMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
