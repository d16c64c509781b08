/*
 * Shows the user's notifications in a list and turns taps on them into navigation or an
 * order-acceptance flow. onCreate fills the list from CAYUtil's notification data, or shows a
 * placeholder image when there is none. Pull-to-refresh asks CAYUtil.GetNotifications to fetch
 * again, and the result comes back through GetNotificationSuccess or GetNotificationFailed.
 * NotificationsAdapter calls the four On...Clicked callbacks. A request tap opens a confirmation
 * dialog whose accept button runs acceptOrder, which posts to the server and, on success, moves
 * the item from the notification list into the sells list before switching to the sells panel.
 */
package com.galdatec.cookaroundyou;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the adapter's click listener and CAYUtil's notification fetch listener, so this
 * one instance receives row taps and refresh results.
 */
public class NotificationsActivity extends AppCompatActivity implements NotificationsAdapter.NotificationsAdapterListner, CAYUtil.CAYNotificationListener {

    /**
     * Created only when the notification data is non-empty in onCreate; otherwise it stays null.
     */
    NotificationsAdapter notificationsAdapter;
    RecyclerView recyclerView;
    RelativeLayout notification_layout;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageView no_notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The custom back arrow calls onBackPressed, so it does the same last-time and count
        // bookkeeping as the system back key.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Notifications");

