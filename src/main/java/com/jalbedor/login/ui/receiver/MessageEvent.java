/*
 * Immutable carrier of one text message; the login page posts one with a fixed success text.
 */
package com.jalbedor.login.ui.receiver;

/**
 * EventBus 消息，例如 "登录成功"。
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
