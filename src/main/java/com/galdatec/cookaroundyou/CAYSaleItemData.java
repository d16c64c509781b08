/*
 * Groups one feed item with its orders: the same JSON object builds CAYFeedData and supplies the
 * orders array, parsed into CAYSaleData.
 */
package com.galdatec.cookaroundyou;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CAYSaleItemData {

    public CAYFeedData feedData = null;
    public ArrayList<CAYSaleData> saleData;
    public int sellCount = 0;

    public CAYSaleItemData (JSONObject feed)
    {
        saleData = new ArrayList<>();
        feedData = new CAYFeedData(feed);

        try {
            JSONArray salesArray = feed.getJSONArray("orders");
            // e.g. orders with item_count 2 and 3 give sellCount 5; a missing orders key leaves
            // the list empty and sellCount 0.
            for (int j = 0; j < salesArray.length(); j++) {
                CAYSaleData buyer = new CAYSaleData(salesArray.getJSONObject(j));
                saleData.add(buyer);
                sellCount += buyer.itemCount;
            }

            } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
