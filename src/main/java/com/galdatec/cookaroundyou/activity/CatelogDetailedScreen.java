/*
 * Shows one vendor catalogue post in detail and lets the user like, comment on, share, delete, buy
 * or request it. The post is looked up in the vendor list held by the CAYUtil singleton. onCreate
 * finds the post either by vendor id plus feed id on a deep link or by feed id across all vendors,
 * and sets postAvail. Only when the post is found does it wire the buttons and draw the card
 * through SetFeedListItemView; otherwise it shows a not-available panel. The data field is the
 * cached list entry itself, so likes and comments change that cache directly. Comments, deletes
 * and requests are posted through CAYRestCallManager, and a request runs from showRequestDialog
 * through convertDateTime to requestFeed.
 */
package com.galdatec.cookaroundyou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.galdatec.cookaroundyou.BuyScreen;
import com.galdatec.cookaroundyou.CAYCommentAdapter;
import com.galdatec.cookaroundyou.CAYFeedData;
import com.galdatec.cookaroundyou.CAYRestCallManager;
import com.galdatec.cookaroundyou.CAYUtil;
import com.galdatec.cookaroundyou.LikeUsersActivity;
import com.galdatec.cookaroundyou.R;
import com.galdatec.cookaroundyou.VendorModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatelogDetailedScreen extends AppCompatActivity implements DialogInterface.OnDismissListener {
    /**
     * The post being shown. It is the same object stored in the singleton's vendor list, so like
     * and comment changes made here alter that cached entry too. It stays null when no post
     * matches.
     */
    private CAYFeedData data = null;

    private RecyclerView.Adapter comment_adapter = null;

    private RecyclerView comment_recycler = null;

    private ImageView item_image = null, user_image = null, type_image = null, gpay_icon = null;
    private TextView item_type = null, item_name = null, user_name = null, like_count = null, item_size = null, item_count = null,
            item_price = null, pickup_delivery = null, closing_time = null, pickup_time = null,date=null,
            item_description = null, closing_text = null;

    private View time_divider = null, time_panel = null, price_panel = null, portion_panel = null, buy_panel = null, type_panel = null;

    private ImageButton comment_btn = null, like_btn = null,delete_btn=null,share_btn=null;

    private Button buy_btn = null;
    private TextView order_status = null,expand_btn=null;
    private   View delete_view=null,buy_view=null,same_usr=null,time_divider2= null;
    private Button request_btn=null;
    private LinearLayout customer_layout=null,vendor_layout=null;
    private ImageView vendor_image=null;
    private TextView vendor_name=null,vendor_description=null;
    private ScrollView detail_scroll=null;
    private LinearLayout card_commt=null;
    RelativeLayout no_post_detail=null;
    RatingBar feed_rating=null;
    LinearLayout feed_ratebar=null;
    TextView feed_rate_count=null;
    /**
     * Passed to every SetFeedListItemView call; nothing in this class sets it to false.
     */
    private boolean can_buy = true;
    private EditText comment_field = null;
    private ImageButton post_comment = null;
    /**
     * Vendor position and feed position within that vendor, filled only by the deep-link search
     * and then used to fetch data after the loops.
     */
    int indexpos=0;
    int venorpos=0;
    /**
     * Set once the lookup in onCreate finds the post. The listener setup and onResume check it
     * before touching data, which is null otherwise.
     */
    public  boolean postAvail=false;
    /**
     * Value of the feed extra: compared with feed ids on a deep link, and only forwarded to
     * BuyScreen on the normal path.
     */
    int index=0;
    int demofeed=0;
    int feedid=0;
    /**
     * Delivery time in Unix seconds for the most recent request built by convertDateTime.
     */
    long dateTime=0;
    /**
     * Date and time chosen in the request dialog pickers, with the month 0-based. They live on the
     * activity, so they persist across dialog openings and are read when Request is pressed.
     */
    int Tday=0;
    int Tmonth=0;
    int Tyear=0;
    int Thour=0;
    int Tminute=0;
    private RelativeLayout relativeLayout;
    /**
     * Id of the vendor that owns the post, kept as a string and passed along when sharing.
     */
    String vendor_id="";
    TextView textView;
    boolean deeplink;
    /**
     * Binds every view, finds the post, then wires the screen for the found or not-found case.
     * Listeners and the card drawing happen only after data is set, because each of them reads
     * data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail_screen);
        textView=findViewById(R.id.txt_not_av);
        relativeLayout=findViewById(R.id.feed_detail_scre);
        item_image = (ImageView) findViewById(R.id.item_image);
        user_image = (ImageView) findViewById(R.id.user_image);
        type_image = (ImageView) findViewById(R.id.type_image);
        item_type = (TextView) findViewById(R.id.item_type);
        item_name = (TextView) findViewById(R.id.item_name);
        user_name = (TextView) findViewById(R.id.user_name);
        like_count = (TextView) findViewById(R.id.like_count);
        item_count = (TextView) findViewById(R.id.item_count);
        item_size = (TextView) findViewById(R.id.item_size);
        item_price = (TextView) findViewById(R.id.item_price);
        pickup_delivery = (TextView) findViewById(R.id.pickup_delivery);
        closing_time = (TextView) findViewById(R.id.closing_time);
        pickup_time = (TextView) findViewById(R.id.pickup_time);
        item_description = (TextView) findViewById(R.id.item_description);
        closing_text = (TextView) findViewById(R.id.closing_text);
        time_divider = findViewById(R.id.time_divider);
        time_panel = findViewById(R.id.time_panel);
        price_panel = findViewById(R.id.price_panel);
        portion_panel = findViewById(R.id.portion_panel);
        buy_panel = findViewById(R.id.buy_panel);
        expand_btn=findViewById(R.id.expand_btn);
        type_panel = findViewById(R.id.type_panel);
        date= findViewById(R.id.date_time);
        delete_view=findViewById(R.id.linear_delete);
        buy_view=findViewById(R.id.linear_buy);
        same_usr=findViewById(R.id.linear_l_c_s);
        delete_btn=findViewById(R.id.delete_btn);
        share_btn=findViewById(R.id.share_btn);
        time_divider2=findViewById(R.id.time_divider2);
        request_btn=findViewById(R.id.request_btn);
        customer_layout=findViewById(R.id.customer_layout);
        vendor_layout=findViewById(R.id.vendor_layout);
        vendor_image=findViewById(R.id.vendor_image);
        vendor_name=findViewById(R.id.vendor_name);
        vendor_description=findViewById(R.id.vendor_description);
        comment_field = (EditText) findViewById(R.id.comment_field);
        post_comment = (ImageButton) findViewById(R.id.post_comment);
        buy_btn = (Button) findViewById(R.id.buy_btn);
        order_status = (TextView) findViewById(R.id.order_status);
        comment_btn = (ImageButton) findViewById(R.id.comment_btn);
        like_btn = (ImageButton) findViewById(R.id.like_btn);
        comment_recycler = (RecyclerView) findViewById(R.id.comment_view);
        detail_scroll=(ScrollView) findViewById(R.id.detail_scroll);
        card_commt=(LinearLayout) findViewById(R.id.card_commt);
        no_post_detail=(RelativeLayout) findViewById(R.id.no_post_detail);
        feed_rating= findViewById(R.id.feed_rating);
        feed_rate_count= findViewById(R.id.feed_rate_count);
        feed_ratebar=findViewById(R.id.feed_ratebar);


        // Both ids default to 0 when the extra is missing, and a 0 would match no feed unless one
        // has that id.
        index = getIntent().getIntExtra("feed", 0);
        deeplink = getIntent().getBooleanExtra("deeplink", false);
        feedid = getIntent().getIntExtra("feedid", 0);
        boolean startComment = getIntent().getBooleanExtra("comment", false);
        if(deeplink){
            // The vendor id comes from the singleton rather than the intent and must be a numeric
            // string. Clearing it right after reading consumes it.
            int vid=Integer.parseInt(CAYUtil.GetInstance().getVid());
            CAYUtil.GetInstance().setVid("");
            for(int i = 0; i< CAYUtil.GetInstance().GetVendorData().size(); i++){
                // Only the first vendor with a matching id is searched. The outer break ends the
                // loop whether or not a feed matched, so postAvail stays false if that vendor
                // lacks the feed.
                if(CAYUtil.GetInstance().GetVendorData().get(i).id==vid){
                    for(int j = 0; j< CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.size(); j++){
                        // Feed ids are stored as strings and parsed here for an int comparison
                        // with the feed extra.
                        if(Integer.parseInt(CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j).feedID)==index){
                            postAvail=true;
                            venorpos=i;
                            indexpos=j;
                            break;

                        }
                    }
                    break;
                }
            }
            if(postAvail){
                data = CAYUtil.GetInstance().GetVendorData().get(venorpos).vendorFeeds.get(indexpos);
                vendor_id=CAYUtil.GetInstance().GetVendorData().get(venorpos).id+"";
            }
        }else{
            // Searches every vendor's feeds for a string match on the feed id. The break leaves
            // only the inner loop, so if two vendors held the same id, the later vendor's entry
            // would be the one kept.
            for(int i = 0; i< CAYUtil.GetInstance().GetVendorData().size(); i++){
                for(int j = 0; j< CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.size(); j++){
                    String fd=CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j).feedID;
                    Integer.parseInt(fd);
                    if(fd.equalsIgnoreCase(String.valueOf(feedid))){
                        postAvail=true;
                        data = CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j);
                        vendor_id=CAYUtil.GetInstance().GetVendorData().get(i).id+"";
                        break;
                    }
                }
            }
        }
        if(postAvail){
            card_commt.setVisibility(View.VISIBLE);
            detail_scroll.setVisibility(View.VISIBLE);
            no_post_detail.setVisibility(View.GONE);
            getSupportActionBar().setCustomView(R.layout.custom_action_bar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The title view is looked up inside the custom action bar layout. A
            // NullPointerException from a missing action bar or view is logged instead of stopping
            // the screen.
            try {
                TextView text = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                text.setText(data.itemName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            // Set Buy operation
            buy_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BuyScreen receives the same feed and feedid values this screen was opened
                    // with, plus is_Vendor set to true.
                    Intent intent = new Intent(CatelogDetailedScreen.this, BuyScreen.class);
                    intent.putExtra("feed", index);
                    intent.putExtra("feedid", feedid);
                    intent.putExtra("is_Vendor", true);
                    startActivity(intent);
                }
            });



            // Set Comment operation
            comment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FocusOnCommentField();
                }
            });

            // Set Like operation
            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The like toggles locally before the server call: flag, count and icon all
                    // change first. The whole card is then redrawn so like_count shows the new
                    // number, and setLiked records on the singleton that a like changed.
                    CAYUtil.GetInstance().setLiked(true);
                    data.isUserLiked = !data.isUserLiked;
                    if (data.isUserLiked) {
                        like_btn.setImageResource(R.drawable.like_fill_btn_bg);
                        data.likeCount++;
                    } else {
                        like_btn.setImageResource(R.drawable.like_btn_bg);
                        data.likeCount--;
                    }
                    CAYUtil.GetInstance().SetFeedListItemView(CatelogDetailedScreen.this, data, 0, true, can_buy,
                            user_image, user_name, item_image, item_name, type_panel, type_image, item_type, item_description,expand_btn,
                            portion_panel, item_size, item_count, like_count, price_panel,
                            item_price, buy_panel, like_btn, order_status, buy_btn,
                            time_divider, time_panel, closing_text, closing_time, pickup_delivery,
                            pickup_time,
                            date,delete_view,buy_view,same_usr,time_divider2,request_btn,
                            feed_rating,feed_rate_count,feed_ratebar);
                    // LikeFeed is given the new liked state rather than a toggle, so the server
                    // receives the value already shown on screen.
                    CAYUtil.GetInstance().LikeFeed(CatelogDetailedScreen.this, data.parentID, data.feedID, data.isUserLiked, true);
                }
            });

            // Set Like count click operation
            like_count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The likers list is opened only when the count is not zero. The feed id is
                    // parsed to int for the extra, so it must be numeric.
                    if (data.likeCount != 0) {
                        Intent intent = new Intent(CatelogDetailedScreen.this, LikeUsersActivity.class);
                        intent.putExtra("position", 0);
                        intent.putExtra("feedid", Integer.parseInt(data.feedID));
                        intent.putExtra("vendor", true);
                        startActivity(intent);
                    }
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion runs only from the Yes button; Cancel just cancels the confirmation
                    // dialog.
                    CAYUtil.GetInstance().ShowDualActionAlertDialogue(CatelogDetailedScreen.this, "Yes", "Cancel", "Delete!", "Do you want to delete?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFeed(data.feedID);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                }
            });
            share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing passes the vendor id found during the lookup along with the post's
                    // image view.
                    CAYUtil.GetInstance().VendorPostShareWithImage(CatelogDetailedScreen.this,data.feedID,vendor_id,data.itemName,data.userName,item_image);
                }
            });
            request_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRequestDialog();
                }
            });

            // Set feed view operations
            CAYUtil.GetInstance().SetFeedListItemView(CatelogDetailedScreen.this, data, 0, true, can_buy,
                    user_image, user_name, item_image, item_name, type_panel, type_image, item_type,
                    item_description, expand_btn,
                    portion_panel, item_size, item_count, like_count, price_panel,
                    item_price, buy_panel, like_btn, order_status, buy_btn, time_divider,time_panel, closing_text,
                    closing_time, pickup_delivery, pickup_time,date,delete_view,buy_view,same_usr,time_divider2,request_btn,
                    feed_rating,feed_rate_count,feed_ratebar);

            // Set comment operations
            comment_recycler.setHasFixedSize(true);
            // The adapter wraps data.itemComments itself. Comments appended to that list in
            // OnCommentPostSuccess show up once the adapter is notified in onDismiss.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            comment_recycler.setLayoutManager(mLayoutManager);
            comment_recycler.setItemAnimator(new DefaultItemAnimator());
            comment_adapter = new CAYCommentAdapter(data.itemComments);
            comment_recycler.setAdapter(comment_adapter);
            comment_recycler.setNestedScrollingEnabled(false);
            SetCommentTitle();

            post_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostComment();
                }
            });

            // When opened with the comment extra, focus lands on the comment field. Otherwise the
            // keyboard starts hidden, and the window pans rather than resizes when it does appear.
            if (startComment)
                comment_field.requestFocus();
            else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }else{
            // No post matched, so the content and comment card are hidden and the title is blanked
            // with a space. Only the not-available panel remains, and no button listeners are set
            // on this path.
            card_commt.setVisibility(View.GONE);
            detail_scroll.setVisibility(View.GONE);
            getSupportActionBar().setCustomView(R.layout.custom_action_bar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            try {
                TextView text = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                text.setText(" ");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            no_post_detail.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds a non-cancelable dialog asking for quantity, date and time, so only the Cancel text
     * or a valid Request closes it. Picked values are written to the Tyear to Tminute fields,
     * which convertDateTime reads. The text fields only display the picks and serve the emptiness
     * checks.
     */
    public void showRequestDialog(){
        int mHour, mMinute,mYear,mMonth,mDay;
        final Dialog rdialog = new Dialog(this);
        rdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rdialog.setCancelable(false);
        rdialog.setContentView(R.layout.custom_dialog_request);
        rdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText et_quantity= rdialog.findViewById(R.id.et_quantity);
        final EditText et_date= rdialog.findViewById(R.id.et_date);
        final EditText et_time= rdialog.findViewById(R.id.et_time);
        // Made non-focusable so a tap opens the picker instead of the keyboard.
        et_date.setFocusable(false);
        et_time.setFocusable(false);
        TextView cancel=rdialog.findViewById(R.id.req_cancel);
        Button request= rdialog.findViewById(R.id.req_request);

        // Both pickers start at the moment the dialog was built, not the moment they are tapped.
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        et_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(CatelogDetailedScreen.this,AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month is 0-based in both DatePicker and Calendar, so it goes
                        // straight into cal.set. For example, picking the third month gives 2,
                        // which the MM pattern shows as 03.
                        Tyear=year;
                        Tmonth=month;
                        Tday=dayOfMonth;
                        Calendar cal = Calendar.getInstance();
                        cal.set(Tyear, Tmonth, Tday);
                        Date date = new Date(cal.getTimeInMillis());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        et_date.setText(dateFormat.format(date));
                    }
                }, mYear, mMonth, mDay);
                // The minimum is one second before now, so today stays selectable while past days
                // are blocked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });
        et_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(CatelogDetailedScreen.this,AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The false passed below selects a 12-hour picker, but the hour still
                        // arrives in 0 to 23 form. For example, 7 PM gives 19, which the hh:mm aa
                        // pattern shows as 07:00 PM.
                        Thour=hourOfDay;
                        Tminute=minute;
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, Thour);
                        cal.set(Calendar.MINUTE, Tminute);
                        Date date = new Date(cal.getTimeInMillis());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
                        et_time.setText(dateFormat.format(date));
                    }
                }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rdialog.cancel();
            }
        });
        request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and only the first missing field is reported. The date and
                // time texts are set only by the pickers, so when they pass, the T fields hold
                // picked values.
                if(et_quantity.getText().toString().isEmpty()){
                    Snackbar.make(relativeLayout,"Enter Quantity",Snackbar.LENGTH_SHORT).show();
                }else if(et_date.getText().toString().isEmpty()){
                    Snackbar.make(relativeLayout,"Select Delivery Date",Snackbar.LENGTH_SHORT).show();
                }else if(et_time.getText().toString().isEmpty()){
                    Snackbar.make(relativeLayout,"Select Delivery Time",Snackbar.LENGTH_SHORT).show();
                }else{
                    String quantity=et_quantity.getText().toString();
                    convertDateTime(Tyear,Tmonth,Tday,Thour,Tminute,quantity);
                    rdialog.cancel();
                }
            }
        });

        rdialog.show();
    }
    /**
     * Turns the picked date and time into Unix seconds, stores them in dateTime and hands them
     * with the quantity to requestFeed. set zeroes the seconds, and the milliseconds left over
     * from getInstance are dropped by the integer division; for example, 90123 ms becomes 90.
     */
    public void convertDateTime(int year,int month,int day,int hour,int min,String quantity) {
        Calendar now =  Calendar.getInstance(); {
        now.set(year,month,day,hour,min,0);
         dateTime = now.getTimeInMillis() / 1000;
        requestFeed(dateTime,data.feedID,quantity);
    }
    }

    /**
     * Opens the keyboard for the comment field. The window mode asks for it to be visible, and
     * showSoftInput with SHOW_FORCED opens it on the focused field.
     */
    private void FocusOnCommentField() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        comment_field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(comment_field, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Sends the trimmed comment with the user's id and name; blank or whitespace-only input gets a
     * toast and no request. A progress alert is shown first, and every outcome dismisses it.
     * Success goes through OnCommentPostSuccess. A non-OK reply, a reply without a response key or
     * a network error each get a retry message.
     */
    private void PostComment() {
        final String comment = comment_field.getText().toString().trim();
        if (comment.length() > 0) {
            CAYUtil.GetInstance().ShowActivityProgressAlert(CatelogDetailedScreen.this);
            Map<String, String> params = new HashMap<>();
            params.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
            // A parentID of 0 marks an original post, so the comment goes to this feed; otherwise
            // it goes to the parent feed. parentID must be a numeric string.
            if (Integer.parseInt(data.parentID) == 0)
                params.put("feed_id", data.feedID);
            else
                params.put("feed_id", data.parentID);
            params.put("comment", comment);
            params.put("name", CAYUtil.GetInstance().GetUserDataManager().GetName());
            // Sent as the text true because every parameter in this map is a string.
            params.put("is_vendor_feed", "true");
            Log.e("comm-vendor",params.toString());
            CAYRestCallManager.PostRequestWithUserParams(CatelogDetailedScreen.this.getApplicationContext(),
                    "user/feed/post/comment", params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getString("response").equalsIgnoreCase("OK"))
                                    OnCommentPostSuccess(comment);
                                else
                                    CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("response",response.toString());
                                CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                        }
                    });
        } else
            Toast.makeText(CatelogDetailedScreen.this, "Comment should not be empty", Toast.LENGTH_LONG).show();
    }

    /**
     * Appends the new comment to the same list the adapter wraps, so nothing is copied. This
     * method does not notify the adapter; the refresh happens in onDismiss. Scrolling to size
     * minus one shows the new last entry, for example index 4 after a fifth comment.
     */
    private void OnCommentPostSuccess(String comment) {
        data.itemComments.add(new Pair<>(CAYUtil.GetInstance().GetUserDataManager().GetName(), comment));
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comment_field.getWindowToken(), 0);
        CAYUtil.GetInstance().DismissActivityProgressAlert(true, "", CatelogDetailedScreen.this);
        comment_recycler.scrollToPosition(data.itemComments.size()-1);
        comment_field.setText("");
        SetCommentTitle();
    }

    /**
     * The heading reads Comments when the list has at least one entry and is set to empty text
     * otherwise.
     */
    private void SetCommentTitle() {
        if (data.itemComments.size() > 0)
            ((TextView) findViewById(R.id.comment_title)).setText("Comments");
        else {
            ((TextView) findViewById(R.id.comment_title)).setText("");
        }
    }

    /**
     * Asks the server to delete the feed by id alone. Only a response of OK leads the user away,
     * with a Deleted snackbar and a back press that finishes the screen. Other replies leave the
     * screen as is, and a network error shows a try-again snackbar.
     */
    public void deleteFeed(String feed_id){
        Map<String, String> params = new HashMap<>();
        params.put("feed_id", feed_id);
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(),
                "user/feed/delete", params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("response").equalsIgnoreCase("OK")) {
                                Snackbar.make(relativeLayout,"Deleted",Snackbar.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(relativeLayout,"Try again later",Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts a request for the shown item. The parameters carry buyer, seller, quantity and times,
     * and the data parameter holds a JSON copy of the post as a sale entry with one order inside.
     * dt is the delivery time in Unix seconds from convertDateTime. quantity must be an integer
     * string, since it is parsed straight away.
     */
    public void requestFeed(long dt,String parent_id,String quantity){
        // qsum sets the order total. For example, quantity 3 at itemPrice 40 gives item_price 120
        // in the order item, while the outer object keeps the unit price.
        int qsum=Integer.parseInt(quantity);
        String s_img = CAYUtil.GetInstance().getProfilePicPref(this, "userProImg");
        String itemName =data.itemName;
        String Reqtime=convertRequesttime(dt);
        // The text joins the quantity, the item name and the delivery time as formatted by
        // convertRequesttime.
        String req_text="has requested "+quantity+" "+itemName+ " for " +Reqtime;
        // Each boolean flag is turned into 1 or 0 because the payload stores flags as numbers.
        int is_veg=data.isVeg==true?1:0;
        int byov=data.byov==true ? 1 : 0;
        int gpay=data.gPayAccepted==true ? 1 : 0;
        int ispickup=data.isPickup==true ? 1 : 0;
        JSONObject jsonObj = new JSONObject();
        try {
            // The new entry points back to this post through parent_id. It starts with zero item
            // and like counts, not liked, marked for sale and not ready. Its pickup_time is the
            // requested delivery time.
            jsonObj.put("parent_id", data.feedID);
            jsonObj.put("item_image", data.item_img);
            jsonObj.put("item_name", itemName);
            jsonObj.put("item_description", data.itemDescription);
            jsonObj.put("user_id", data.userID);
            jsonObj.put("user_image", data.user_image);
            jsonObj.put("user_name", data.userName);
            jsonObj.put("user_address", data.userAddress);
            jsonObj.put("user_apartment", data.user_apartment);
            jsonObj.put("apartment_id", data.apartment_id);
            jsonObj.put("apartment_location", data.apartment_location);
            jsonObj.put("item_type", data.itemType);
            jsonObj.put("item_price", data.itemPrice);
            jsonObj.put("item_count", 0);
            jsonObj.put("item_size", data.itemSize);
            jsonObj.put("like_count", 0);
            jsonObj.put("pickup_time", dt);
            jsonObj.put("is_veg", is_veg);
            jsonObj.put("is_liked", 0);
            jsonObj.put("byov",byov);
            jsonObj.put("gpay_accepted",gpay);
            jsonObj.put("is_sale",1);
            jsonObj.put("is_pickup",ispickup);
            jsonObj.put("order_ready",0);
            JSONArray orders = new JSONArray();
            JSONObject item = new JSONObject();

            // A failure while filling the order item still sends the order list
            try {
                // The order item records the buyer from the signed-in user and the seller from the
                // post, with order_status 1.
                item.put("item_count",qsum);
                item.put("item_name",data.itemName);
                item.put("item_image",data.item_img);
                item.put("item_price",qsum*data.itemPrice);
                item.put("seller_id",data.userID);
                item.put("seller_name",data.userName);
                item.put("seller_image",data.user_image);
                item.put("seller_address",data.userAddress);
                item.put("buyer_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                item.put("buyer_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
                item.put("buyer_image",s_img);
                item.put("buyer_address",CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
                item.put("pickup_time",dt);
                item.put("is_pickup",ispickup);
                item.put("is_veg",is_veg);
                item.put("item_type",data.itemType);
                item.put("order_status",1);
                item.put("byov",byov);
                item.put("gpay_accepted",gpay);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            orders.put(item);
            jsonObj.put("orders", orders);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Times go out as strings of seconds: request_time is the current time from the singleton
        // and delivery_time is the chosen dt.
        Map<String, String> params = new HashMap<>();
        params.put("buyer_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        params.put("buyer_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
        params.put("seller_id", data.userID);
        params.put("seller_name",data.userName);
        params.put("quantity",quantity);
        params.put("feed_id", data.feedID);
        params.put("item_name", itemName);
        params.put("request_time",""+CAYUtil.GetInstance().GetTimeInSeconds());
        params.put("delivery_time",dt+"");
        params.put("type","request");
        params.put("text",req_text);
        params.put("data",jsonObj.toString());
        CAYRestCallManager.PostRequestWithUserParams(this, "user/feed/request", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // OK shows success. FAIL with errorCode 1 shows the server's own message. Any
                    // other FAIL, any other response value, a missing key in the reply or a
                    // network error all show the same generic failure snackbar.
                    if (response.getString("response").equalsIgnoreCase("OK")) {
                        Log.e("success","requested");
                        Snackbar.make(relativeLayout,"Request sent successfully",Snackbar.LENGTH_LONG).show();
                    }
                    else if(response.getString("response").equalsIgnoreCase("FAIL")){
                        if(response.getInt("errorCode")==1){
                            Log.e("response","not ok"+response.toString());
                            Snackbar.make(relativeLayout,response.getString("message"),Snackbar.LENGTH_LONG).show();

                        }else{
                            Snackbar.make(relativeLayout,"Request Failed, Try again later",Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Snackbar.make(relativeLayout,"Request Failed, Try again later",Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(relativeLayout,"Request Failed, Try again later",Snackbar.LENGTH_LONG).show();
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("fAIL","requested-fail");

                Snackbar.make(relativeLayout,"Request Failed, Try again later",Snackbar.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Turns Unix seconds back into milliseconds for Date and formats them in the device locale.
     * For example, a time of 19:30 prints as 07:30 PM, then the two-digit day and short month
     * name, with the trailing space kept from the pattern.
     */
    public String convertRequesttime(long time){
        DateFormat formater = new SimpleDateFormat("hh:mm a, dd MMM ", Locale.getDefault());
        return formater.format(new Date(time * 1000));
    }

    /**
     * The home/up item closes the screen directly; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls finish after the default back handling. The action bar back button and deleteFeed both
     * leave the screen through this method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Redraws the card each time the screen returns to the front, so changes made to the shared
     * data object while another screen was on top are shown. It is skipped when no post was found,
     * because data was never set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(postAvail){
            // Set feed view operations
            CAYUtil.GetInstance().SetFeedListItemView(CatelogDetailedScreen.this, data, 0, true, can_buy,
                    user_image, user_name, item_image, item_name, type_panel, type_image, item_type, item_description, expand_btn,
                    portion_panel, item_size, item_count, like_count, price_panel,
                    item_price, buy_panel, like_btn, order_status, buy_btn,
                    time_divider, time_panel, closing_text, closing_time, pickup_delivery, pickup_time,
                    date,delete_view,buy_view,same_usr,time_divider2,request_btn,
                    feed_rating,feed_rate_count,feed_ratebar);
        }
    }

    /**
     * Refreshes the comment list and its heading when a dialog reports dismissal to this activity.
     * OnCommentPostSuccess does not notify the adapter itself, so a newly added comment appears
     * once this runs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        comment_adapter.notifyDataSetChanged();
        SetCommentTitle();
    }
}
