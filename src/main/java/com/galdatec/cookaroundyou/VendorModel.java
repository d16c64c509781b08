/*
 * Builds one vendor from a JSON object, turning each entry of its "feeds" array into a
 * CAYFeedData. Feeds are stored newest-first by inserting each at index 0, so JSON order A, B, C
 * ends up as C, B, A. vendor_time ends as the latest creation time among the feeds, or stays 0
 * when there are none.
 */
package com.galdatec.cookaroundyou;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorModel {
    public int id = 0;
    public String name = "";
    public String description = "";
    public String image = "";
    public String imageUrl = "";
    public ArrayList<CAYFeedData> vendorFeeds = new ArrayList<>();

    public long vendor_time = 0;

    public boolean vendorFlag = true;

    public VendorModel(JSONObject jsonObject) {
        // Each get call throws JSONException on a missing or mistyped key; the catch only prints
        // it, so fields parsed after the failure keep their defaults.
        try {
            this.id = jsonObject.getInt("id");

            this.name = jsonObject.getString("name");
            this.description = jsonObject.getString("description");
            this.image = jsonObject.getString("cover");
            this.imageUrl = CAYUtil.GetInstance().GetImageForFeed(image);

            JSONArray feedObjects = jsonObject.getJSONArray("feeds");

            if (feedObjects.length() != 0) {
                // Seeds the maximum from the first feed's raw "created_at"; later feeds compare
                // their parsed model.created against it.
                this.vendor_time = CAYUtil.GetInstance().DateToTime(feedObjects.getJSONObject(0).getString("created_at"));
            }


            for (int i = 0; i < feedObjects.length(); i++) {
                CAYFeedData model = new CAYFeedData(feedObjects.getJSONObject(i));

                if (i > 0) {
                    long time = CAYUtil.GetInstance().DateToTime(model.created);

                    if (time > this.vendor_time) {
                        this.vendor_time = time;
                    }

                }

                this.vendorFeeds.add(0, model);
            }

            Log.e("vendor_hightime", String.valueOf(this.vendor_time));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
