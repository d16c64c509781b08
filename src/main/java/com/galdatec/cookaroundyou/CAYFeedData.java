/*
 * Holds one feed entry parsed from a server JSON object, which is either a vendor record or a
 * user's food item. The constructor first gives every field a default, then fills fields from the
 * JSON. Image names become URLs through CAYUtil, and the signed-in user's id from CAYUtil helps
 * decide isUserLiked. CAYFeedAdapter reads these public fields to filter and bind rows.
 */
package com.galdatec.cookaroundyou;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CAYFeedData {

    public String feedID;
    public String parentID;
    public String userID;
    public String item_img;

    public String userImageUrl;
    public String apartment_id;
    public String apartment_location;
    public String user_apartment;
    public String userName;
    public String userAddress;
    public String itemImageUrl;
    public String itemName;
    public String itemDescription;
    public String itemType;
    public String itemSize;
    public String created;
    public int itemPrice;
    public int itemCount;
    public int likeCount;
    public long itemClosingTime;
    public long itemPickupTime;
    public boolean isVeg;
    public boolean isPickup;
    public boolean byov;
    public boolean gPayAccepted;
    public boolean isUserLiked;
    public boolean forSale;
    public boolean orderReady;

    public String user_image;
    public List<LikelistModel> likelist;
    public ArrayList<ReviewModel> reviewList;

    public long updatedTime;    //Time at which this data was last updated at server
    public boolean isVendor;



    public Double starRating;
    // Comments, first element is user name and second is comment for that user
    public ArrayList<Pair<String, String>> itemComments;

    /**
     * The branch depends on whether the object carries a vendorFlag key.
     */
    public CAYFeedData(JSONObject data) {

        // Any field whose key is absent, or not reached before a parse error, keeps these
        // defaults. isVeg, isPickup and forSale default to true.
        feedID = "";
        parentID = "";
        userID = "";
        item_img = "";
        userImageUrl = "";
        apartment_id = "";
        apartment_location="";
        user_apartment="";
        userName = "";
        userAddress = "";
        itemImageUrl = "";
        itemName = "";
        itemDescription = "";
        itemType = "";
        itemSize = "";
        created = "";
        itemPrice = 0;
        itemCount = 0;
        likeCount = 0;
        itemClosingTime = 0;
        itemPickupTime = 0;
        isVeg = true;
        isPickup = true;
        byov = false;
        gPayAccepted = false;
        isUserLiked = false;
        forSale = true;
        orderReady = false;
        user_image = "";
        isVendor = false;
        updatedTime = 0;
        starRating = 0.0;


        itemComments = new ArrayList<Pair<String, String>>();
        likelist = new ArrayList<LikelistModel>();
        reviewList = new ArrayList<ReviewModel>();

        // A JSONException from a missing or mistyped required key stops parsing at that key.
        // Fields already read keep their values, later ones keep their defaults, and the object is
        // still built.
        try {
            // Only the key's presence counts; its value is never read.
            if(data.has("vendorFlag")) {
                Log.e("printdataaa", data.toString());
                isVendor = true;
                // Vendor ids are read as ints and turned into strings, e.g. 42 becomes "42", so
                // the adapter's parseInt always succeeds for vendors.
                feedID = String.valueOf(data.getInt("id"));
                itemName = data.getString("name");

                itemDescription = data.getString("description");

                item_img = data.getString("image");

                itemImageUrl = CAYUtil.GetInstance().GetImageForFeed(item_img);
                // Vendor update times come straight from vendor_time, while items derive theirs
                // from created_at through DateToTime.
                updatedTime = data.getLong("vendor_time");
            }
            else {
                isVendor = false;
                feedID = data.getString("id");
                parentID = data.getString("parent_id");

                item_img = data.getString("item_image");

                // Keys guarded by has are optional; keys read without a guard are required and
                // throw if absent.
                if(data.has("user_image"))
                user_image = data.getString("user_image");

                if (data.has("apartment_id"))
                    apartment_id = data.getString("apartment_id");

                if (data.has("apartment_location"))
                    apartment_location = data.getString("apartment_location");

                if (data.has("user_apartment"))
                    user_apartment = data.getString("user_apartment");

                itemImageUrl = CAYUtil.GetInstance().GetImageForFeed(item_img);
                itemName = data.getString("item_name");

                itemDescription = data.getString("item_description");
                if(data.has("user_id"))
                    userID = data.getString("user_id");
                // Built even when user_image was absent, from the default value.
                userImageUrl = CAYUtil.GetInstance().GetImageForUser(user_image);
                if(data.has("user_name"))
                    userName = data.getString("user_name");
                if(data.has("user_address"))
                    userAddress = data.getString("user_address");
                itemType = data.getString("item_type");

                itemPrice = data.getInt("item_price");

                itemCount = data.getInt("item_count");

                itemSize = data.getString("item_size");

                created = data.getString("created_at");
                updatedTime = CAYUtil.GetInstance().DateToTime(created);
                if(data.has("like_count"))
                likeCount = data.getInt("like_count");

                itemClosingTime = data.getLong("closing_time");
                itemPickupTime = data.getLong("pickup_time");

                // Each flag is true only for 1; any other int, e.g. 2, gives false.
                isVeg = (data.getInt("is_veg") == 1);
                if(data.has("is_liked")) {
                    isUserLiked = (data.getInt("is_liked") == 1);
                }
                byov = (data.getInt("byov") == 1);
                gPayAccepted = (data.getInt("gpay_accepted") == 1);
                forSale = (data.getInt("is_sale") == 1);
                isPickup = (data.getInt("is_pickup") == 1);
                orderReady = (data.getInt("order_ready") == 1);
                if(data.has("star_rating"))
                    starRating = data.getDouble("star_rating");

                if(data.has("comments")) {
                    JSONArray commentArray = data.getJSONArray("comments");
                    for (int idx = 0; idx < commentArray.length(); idx++) {
                        JSONObject commentData = commentArray.getJSONObject(idx);
                        Pair<String, String> comment = new Pair<String, String>(commentData.getString("user_name"), commentData.getString("comment"));
                        itemComments.add(comment);
                    }
                }

                // isUserLiked becomes true if any liked user matches the signed-in user. It is
                // never set back to false here, so a true from is_liked stays.
                if(data.has("liked_users")) {
                    JSONArray likeArray = data.getJSONArray("liked_users");
                    for (int idx = 0; idx < likeArray.length(); idx++) {
                        JSONObject likeData = likeArray.getJSONObject(idx);
                        // Parsed once per entry. A non-numeric signed-in id throws
                        // NumberFormatException, which the JSONException handler does not catch.
                        int userId = Integer.parseInt(CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        if(likeData.getInt("user_id") == userId)
                            isUserLiked = true;

                        LikelistModel likelistModels = new LikelistModel(likeData.getString("feed_id"), likeData.getString("user_id"), likeData.getString("user_name"), likeData.getString("user_image"));
                        likelist.add(likelistModels);
                    }
                }
                if (data.has("reviews")) {
                    JSONArray reviewArray = data.getJSONArray("reviews");
                    for (int idx = 0; idx < reviewArray.length(); idx++) {
                        JSONObject reviewData = reviewArray.getJSONObject(idx);


                        // Each review object is parsed by ReviewModel itself.
                        ReviewModel reviewModel = new ReviewModel(reviewData);
                        reviewList.add(reviewModel);
                    }
                }

            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same value as the public isVendor field; the adapter's vendor checks go through
     * this accessor.
     */
    public boolean isVendor() {
        return isVendor;
    }

    public void setVendor(boolean vendor) {
        isVendor = vendor;
    }

}
