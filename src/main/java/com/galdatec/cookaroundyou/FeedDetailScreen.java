/*
 * Shows one food post in full and lets the current user act on it: like, comment, share, delete,
 * buy, or send a request for a quantity at a chosen time. onCreate looks the post up in the feed
 * list held by CAYUtil and skips vendor entries. From a deep link it parses each feedID and
 * compares it with the "feed" extra; otherwise it compares feedID as text with the "feedid" extra.
 * When the post is found, the card views are filled through CAYUtil.SetFeedListItemView, which
 * runs again after each like and on each resume; when it isn't, only a not-available panel shows.
 * Comments, deletes and requests are POSTed through CAYRestCallManager, and each callback treats
 * only a "response" of OK as success.
 */
package com.galdatec.cookaroundyou;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import com.google.firebase.analytics.FirebaseAnalytics;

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

/**
 * Implements OnDismissListener so that onDismiss can redraw the comment list and its heading after
 * a dialog tied to this activity closes.
 */
public class FeedDetailScreen extends AppCompatActivity implements DialogInterface.OnDismissListener {
    /**
     * Root layout that every Snackbar in this screen is anchored to.
     */
    private RelativeLayout relativeLayout;
    /**
     * The post on screen. It stays null when no matching non-vendor post is found, so every use of
     * it sits behind postAvail.
     */
    private CAYFeedData data = null;
    private RecyclerView.Adapter comment_adapter = null;
    private RecyclerView comment_recycler = null;
    private ImageView item_image = null, user_image = null, type_image = null, gpay_icon = null;
    private TextView item_type = null, item_name = null, user_name = null, like_count = null, item_size = null;
    private TextView item_count = null, item_price = null, pickup_delivery = null, closing_time = null;
    private TextView pickup_time = null, date = null, item_description = null, closing_text = null;
    private View time_divider = null, time_panel = null, price_panel = null, portion_panel = null, buy_panel = null, type_panel = null;
    private ImageButton comment_btn = null, like_btn = null, delete_btn = null, share_btn = null;
    private Button buy_btn = null;
    private TextView order_status = null;
    private TextView expand_btn = null;
    private View delete_view = null, buy_view = null, same_usr = null, time_divider2 = null;
    private Button request_btn = null;
    private LinearLayout customer_layout = null, vendor_layout = null;
    private ImageView vendor_image = null;
    private TextView vendor_name = null, vendor_description = null;
    private ScrollView detail_scroll = null;
    private LinearLayout card_commt = null;
    private RatingBar feed_rating = null;
    private LinearLayout feed_ratebar = null;
    private TextView feed_rate_count = null;
    RelativeLayout no_post_detail = null;
    /**
     * False only when the post's userID equals the signed-in user's ID. It is passed to
     * SetFeedListItemView on every redraw.
     */
    private boolean can_buy = true;
    private EditText comment_field = null;
    private ImageButton post_comment = null;
    /**
     * Position of the matched post in the feed list, set only on the deep-link path.
     */
    int indexpos = 0;
    /**
     * True once onCreate finds the post. It decides which panels show and whether onResume redraws
     * the card.
     */
    public boolean postAvail = false;
    /**
     * index holds the "feed" extra, which the deep-link path compares with the parsed feedID;
     * feedid holds the "feedid" extra, which the other path compares as text. Both are forwarded
     * to BuyScreen.
     */
    int index = 0, demofeed = 0, feedid = 0;
    /**
     * Requested delivery moment in whole seconds, set by convertDateTime.
     */
    long dateTime = 0;
    boolean deeplink;
    /**
     * Last values chosen in the request dialog's pickers. Tmonth is zero-based as DatePicker
     * reports it, so March is 2.
     */
    int Tday = 0, Tmonth = 0, Tyear = 0, Thour = 0, Tminute = 0;
    TextView textView;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail_screen);
        relativeLayout = (RelativeLayout) findViewById(R.id.feed_detail_scre);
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
        expand_btn = (TextView) findViewById(R.id.expand_btn);
        type_panel = findViewById(R.id.type_panel);
        date = (TextView) findViewById(R.id.date_time);
        delete_view = findViewById(R.id.linear_delete);
        buy_view = findViewById(R.id.linear_buy);
        same_usr = findViewById(R.id.linear_l_c_s);
        delete_btn = (ImageButton) findViewById(R.id.delete_btn);
        share_btn = (ImageButton) findViewById(R.id.share_btn);
        time_divider2 = findViewById(R.id.time_divider2);
        request_btn = (Button) findViewById(R.id.request_btn);
        customer_layout = (LinearLayout) findViewById(R.id.customer_layout);
        vendor_layout = (LinearLayout) findViewById(R.id.vendor_layout);
        vendor_image = (ImageView) findViewById(R.id.vendor_image);
        vendor_name = (TextView) findViewById(R.id.vendor_name);
        vendor_description = (TextView) findViewById(R.id.vendor_description);
        comment_field = (EditText)findViewById(R.id.comment_field);
        post_comment = (ImageButton)findViewById(R.id.post_comment);
        buy_btn = (Button)findViewById(R.id.buy_btn);
        order_status = (TextView)findViewById(R.id.order_status);
        comment_btn = (ImageButton)findViewById(R.id.comment_btn);
        like_btn = (ImageButton)findViewById(R.id.like_btn);
        comment_recycler = (RecyclerView)findViewById(R.id.comment_view);
        detail_scroll = (ScrollView) findViewById(R.id.detail_scroll);
        card_commt = (LinearLayout) findViewById(R.id.card_commt);
        no_post_detail = (RelativeLayout) findViewById(R.id.no_post_detail);
        feed_rating = (RatingBar) findViewById(R.id.feed_rating);
        feed_rate_count = (TextView) findViewById(R.id.feed_rate_count);
        feed_ratebar = (LinearLayout) findViewById(R.id.feed_ratebar);
        textView = (TextView) findViewById(R.id.txt_not_av);
        // Each missing extra falls back to 0 or false. A 0 id matches only a post whose feedID is
        // literally 0.
        index = getIntent().getIntExtra("feed", 0);
        deeplink = getIntent().getBooleanExtra("deeplink", false);
        feedid = getIntent().getIntExtra("feedid", 0);
        // When true, the comment field takes focus at once instead of the keyboard being kept
        // hidden.
        boolean comment_focus = getIntent().getBooleanExtra("comment", false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "DetailPage");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FeedDetailPage");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        // Both branches walk the whole feed list and stop at the first non-vendor match. On the
        // deep-link path, parseInt throws if any non-vendor feedID met before the match is not a
        // whole number.
        if (deeplink) {
            int listSize = CAYUtil.GetInstance().GetFeedData().size();
            for (int i = 0; i < listSize; i++) {
                if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()) {
                    if (Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID) == index) {
                        postAvail = true;
                        indexpos = i;
                        break;
                    }
                }
            }
            // data is read from the list only after the loop, through the remembered position.
            if(postAvail) {
                data = CAYUtil.GetInstance().GetFeedData().get(indexpos);
            }
        } else {
            int listSize = CAYUtil.GetInstance().GetFeedData().size();
            for (int i = 0; i < listSize; i++) {
                if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()) {
                    // A text match against the number's string form: a feedid of 42 matches "42",
                    // not "042".
                    if (CAYUtil.GetInstance().GetFeedData().get(i).feedID.equalsIgnoreCase(String.valueOf(feedid))) {
                        postAvail = true;
                        data = CAYUtil.GetInstance().GetFeedData().get(i);
                        break;
                    }
                }
            }
        }
        if (postAvail) {
            card_commt.setVisibility(View.VISIBLE);
            detail_scroll.setVisibility(View.VISIBLE);
            no_post_detail.setVisibility(View.GONE);
            // Both branches install the same custom action bar, so the back arrow works even when
            // the post is not available.
            getSupportActionBar().setCustomView(R.layout.custom_action_bar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // If the custom bar has no title view, the NullPointerException is caught and the
            // title is simply left unset.
            try {
                TextView actionBarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                actionBarTitle.setText(data.itemName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // contentEquals compares the post owner's ID with the signed-in user's ID, so a user
            // never gets the buy option on their own post.
            can_buy = !data.userID.contentEquals(CAYUtil.GetInstance().GetUserDataManager().GetUserID());
            buy_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BuyScreen receives the same two id extras this screen was opened with, plus
                    // a flag saying the post is not a vendor item.
                    Intent buy_intent = new Intent(FeedDetailScreen.this, BuyScreen.class);
                    buy_intent.putExtra("feed", index);
                    buy_intent.putExtra("feedid", feedid);
                    buy_intent.putExtra("is_Vendor", false);
                    startActivity(buy_intent);

                }
            });
            comment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FocusOnCommentField();

                }
            });
            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the like locally first and adjusts the count by one each way. For
                    // example, 5 likes become 6 when liking and return to 5 when unliking. The
                    // card is then redrawn from data before LikeFeed sends the new state, so the
                    // screen does not wait on the network.
                    CAYUtil.GetInstance().setLiked(true);
                    data.isUserLiked = !data.isUserLiked;
                    if (data.isUserLiked) {
                        like_btn.setImageResource(R.drawable.like_fill_btn_bg);
                        data.likeCount++;
                    } else {
                        like_btn.setImageResource(R.drawable.like_btn_bg);
                        data.likeCount--;
                    }
                    CAYUtil.GetInstance().SetFeedListItemView(FeedDetailScreen.this, data, 0, false, can_buy, user_image, user_name, item_image, item_name,
                            type_panel, type_image, item_type, item_description, expand_btn, portion_panel, item_size,
                            item_count, like_count, price_panel, item_price, buy_panel, like_btn, order_status,
                            buy_btn, time_divider, time_panel, closing_text, closing_time, pickup_delivery, pickup_time, date, delete_view, buy_view, same_usr,
                            time_divider2, request_btn, feed_rating, feed_rate_count, feed_ratebar);
                    // Sends parentID and feedID together with the new liked state. The final false
                    // matches the non-vendor flag used by the other calls here.
                    CAYUtil.GetInstance().LikeFeed(FeedDetailScreen.this, data.parentID, data.feedID, data.isUserLiked, false);

                }
            });
            like_count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list of likers opens only when at least one like exists. feedID is
                    // parsed because LikeUsersActivity takes it as an int.
                    if (data.likeCount != 0) {
                        Intent intent = new Intent(FeedDetailScreen.this, LikeUsersActivity.class);
                        intent.putExtra("position", 0);
                        intent.putExtra("feedid", Integer.parseInt(data.feedID));
                        startActivity(intent);
                    }
                }
            });
            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs only after the user confirms with "Yes"; "Cancel" just closes
                    // the alert.
                    CAYUtil.GetInstance().ShowDualActionAlertDialogue(FeedDetailScreen.this, "Yes", "Cancel", "Delete!", "Do you want to delete?", new DialogInterface.OnClickListener() {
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
                public void onClick(View v) {
                    // Shares the post's id, item name and owner name, along with the image view
                    // that is already showing the item picture.
                    CAYUtil.GetInstance().PostShareWithImage(FeedDetailScreen.this, data.feedID, data.itemName, data.userName, item_image);

                }
            });
            request_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRequestDialog();
                }
            });

            // Fills every card view from data. Which panels and buttons appear, including delete
            // and request, is decided inside SetFeedListItemView using can_buy.
            CAYUtil.GetInstance().SetFeedListItemView(FeedDetailScreen.this, data, 0, false, can_buy, user_image, user_name, item_image, item_name,
                    type_panel, type_image, item_type, item_description, expand_btn, portion_panel, item_size,
                    item_count, like_count, price_panel, item_price, buy_panel, like_btn, order_status,
                    buy_btn, time_divider, time_panel, closing_text, closing_time, pickup_delivery, pickup_time, date, delete_view, buy_view, same_usr,
                    time_divider2, request_btn, feed_rating, feed_rate_count, feed_ratebar);
            // The adapter is built over data.itemComments itself, so comments appended to that
            // list later are the ones it displays once notified.
            comment_recycler.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager_comment = new LinearLayoutManager(this);
            comment_recycler.setLayoutManager(layoutManager_comment);
            comment_recycler.setItemAnimator(new DefaultItemAnimator());
            comment_adapter = new CAYCommentAdapter(data.itemComments);
            comment_recycler.setAdapter(comment_adapter);
            // Nested scrolling is turned off so the comment list scrolls with the surrounding
            // ScrollView rather than on its own.
            comment_recycler.setNestedScrollingEnabled(false);
            SetCommentTitle();
            post_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostComment();
                }
            });

            // Without the comment flag, the keyboard is kept hidden on entry. ADJUST_PAN pans the
            // window instead of resizing it when the keyboard does open.
            if (comment_focus) {
                comment_field.requestFocus();
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }

        } else {
            // The card and comment areas are hidden and the action bar title is blanked, leaving
            // only the not-available panel.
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
                TextView actionBarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                actionBarTitle.setText(" ");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            no_post_detail.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Builds a non-cancelable dialog asking for a quantity, a delivery date and a delivery time.
     * Cancel and a valid Request are the two ways out, since tapping outside or pressing back will
     * not close it.
     */
    public void showRequestDialog() {
        final Dialog rdialog = new Dialog(this);
        rdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rdialog.setCancelable(false);
        rdialog.setContentView(R.layout.custom_dialog_request);
        // A transparent window background lets the rounded shape of the custom layout show instead
        // of the default dialog frame.
        rdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText et_quantity = (EditText) rdialog.findViewById(R.id.et_quantity);
        final EditText et_date = (EditText) rdialog.findViewById(R.id.et_date);
        final EditText et_time = (EditText) rdialog.findViewById(R.id.et_time);
        // The date and time fields cannot take focus, so a tap reaches their click listeners and
        // opens a picker instead of the keyboard. Their text can only come from the pickers.
        et_date.setFocusable(false);
        et_time.setFocusable(false);
        TextView cancel = (TextView) rdialog.findViewById(R.id.req_cancel);
        Button request = (Button) rdialog.findViewById(R.id.req_request);
        // The current moment seeds both pickers, so each one opens on today and the present time.
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDate = c.get(Calendar.DAY_OF_MONTH);
        et_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(FeedDetailScreen.this, DatePickerDialog.THEME_HOLO_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The choice is kept in the T fields for convertDateTime, and also
                                // shown as dd-MM-yyyy text. Calendar.set keeps the current time of
                                // day here, but only the date is formatted.
                                Tyear = year;
                                Tmonth = monthOfYear;
                                Tday = dayOfMonth;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Tyear, Tmonth, Tday);
                                Date chosenDate = new Date(calendar.getTimeInMillis());
                                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                                String formattedDate = df.format(chosenDate);
                                et_date.setText(formattedDate);
                            }
                        }, mYear, mMonth, mDate);
                // The minimum is set one second before now, which bars every day before today
                // while keeping today selectable.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });
        et_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(FeedDetailScreen.this, DatePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the hour and minute of today's calendar are changed for display.
                        // With the default locale's AM/PM text, hour 14 and minute 5 show as
                        // "02:05 PM". The date itself comes from the T date fields, not from this
                        // calendar.
                        Thour = hourOfDay;
                        Tminute = minute;
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, Thour);
                        cal.set(Calendar.MINUTE, Tminute);
                        Date chosenTime = new Date(cal.getTimeInMillis());
                        SimpleDateFormat df = new SimpleDateFormat("hh:mm aa");
                        String formattedTime = df.format(chosenTime);
                        et_time.setText(formattedTime);

                    }
                }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdialog.cancel();

            }
        });
        request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are checked in order (quantity, date, time) and only the first empty
                // one is reported. Emptiness is the only check; the quantity's content is first
                // parsed in requestFeed.
                if (et_quantity.getText().toString().isEmpty()) {
                    Snackbar.make(relativeLayout, "Enter Quantity", Snackbar.LENGTH_SHORT).show();

                } else if (et_date.getText().toString().isEmpty()) {
                    Snackbar.make(relativeLayout, "Select Delivery Date", Snackbar.LENGTH_SHORT).show();
                } else if (et_time.getText().toString().isEmpty()) {
                    Snackbar.make(relativeLayout, "Select Delivery Time", Snackbar.LENGTH_SHORT).show();
                } else {
                    String quantity = et_quantity.getText().toString();
                    // The dialog closes right after the request is started, and the outcome is
                    // reported later in requestFeed's callbacks.
                    convertDateTime(Tyear, Tmonth, Tday, Thour, Tminute, quantity);
                    rdialog.cancel();
                }

            }
        });
        rdialog.show();
    }


    /**
     * Combines the picker values into one Calendar with seconds set to zero, then turns its epoch
     * milliseconds into whole seconds. Milliseconds are not cleared, but integer division drops
     * them: 123456789 ms becomes 123456 s. The result is stored in dateTime and passed straight to
     * requestFeed.
     */
    public void convertDateTime(int year, int month, int day, int hour, int minutes, String quantity) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minutes, 0);
        dateTime = cal.getTimeInMillis() / 1000;
        requestFeed(dateTime, data.feedID, quantity);
    }

    /**
     * STATE_VISIBLE plus SHOW_FORCED brings up the keyboard even though onCreate may have set the
     * window to keep it hidden.
     */
    private void FocusOnCommentField() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        comment_field.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(comment_field, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Posts the trimmed comment, so text made only of spaces counts as empty and gets a toast
     * instead of a request. A progress alert stays up until the response or the error callback
     * dismisses it.
     */
    private void PostComment() {
        final String comment = comment_field.getText().toString().trim();
        if (comment.length() > 0) {
            CAYUtil.GetInstance().ShowActivityProgressAlert(this);
            Map<String, String> params = new HashMap<>();
            params.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
            // A parentID of 0 means the post has no parent, so the comment goes to this feed's own
            // id; otherwise it is sent against parentID. parseInt requires parentID to be numeric.
            if(Integer.parseInt(data.parentID) == 0) {
                params.put("feed_id", data.feedID);
            } else {
                params.put("feed_id", data.parentID);
            }
            params.put("comment", comment);
            params.put("name", CAYUtil.GetInstance().GetUserDataManager().GetName());
            params.put("is_vendor_feed", "false");
            CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/feed/post/comment", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Any response other than a case-insensitive OK, a response without the
                        // key, and a network error all end the same way: the alert is dismissed
                        // with "Please Retry".
                        if (response.getString("response").equalsIgnoreCase("OK")) {
                            OnCommentPostSuccess(comment);
                        } else {
                            CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Log.e("response", response.toString());
                        CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CAYUtil.GetInstance().DismissActivityProgressAlert(false, "Please Retry", null);
                }
            });
        } else {
            Toast.makeText(this, "Comment should not be empty", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends the new comment to the shared list under the user's own name, hides the keyboard,
     * and dismisses the progress alert with this activity passed along. Then it scrolls to the new
     * last row: with 3 earlier comments the list holds 4 and row 3 is shown. The field is cleared,
     * and the heading is updated in case this was the first comment.
     */
    private void OnCommentPostSuccess(String comment) {
        data.itemComments.add(new Pair<String, String>(CAYUtil.GetInstance().GetUserDataManager().GetName(), comment));
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(comment_field.getWindowToken(), 0);
        CAYUtil.GetInstance().DismissActivityProgressAlert(true, "", FeedDetailScreen.this);
        // The adapter is not notified here; the list is redrawn through notifyDataSetChanged in
        // onDismiss.
        comment_recycler.scrollToPosition(data.itemComments.size() - 1);
        comment_field.setText("");
        SetCommentTitle();
    }

    /**
     * The "Comments" heading shows only when at least one comment exists, and is blank otherwise.
     */
    private void SetCommentTitle() {
        if (data.itemComments.size() > 0) {
            ((TextView) findViewById(R.id.comment_title)).setText("Comments");
        } else {
            ((TextView) findViewById(R.id.comment_title)).setText("");
        }
    }

    /**
     * Asks the server to delete the given non-vendor feed. The only local effect is on the screen:
     * nothing in data or the feed list is changed here.
     */
    public void deleteFeed(String feedId) {
        final Map<String, String> params = new HashMap<>();
        params.put("feed_id", feedId);
        params.put("is_vendor_feed", "false");
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/feed/delete", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Only an OK response leaves the screen. Any other response keeps it
                            // open and says the delete failed.
                            if (response.getString("response").equalsIgnoreCase("OK")) {
                                Snackbar.make(relativeLayout, "Deleted", Snackbar.LENGTH_SHORT).show();
                                // onBackPressed also calls finish, so this screen closes right
                                // after the Snackbar is queued.
                                onBackPressed();
                            } else {
                                Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is reported the same way as a non-OK reply.
                        Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Sends a purchase request to the post's owner. Alongside flat buyer, seller and timing
     * params, it sends a "data" field holding a JSON snapshot of the post with a single order
     * inside. The results are reported by Snackbar.
     */
    public void requestFeed(long dateTime, String feedId, String quantity) {
        // quantity must be a whole number, or parseInt throws before
        // anything is sent.
        int item_count = Integer.parseInt(quantity);
        // The buyer's picture comes from a saved preference rather than from the user data manager
        // that supplies the buyer's id and name.
        String prof_img = CAYUtil.GetInstance().getProfilePicPref(FeedDetailScreen.this, "userProImg");
        String itemName = data.itemName;
        // Notification text: the quantity, the item name, and the delivery time rendered by
        // convertRequesttime.
        String requestText = "has requested " + quantity + " " + itemName + " for " + convertRequesttime(dateTime);
        // The booleans are sent as 1 or 0 integers inside the JSON.
        int isveg = data.isVeg ? 1 : 0;
        int byov = data.byov ? 1 : 0;
        int gpay_accepted = data.gPayAccepted ? 1 : 0;
        int is_pickup = data.isPickup ? 1 : 0;
        JSONObject dataObject = new JSONObject();
        try {
            // Same parent rule as PostComment: a parentID of 0 sends feedID, and any other value
            // sends parentID.
            if(Integer.parseInt(data.parentID) == 0) {
                dataObject.put("parent_id", data.feedID);
            } else {
                dataObject.put("parent_id", data.parentID);
            }
            dataObject.put("item_image", data.item_img);
            dataObject.put("item_name", itemName);
            dataObject.put("item_description", data.itemDescription);
            dataObject.put("user_id", data.userID);
            dataObject.put("user_image", data.user_image);
            dataObject.put("user_name", data.userName);
            dataObject.put("user_address", data.userAddress);
            dataObject.put("user_apartment", data.user_apartment);
            dataObject.put("apartment_id", data.apartment_id);
            dataObject.put("apartment_location", data.apartment_location);
            dataObject.put("item_type", data.itemType);
            dataObject.put("item_price", data.itemPrice);
            dataObject.put("item_count", item_count);
            dataObject.put("item_size", data.itemSize);
            // The snapshot starts with no likes, marked as a sale item and not yet ready, and its
            // pickup_time is the requested delivery second.
            dataObject.put("like_count", 0);
            dataObject.put("pickup_time", dateTime);
            dataObject.put("is_veg", isveg);
            dataObject.put("is_liked", 0);
            dataObject.put("byov", byov);
            dataObject.put("gpay_accepted", gpay_accepted);
            dataObject.put("is_sale", 1);
            dataObject.put("is_pickup", is_pickup);
            dataObject.put("order_ready", 0);
            JSONArray jsonArray = new JSONArray();
            JSONObject order = new JSONObject();
            // The order has its own try block, so if one field fails the partly filled order is
            // still added to the array.
            try {
                order.put("item_count", item_count);
                order.put("item_name", data.itemName);
                order.put("item_image", data.item_img);
                // The order total is the count times the unit price: 3 portions at an itemPrice of
                // 50 give 150.
                order.put("item_price", item_count * data.itemPrice);
                order.put("seller_id", data.userID);
                order.put("seller_name", data.userName);
                order.put("seller_image", data.user_image);
                order.put("seller_address", data.userAddress);
                order.put("buyer_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                order.put("buyer_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
                order.put("buyer_image", prof_img);
                order.put("buyer_address", CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
                order.put("pickup_time", dateTime);
                order.put("is_pickup", is_pickup);
                order.put("is_veg", isveg);
                order.put("item_type", data.itemType);
                // order_status is 1 for a newly placed order.
                order.put("order_status", 1);
                order.put("byov", byov);
                order.put("gpay_accepted", gpay_accepted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(order);
            dataObject.put("orders", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("buyer_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        params.put("buyer_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
        params.put("seller_id", data.userID);
        params.put("seller_name", data.userName);

        params.put("quantity", quantity);
        params.put("feed_id", feedId);
        params.put("item_name", itemName);
        // request_time is now in seconds and delivery_time is the chosen moment in seconds, both
        // sent as decimal strings.
        params.put("request_time", "" + CAYUtil.GetInstance().GetTimeInSeconds());
        params.put("delivery_time", "" + dateTime);
        params.put("type", "request");
        params.put("text", requestText);
        params.put("data", dataObject.toString());
        params.put("is_vendor_feed", "false");
        CAYRestCallManager.PostRequestWithUserParams(this, "user/feed/request", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Three outcomes: OK reports success; FAIL with errorCode 1 shows the server's
                    // own message; anything else, including FAIL with another code, shows the
                    // generic failure. A missing errorCode or message throws JSONException and
                    // also ends in the generic failure.
                    if (response.getString("response").equalsIgnoreCase("OK")) {
                        Log.e("success", "requested");
                        Snackbar.make(relativeLayout, "Request sent successfully", Snackbar.LENGTH_LONG).show();
                    } else if (response.getString("response").equalsIgnoreCase("FAIL")) {
                        if (response.getInt("errorCode") == 1) {
                            Log.e("response", "not ok" + response.toString());
                            Snackbar.make(relativeLayout, response.getString("message"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(relativeLayout, "Request Failed, Try again later", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(relativeLayout, "Request Failed, Try again later", Snackbar.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(relativeLayout, "Request Failed, Try again later", Snackbar.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("fAIL", "requested-fail");
                Snackbar.make(relativeLayout, "Request Failed, Try again later", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes epoch seconds and multiplies by 1000 to get the milliseconds Date expects. It formats
     * with the device locale as hour, minute, AM/PM, day and short month, and the pattern ends in
     * a space that is carried into the request text.
     */
    public String convertRequesttime(long timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a, dd MMM ", Locale.getDefault());
        Date date = new Date(timestamp * 1000);
        return dateFormat.format(date);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's home button closes the screen directly instead of going back.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling and ends this activity.
        super.onBackPressed();
        finish();
    }

    /**
     * Redraws the card from data each time the screen returns to the foreground, but only when a
     * post was found, since data is null otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (postAvail) {
            CAYUtil.GetInstance().SetFeedListItemView(FeedDetailScreen.this, data, 0, false, can_buy, user_image, user_name, item_image, item_name,
                    type_panel, type_image, item_type, item_description, expand_btn, portion_panel, item_size,
                    item_count, like_count, price_panel, item_price, buy_panel, like_btn, order_status,
                    buy_btn, time_divider, time_panel, closing_text, closing_time, pickup_delivery, pickup_time, date, delete_view, buy_view, same_usr,
                    time_divider2, request_btn, feed_rating, feed_rate_count, feed_ratebar);

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refreshes the whole comment list and its heading from data.itemComments. This picks up a
        // comment appended by OnCommentPostSuccess.
        comment_adapter.notifyDataSetChanged();
        SetCommentTitle();
    }
}
