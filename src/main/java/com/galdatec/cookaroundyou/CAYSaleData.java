/*
 * Holds one order, read from a JSON object into public fields that start with defaults. Keys read
 * with plain getString, getInt or getLong are required; optional keys are guarded by has(). Image
 * URLs and the updated time are derived through CAYUtil from fields read earlier. A JSONException
 * stops parsing at that key and is only logged, so earlier fields stay filled while later ones
 * keep their defaults.
 */
package com.galdatec.cookaroundyou;

import org.json.JSONException;
import org.json.JSONObject;

public class CAYSaleData {

    public String orderID = "";
    public String feedID = "";
    public String itemImageUrl = "";
    public String itemName = "";
    public int itemPrice = 0;
    public int itemCount = 0;
    public long itemPickupTime = 0;
    public boolean itemDelivered = false;
    /**
     * Defaults to true, but is overwritten as soon as parsing reaches is_pickup.
     */
    public boolean isPickup = true;
    public boolean byov = false;
    public boolean gPayAccepted = false;
    public String sellerID = "";
    public String sellerName = "";
    public String sellerImage = "";

    public String buyerID = "";
    public String buyerName = "";
    public String buyerImage = "";
    public String sellerAddress = "";
    public String buyerAddress = "";

    public String user_image = "";
    public String item_image = "";
    public int order_status = 0;

    public boolean isVendorFeed = false;

    public String buyer_image = "";

    public String created = "";

    /**
     * Derived from created by CAYUtil.DateToTime; stays 0 if parsing stops before created_at.
     */
    public long updatedTime = 0;
    public boolean isPrompted = false;
    public int starRating = 0;

    public int parentId = 0;

    public CAYSaleData (JSONObject feed)
    {
        try {
            // Fields fill in order up to the first missing or mistyped required key; e.g. an
            // object without item_count keeps itemName, itemPrice and itemImageUrl but leaves the
            // pickup, seller and buyer fields at their defaults.
            orderID = feed.getString("id");
            feedID = feed.getString("feed_id");
            itemName = feed.getString("item_name");
            itemPrice = feed.getInt("item_price");

            if(feed.has("seller_image"))
                user_image = feed.getString("seller_image");

            if(feed.has("item_image"))
                item_image = feed.getString("item_image");
            if(feed.has("order_status"))
                order_status = feed.getInt("order_status");
            // item_image must be read first; when that key is absent, GetImageForFeed receives the
            // empty default.
            itemImageUrl = CAYUtil.GetInstance().GetImageForFeed(item_image);
            itemCount = feed.getInt("item_count");
            itemPickupTime = feed.getLong("pickup_time");
            // Integer flags: only 1 counts as true, and any other number gives false.
            isPickup = (feed.getInt("is_pickup") == 1);

            if(feed.has("is_delivered"))
                itemDelivered = (feed.getInt("is_delivered") == 1);
            if(feed.has("is_vendor_feed"))
                isVendorFeed = (feed.getInt("is_vendor_feed") == 1);

            byov = (feed.getInt("byov") == 1);
            gPayAccepted = (feed.getInt("gpay_accepted") == 1);

            sellerID = feed.getString("seller_id");
            sellerName = feed.getString("seller_name");
            sellerAddress = feed.getString("seller_address");
            // Built from the seller_image value held in user_image.
            sellerImage = CAYUtil.GetInstance().GetImageForUser(user_image);

            buyerID = feed.getString("buyer_id");
            buyerName = feed.getString("buyer_name");
            buyerAddress = feed.getString("buyer_address");
            // Built from buyerID; the buyer_image key is stored separately in buyer_image.
            buyerImage = CAYUtil.GetInstance().GetImageForUser(buyerID);
            if(feed.has("buyer_image"))
                buyer_image = feed.getString("buyer_image");

            created = feed.getString("created_at");
            // created must be read first, since the time is derived from that string.
            updatedTime = CAYUtil.GetInstance().DateToTime(created);
            if(feed.has("is_rating_prompted"))
                isPrompted = (feed.getInt("is_rating_prompted") == 1);
            if(feed.has("star_rating"))
                starRating = feed.getInt("star_rating");

            if(feed.has("parent_id"))
                parentId = feed.getInt("parent_id");
            } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
