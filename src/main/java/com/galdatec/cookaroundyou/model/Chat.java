package com.galdatec.cookaroundyou.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message of an order, as read from the server's "chats" array.
 */
public class Chat {

    @SerializedName("chat")
    private String chat;

    @SerializedName("from")
    private String from;

    @SerializedName("created_at")
    private String createdAt;

    public String getChat() {
        return chat;
    }

    public String getFrom() {
        return from;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