        notification_layout = (RelativeLayout)findViewById(R.id.notification_layout);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.notification_swipe);
        no_notification = (ImageView)findViewById(R.id.no_notification);

        recyclerView = (RecyclerView)findViewById(R.id.noti_recycler_view);

        // With no data, both the refresh layout and the list are hidden and only the placeholder
        // image shows; because the refresh layout is GONE, pull-to-refresh cannot be started from
        // this state.
        if (CAYUtil.GetInstance().GetNotificationData().isEmpty()) {
            no_notification.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            no_notification.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            // The adapter keeps the list object passed here and reads its rows from it by
            // position.
            notificationsAdapter = new NotificationsAdapter(CAYUtil.GetInstance().GetNotificationData(),NotificationsActivity.this,NotificationsActivity.this);
            setRecyclerAdapter();
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CAYUtil.GetInstance().GetNotifications(NotificationsActivity.this,NotificationsActivity.this);
            }
        });
    }

    private void setRecyclerAdapter() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(layoutManager);

        // LinearSnapHelper makes a fling settle with one row aligned to the centre instead of
        // stopping at any offset.
        LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
        linearSnapHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(notificationsAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stores the current time in seconds through setNotificationLastTime and resets the
        // notification number to zero; the adapter highlights rows whose timestamp is above
        // getNotificationLastTime.
        CAYUtil.GetInstance().setNotificationLastTime(NotificationsActivity.this,CAYUtil.GetInstance().GetTimeInSeconds());
        CAYUtil.GetInstance().setNotificationNumber(NotificationsActivity.this,0);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Repeats the back-key writes, so leaving by other routes also records them, such as the
        // goto methods that call finish.
        CAYUtil.GetInstance().setNotificationLastTime(NotificationsActivity.this,CAYUtil.GetInstance().GetTimeInSeconds());
        CAYUtil.GetInstance().setNotificationNumber(NotificationsActivity.this,0);
    }

    @Override
    public void OnFeedClicked(View view, int position, int feedid) {
        // Navigates only when feedid matches the feedID of some entry in the loaded feed data,
        // compared as text ignoring case: 42 matches "42". With no match the tap does nothing. The
        // position passed on is the notification row index, not the index of the matching feed
        // entry.
        int size = CAYUtil.GetInstance().GetFeedData().size();

        for (int i=0;i<size;i++) {
            CAYFeedData data = CAYUtil.GetInstance().GetFeedData().get(i);
            if (data.feedID.equalsIgnoreCase(String.valueOf(feedid))) {
                gotoFeedDetail(position,feedid);
                break;
            }
        }
    }

    @Override
    public void OnSellClicked(View view, int position, int orderId) {
        // The order id is only logged; every sell tap opens the same sells panel.
        Log.e("order_id",String.valueOf(orderId));
        gotoSellsPanel();
    }

    @Override
    public void OnBuyClicked(View view, int position) {
        gotoBuysPanel();
    }

    @Override
    public void OnRequestClicked(View view, int position) {

        // Buyer address, image and price all come from the first element of data's orders array. A
        // missing array, an empty array or a missing key throws JSONException, and then no dialog
        // is shown.
        final NotificationsModel notificationsModel = CAYUtil.GetInstance().GetNotificationData().get(position);

        try {
            final String buyerAddress = notificationsModel.getData().getJSONArray("orders").getJSONObject(0).getString("buyer_address");
            String itemImage = notificationsModel.getData().getJSONArray("orders").getJSONObject(0).getString("item_image");
            int itemPrice = notificationsModel.getData().getJSONArray("orders").getJSONObject(0).getInt("item_price");

            // The title is the username, the buyer address in parentheses, then the notification
            // text; an item_price of 120 gives the description "Do you accept this order for
            // ₹120?".
            String title = notificationsModel.getUsername()+" ("+buyerAddress+") "+notificationsModel.getText();
            String desc = "Do you accept this order for ₹"+itemPrice+"?";
            String img_url = CAYUtil.GetInstance().GetImageForFeed(itemImage);

            final Dialog dialog = new Dialog(NotificationsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key and outside taps leave it open; only the cancel text
            // and the accept button close it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.custom_dialog_accept);
            // The transparent window background replaces the default dialog frame behind the
            // custom layout.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView accept_head = (TextView)dialog.findViewById(R.id.accept_head);
            TextView accept_desc = (TextView)dialog.findViewById(R.id.accept_desc);
            ImageView accept_img = (ImageView)dialog.findViewById(R.id.accept_img);
            TextView accept_cancel = (TextView)dialog.findViewById(R.id.accept_cancel);
            Button accept_req = (Button)dialog.findViewById(R.id.accept_req);

            accept_head.setText(title);
            accept_desc.setText(desc);

            Glide.with(this).asBitmap()
                    .load(img_url)
                    .apply(RequestOptions.errorOf(R.drawable.feed_placeholder)
                            .error(R.drawable.feed_placeholder)
                            .placeholder(R.drawable.feed_placeholder)).into(accept_img);

            accept_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            accept_req.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // acceptOrder only starts an asynchronous request, so the dialog closes right
                    // away while acceptOrder's progress alert stays up.
                    acceptOrder(position);
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "sells" extra tells MainScreen which panel is wanted: 1 here, 2 in gotoBuysPanel.
     * Calling finish removes this screen from the back stack.
     */
    public void gotoSellsPanel() {
        Intent intent = new Intent(NotificationsActivity.this,MainScreen.class);
        intent.putExtra("sells",1);
        startActivity(intent);
        finish();
    }

    public void gotoBuysPanel() {
        Intent intent = new Intent(NotificationsActivity.this,MainScreen.class);
        intent.putExtra("sells",2);
        startActivity(intent);
        finish();
    }

    public void gotoFeedDetail(int cayFeedPosition,int feedId) {
        Intent intent = new Intent(NotificationsActivity.this,FeedDetailScreen.class);

        // "feed" receives whatever position the caller passed; "comment" and "deeplink" are always
        // false from this screen.
        intent.putExtra("feed",cayFeedPosition);
        intent.putExtra("feedid",feedId);

        intent.putExtra("comment",false);
        intent.putExtra("deeplink",false);
        startActivity(intent);
        finish();
    }

    public void acceptOrder(int position) {

        // The progress alert is shown first; each outcome below dismisses it, either in the
        // success branch or through OnAcceptRequestFailed.
        CAYUtil.GetInstance().ShowActivityProgressAlert(NotificationsActivity.this);

        final NotificationsModel notificationsModel = CAYUtil.GetInstance().GetNotificationData().get(position);
        JSONObject dataJson = notificationsModel.getData();

        Map<String, String> notification = new HashMap<>();
        notification.put("notification_type", "request");
        notification.put("notification_id", ""+notificationsModel.getId());

        try {
            // If data has no request_id the exception is swallowed and the parameter is left out,
            // but the request is still sent.
            notification.put("request_id", ""+notificationsModel.getData().getInt("request_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole notification data object is sent as JSON text alongside the separate fields.
        notification.put("data",dataJson.toString());

        CAYRestCallManager.PostRequestWithUserParams(NotificationsActivity.this,
                "user/feed/request/accept",
                notification,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a "response" of OK, in any letter case, counts as success; any
                            // other value goes to the failure path, and so does a missing key,
                            // which throws.
                            if (response.getString("response").equalsIgnoreCase("OK")) {
                                Log.e("order_accepted","accepted");

                                // Rewrites the notification's data before CAYSaleItemData is built
                                // from it: id becomes the server's feed_id, created_at is set to
                                // the current date, closing_time to the current seconds and
                                // item_count to 0, and the first order gets the server's feed_id
                                // and order_id. A JSONException partway through keeps the puts
                                // already made and goes to the failure path.
                                notificationsModel.getData().put("id",response.get("feed_id"));
                                notificationsModel.getData().put("created_at",CAYUtil.GetInstance().GetCurrentDate());
                                notificationsModel.getData().put("closing_time",CAYUtil.GetInstance().GetTimeInSeconds());
                                notificationsModel.getData().put("item_count",0);

                                notificationsModel.getData().getJSONArray("orders").getJSONObject(0).put("feed_id",response.get("feed_id"));
                                notificationsModel.getData().getJSONArray("orders").getJSONObject(0).put("id",response.get("order_id"));

                                CAYSaleItemData saleItem = new CAYSaleItemData(notificationsModel.getData());

                                // The new sale goes to index 0, the top of the sells list. The
                                // notification at the tapped position is then removed, and the
                                // adapter is refreshed.
                                CAYUtil.GetInstance().GetSellsData().add(0,saleItem);
                                CAYUtil.GetInstance().GetNotificationData().remove(position);
                                notificationsAdapter.notifyDataSetChanged();

                                CAYUtil.GetInstance().DismissActivityProgressAlert(true,"",null);

                                // Switches to the sells panel 1000 ms after the success alert is
                                // dismissed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gotoSellsPanel();
                                    }
                                },1000);
                            } else {
                                Log.e("response","not ok");
                                OnAcceptRequestFailed();
                            }

                        } catch (JSONException e) {
                            Log.e("response","json e");
                            OnAcceptRequestFailed();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("response","volley");
                        OnAcceptRequestFailed();
                    }
                });
    }

    public void OnAcceptRequestFailed() {
        // Used for a non-OK response, a JSON error and a network error alike: the progress alert
        // is dismissed with false and the "Please Retry" text.
        CAYUtil.GetInstance().DismissActivityProgressAlert(false,"Please Retry",null);
    }

    @Override
    public void GetNotificationSuccess(JSONObject result) {
        // A successful refresh redraws the list from the data and stops the spinner; a failure
        // only stops the spinner and leaves the rows as they were.
        notificationsAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void GetNotificationFailed() {
        swipeRefreshLayout.setRefreshing(false);
    }
}
