/*
 * Fills public fields from one review JSON object; the first missing or mistyped key ends parsing,
 * and later fields keep their defaults.
 */
package com.galdatec.cookaroundyou;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewModel {

    public int Id = 0;
    public int feedId = 0;
    public int userId = 0;
    public int orderId = 0;
    public String userName = "";
    public String review = "";
    public int starRating = 0;
    public boolean isVendorFeed = false;
    public String created = "";

    public ReviewModel(JSONObject reviewObject){
        try {
            Id = reviewObject.getInt("id");
            feedId = reviewObject.getInt("feed_id");
            userId = reviewObject.getInt("user_id");
            orderId = reviewObject.getInt("order_id");
            starRating = reviewObject.getInt("star_rating");
            userName = reviewObject.getString("user_name");
            // A JSON null review becomes "" so the field is never the text "null".
            if(reviewObject.isNull("review")){
                review = "";
            }else{
                review = reviewObject.getString("review");
            }
            // Only an integer 1 counts as a vendor feed; any other number gives false.
            isVendorFeed = reviewObject.getInt("is_vendor_feed") == 1;
            created = reviewObject.getString("created_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
