package com.galdatec.cookaroundyou;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification parsed from a server JSON object.
 */
public class NotificationsModel {

    public long timestamp = 0;
    public String type = "";
    public String username = " ";
    public int userid = 0;
    public String text = "";
    public JSONObject data = new JSONObject();
    public String item_image = "";
    public String img_url = "";
    public int id = 0;

    public NotificationsModel(JSONObject jsonObject) {

        // Keys are read in order inside one try. A missing key stops parsing there, and later
        // fields keep their defaults; data may stay empty, so a tap on the row finds no keys.
        try {
            id = jsonObject.getInt("id");
            timestamp = jsonObject.getLong("timestamp");
            type = jsonObject.getString("type");
            userid = jsonObject.getInt("user_id");
            username = jsonObject.getString("user_name");
            text = jsonObject.getString("text");
            data = jsonObject.getJSONObject("data");

            // The literal string "null" counts as no image.
            if (jsonObject.has("item_image") && !jsonObject.getString("item_image").equals("null")) {
                item_image = jsonObject.getString("item_image");
            }

            // Computed even when item_image is empty.
            img_url = CAYUtil.GetInstance().GetImageForFeed(item_image);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public int getUserid() {
        return userid;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public JSONObject getData() {
        return data;
    }
}
