/*
 * Lets a user buy some quantity of one listed food item, looked up by an id passed in the
 * launching intent. onCreate finds the item in the shared cached ordinary feeds or in the vendors'
 * feeds, fills the shared item views, and wires the quantity buttons, the confirm button and the
 * share button. After a confirmation dialog, BuyItem posts the order and, on success, records the
 * sale in the cached buys list and lowers the item's cached stock. It also shows a result alert,
 * and the screen closes through onDismiss.
 */
package com.galdatec.cookaroundyou;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyScreen extends AppCompatActivity implements DialogInterface.OnDismissListener{

    /**
     * Item being bought, resolved in onCreate from the cached lists; it is the same object the
     * list holds, so changes to it show wherever that list is read.
     */
    private CAYFeedData data = null;
    /**
     * Quantity chosen by the user; the plus and minus buttons keep it between 1 and the item's
     * remaining stock.
     */
    private  int itemCount = 1;
    /**
     * Kept as a field because the share handler passes this view along with the post details.
     */
    ImageView item_image;
    /**
     * Set from the intent; selects which cached list holds the item and which share and buy
     * variant is used.
     */
    private boolean is_Vendor=false;
    int feedid=0;
    private TextView txt_pay_accepted;
    /**
     * Owning vendor's id, set only when the item is found among vendor feeds; the vendor share
     * call needs it.
     */
    private String vendor_id="";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_screen);

        txt_pay_accepted = findViewById(R.id.txt_pay_accepted);

        getIntent().getIntExtra("feed",0);
        feedid=getIntent().getIntExtra("feedid",0);
        is_Vendor=getIntent().getBooleanExtra("is_Vendor",false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "BuyScreen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "BuyScreen");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


        if(!is_Vendor){
            // Ordinary posts are matched on their string feedID against the numeric intent id,
            // compared as text case-insensitively.
            int size=CAYUtil.GetInstance().GetFeedData().size();
            for(int i=0;i<size;i++){
                if(CAYUtil.GetInstance().GetFeedData().get(i).feedID.equalsIgnoreCase(String.valueOf(feedid))){
                    data =CAYUtil.GetInstance().GetFeedData().get(i);
                    break;
                }
            }
        }else {
            // Vendor items sit one level deeper, inside each vendor's vendorFeeds. The break
            // leaves only the inner loop, so the scan goes on through later vendors. If two
            // vendors list the same id, the later vendor's item and id are kept.
            int size=CAYUtil.GetInstance().GetVendorData().size();
            for(int i=0;i<size;i++){
                int sized=CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.size();
                for(int j=0;j<sized;j++){
                    if(CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j).feedID.equalsIgnoreCase(String.valueOf(feedid))){
                        data =CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j);
                        vendor_id =(String.valueOf(CAYUtil.GetInstance().GetVendorData().get(i).id));
                        break;
                    }
                }
            }

        }
        // An id missing from the cached lists (the screen restored after the app's process ended,
        // or the item gone) leaves nothing to buy, so the screen closes with a message.
        if(data == null){
            Toast.makeText(BuyScreen.this, "This post is no longer available.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuyScreen.this.onBackPressed();
            }
        });

        ((TextView)(getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))).setText("Buy Item");

        ImageView user_image = findViewById(R.id.user_image);
        ImageView type_image = findViewById(R.id.type_image);

        TextView item_type = findViewById(R.id.item_type);
        TextView item_name = findViewById(R.id.item_name);
        TextView user_name = findViewById(R.id.user_name);
        TextView like_count = findViewById(R.id.like_count);
        TextView item_count = findViewById(R.id.item_count);
        TextView item_size = findViewById(R.id.item_size);
        TextView item_price = findViewById(R.id.item_price);
        TextView pickup_delivery = findViewById(R.id.pickup_delivery);
        TextView closing_time = findViewById(R.id.closing_time);
        TextView pickup_time = findViewById(R.id.pickup_time);
        TextView item_description = findViewById(R.id.item_description);
        TextView closing_text = findViewById(R.id.closing_text);

        View buy_panel = findViewById(R.id.buy_panel);
        View time_divider = findViewById(R.id.time_divider);
        View time_panel = findViewById(R.id.time_panel);
        View price_panel = findViewById(R.id.price_panel);
        View portion_panel = findViewById(R.id.portion_panel);


        ImageButton like_btn = findViewById(R.id.like_btn);
        ImageButton share_btn = findViewById(R.id.share_btn);
        Button buy_btn = findViewById(R.id.buy_btn);
        TextView order_status = findViewById(R.id.order_status);
        TextView expand_btn = findViewById(R.id.expand_btn);
        View typePanel=findViewById(R.id.type_panel);
        TextView dateTime = (TextView)findViewById(R.id.date_time);
        View delete_linear=findViewById(R.id.linear_delete);
        View buy_linear=findViewById(R.id.linear_buy);
        View lcs_linear=findViewById(R.id.linear_l_c_s);
        View time_divider2=findViewById(R.id.time_divider2);
        Button requestBtn=findViewById(R.id.request_btn);
        LinearLayout customerLayout=findViewById(R.id.customer_layout);
        LinearLayout vendorLayout=findViewById(R.id.vendor_layout);
        ImageView vendorImage=findViewById(R.id.vendor_image);
        TextView vendorName=findViewById(R.id.vendor_name);
        TextView vendorDescription=findViewById(R.id.vendor_description);
        RatingBar feedRating=findViewById(R.id.feed_rating);
        LinearLayout ratebar=findViewById(R.id.feed_ratebar);
        TextView rateCount=findViewById(R.id.feed_rate_count);

        item_image = findViewById(R.id.item_image);

        // Both calls fill the same views and differ only in the fourth argument, which carries
        // whether the item is a vendor item.
        if(is_Vendor){
            CAYUtil.GetInstance().SetFeedListItemView(this,data,0,true,
                    false,user_image,user_name,
                    item_image,item_name,
                    typePanel,type_image,item_type,item_description,
                    expand_btn,portion_panel,item_size,item_count,like_count,price_panel,item_price,
                    buy_panel,like_btn,order_status,buy_btn,time_divider,time_panel,closing_text,closing_time,
                    pickup_delivery,pickup_time,dateTime,delete_linear,buy_linear,lcs_linear,time_divider2,requestBtn,feedRating,rateCount,ratebar);

        }else {
            CAYUtil.GetInstance().SetFeedListItemView(this,data,0,false,
                    false,user_image,user_name,
                    item_image,item_name,
                    typePanel,type_image,item_type,item_description,
                    expand_btn,portion_panel,item_size,item_count,like_count,price_panel,item_price,
                    buy_panel,like_btn,order_status,buy_btn,time_divider,time_panel,closing_text,closing_time,
                    pickup_delivery,pickup_time,dateTime,delete_linear,buy_linear,lcs_linear,time_divider2,requestBtn,feedRating,rateCount,ratebar);

        }
        if(data.gPayAccepted){
            txt_pay_accepted.setVisibility(View.VISIBLE);
        }else {
            txt_pay_accepted.setVisibility(View.GONE);
        }
        final TextView total_price = findViewById(R.id.total_price);
        // The product is taken before the concatenation, so a price of 50 and a quantity of 3 show
        // "₹150".
        total_price.setText("₹" +data.itemPrice*itemCount);
        final TextView total_count = findViewById(R.id.total_count);
        total_count.setText(""+itemCount);
        TextView add_count = findViewById(R.id.add_count);
        add_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stock cap is data.itemCount, the number left; with 4 left, taps stop raising
                // the quantity at 4.
                if(itemCount < data.itemCount){
                    itemCount++;
                    total_count.setText(""+itemCount);
                    total_price.setText("₹" +data.itemPrice*itemCount);
                }

            }
        });
        TextView minus_count = findViewById(R.id.minus_count);
        minus_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floor is one item, so the quantity and total never reach zero.
                if(itemCount>1){
                    itemCount--;
                    total_count.setText(""+itemCount);
                    total_price.setText("₹" +data.itemPrice*itemCount);
                }

            }
        });
        Button confirm_btn = findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stock and closing time are checked again at confirm time, since either may have
                // changed since the screen opened. The closing time is compared with the current
                // time in seconds.
                if(itemCount<=data.itemCount&&data.itemClosingTime> CAYUtil.GetInstance().GetTimeInSeconds()){
                    String item_name="";
                    item_name=data.itemName;
                    // Pluralises naively by adding "s": buying 2 of an item named "Samosa" asks
                    // about "2 Samosas".
                    if(itemCount>1){
                        item_name=item_name+"s";
                    }
                    CAYUtil.GetInstance().ShowDualActionAlertDialogue(BuyScreen.this,"Buy","Cancel", "Buy Now", "Are you sure you want to buy "+itemCount+" "+item_name+"?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog's positive action forwards is_Vendor to BuyItem, so the
                            // order records whether it came from a vendor feed.
                            if(is_Vendor){
                                BuyItem(true);
                            }else {
                                BuyItem(false);
                            }
                        }
                    }, null);

                }else {
                    Toast.makeText(BuyScreen.this, "Unable to place this order!", Toast.LENGTH_LONG).show();
                }

            }
        });
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(is_Vendor){
                    CAYUtil.GetInstance().VendorPostShareWithImage(BuyScreen.this,data.feedID,vendor_id,data.itemName,data.userName,item_image);

                }else {
                    CAYUtil.GetInstance().PostShareWithImage(BuyScreen.this,data.feedID,data.itemName,data.userName,item_image);

                }
            }
        });
    }

    /**
     * Shows a progress alert, then sends the order as string form fields. On an "OK" reply it
     * builds a local sale record and updates the cached stock. Every path ends by dismissing the
     * progress alert with either a success or a failure message.
     */
    public void BuyItem(boolean isVendor){
        CAYUtil.GetInstance().ShowActivityProgressAlert(this);
        // Every value is sent as a string, so booleans go out as "true" or "false" and the price
        // is the line total. For example, 3 at 40 gives "120".
        Map<String,String> ordersMap = new HashMap<String, String>();
        ordersMap.put("feed_id",data.feedID);
        ordersMap.put("item_count",""+itemCount);
        ordersMap.put("item_name",data.itemName);
        ordersMap.put("item_image",data.item_img);
        ordersMap.put("item_price",""+ (itemCount*data.itemPrice));
        ordersMap.put("seller_id",data.userID);
        ordersMap.put("seller_name",data.userName);
        ordersMap.put("seller_address",data.userAddress);
        ordersMap.put("buyer_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        ordersMap.put("buyer_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
        ordersMap.put("buyer_address",CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
        ordersMap.put("buyer_apartment_id",CAYUtil.GetInstance().GetUserDataManager().GetApartmentID());
        ordersMap.put("pickup_time",""+data.itemPickupTime);
        ordersMap.put("is_pickup",""+data.isPickup);
        ordersMap.put("byov",""+data.byov);
        ordersMap.put("gpay_accepted",""+data.gPayAccepted);
        ordersMap.put("delivered","false");
        ordersMap.put("is_vendor_feed", String.valueOf(isVendor));
        ordersMap.put("buyer_apartment", CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());

        // The JSON copy is built only for the log line below; the request itself is sent from
        // ordersMap.
        JSONObject ordersJson=new JSONObject(ordersMap);
        Log.e("sdsdsdsdREs",ordersJson.toString());
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/feed/post/buy", ordersMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try{
                    // The server's "response" field is compared without regard to case; any other
                    // value counts as a refusal.
                    if(response.getString("response").equalsIgnoreCase("OK")){
                        // The local sale record mirrors the posted fields but uses numbers, with
                        // flags turned into 1 or 0. It takes its id from the server's "order_id",
                        // so a reply without that key falls into the JSONException branch and no
                        // sale is recorded.
                        JSONObject buyData = new JSONObject();

                        buyData.put("feed_id",data.feedID);
                        buyData.put("item_count",itemCount);
                        buyData.put("item_name",data.itemName);
                        buyData.put("item_price",itemCount*data.itemPrice);
                        buyData.put("item_image",data.item_img);
                        buyData.put("seller_id",data.userID);
                        buyData.put("seller_name",data.userName );
                        buyData.put("seller_address",data.userAddress );
                        buyData.put("buyer_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        buyData.put("buyer_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
                        buyData.put("buyer_address",CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
                        buyData.put("pickup_time",data.itemPickupTime);
                        buyData.put("is_delivered",0);
                        buyData.put("is_pickup",data.isPickup?1:0);
                        buyData.put("byov",data.byov?1:0);
                        buyData.put("gpay_accepted",data.gPayAccepted?1:0);
                        buyData.put("id",response.getString("order_id"));
                        CAYSaleData saleData = new CAYSaleData(buyData);

                        // Inserted at index 0 so the newest purchase comes first in the cached
                        // buys list.
                        CAYUtil.GetInstance().GetBuysData().add(0,saleData);

                        // Stock is lowered on the shared cached item itself, so 5 left and a
                        // purchase of 2 leaves 3. Only a successful reply reaches this line.
                        data.itemCount = data.itemCount-itemCount;

                        // The count view is looked up again here because the one found in onCreate
                        // was a local variable there.
                        TextView item_count = findViewById(R.id.item_count);

                        item_count.setText(""+data.itemCount+" Left");

                        // Pickup time is held in seconds and Date wants milliseconds. Multiplying
                        // by a long keeps the product from overflowing int.
                        Date utilDate = new Date(data.itemPickupTime*1000L);
                        // Produces text such as "5 Mar, 07:30 PM"; hh is the 12-hour clock and aaa
                        // the AM/PM marker.
                        SimpleDateFormat formatter = new SimpleDateFormat("d MMM, hh:mm aaa");

                        // The default message names the buyer's own apartment as the delivery
                        // point; the pickup case below replaces it with the seller's address.
                        String pickupDelText= data.itemName +" will be delivered to "+CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber()+" by "+formatter.format(utilDate)+". Enjoy!";

                        if(data.isPickup){
                            pickupDelText= data.itemName +" needs to be picked up from "+data.userAddress+" by "+formatter.format(utilDate)+". Enjoy!";
                        }

						// The bring-your-own-vessel note is added after either message, on its own
						// line.
						if(data.byov){
                            pickupDelText=pickupDelText+"\nPlease bring your own vessel.";
                        }

                        // Passes this activity as the third argument; its onDismiss below finishes
                        // the screen.
                        CAYUtil.GetInstance().DismissActivityProgressAlert(true,pickupDelText,BuyScreen.this);
                    }else {
                        // A refusal shows the server's "message" and passes no listener, so the
                        // user stays on the screen and can try again.
                        CAYUtil.GetInstance().DismissActivityProgressAlert(false,response.getString("message"),null);

                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    // A reply missing an expected key lands here. The stock and buys list have not
                    // been changed, since puts into a new JSONObject fail only before the add and
                    // decrement run.
                    CAYUtil.GetInstance().DismissActivityProgressAlert(false,"Please Retry",null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors get the same retry message. Nothing cached has been
                // changed at this point.
                CAYUtil.GetInstance().DismissActivityProgressAlert(false,"Please Retry",null);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar home arrow closes the screen directly instead of going through
            // onBackPressed.
            case android.R.id.home:
                this.finish();
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invoked through the DialogInterface.OnDismissListener this class implements; finishing here
     * returns the user to the previous screen once the purchase result is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }
}
