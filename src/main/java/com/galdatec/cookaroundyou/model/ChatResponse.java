/*
 * Gson maps the server's chat reply onto this class by the serialized names; chats stays null when
 * the reply has no "chats" field.
 */
package com.galdatec.cookaroundyou.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatResponse {

    @SerializedName("call")
    private String call;

    @SerializedName("chats")
    private List<Chat> chats = null;

    @SerializedName("response")
    private String response;

    public String getCall() {
        return call;
    }

    public String getResponse() {
        return response;
    }

    public List<Chat> getChats() { return chats; }

    public void setResponse(String response) {
        this.response = response;
    }
}
