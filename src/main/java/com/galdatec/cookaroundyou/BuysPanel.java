/*
 * Shows the user's purchases as a list with a notification badge, pull-to-refresh and a
 * star-rating dialog for past orders. The list comes from the buys data held by the CAYUtil
 * singleton, and UpdateList redraws the adapter and switches between the list and an empty
 * placeholder. Taps on a list item come back through the adapter listener methods; a review tap
 * opens showRating. That dialog steps through four layouts and sends the rating, and sometimes a
 * written review, to the same endpoint with the same fields. On an "OK" reply it marks the order
 * as prompted and refreshes the list.
 */
package com.galdatec.cookaroundyou;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galdatec.cookaroundyou.viewmodel.SharedViewModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's listener, so chat and review taps on a row arrive in OnChatClicked and
 * OnReviewClicked with the row position.
 */
public class BuysPanel extends Fragment implements CAYBuysAdapter.CAYBuysAdapterListener {

    private SwipeRefreshLayout buys_refresh = null;
    /**
     * Stays null until onCreateView builds it, which is why UpdateList checks it before notifying.
     */
    private RecyclerView.Adapter buys_adapter = null;
    private RecyclerView buys_recycler = null;
    private View empty_buys = null;
    private TextView action_text = null;
    ImageView buy_action_bell_img;
    TextView buy_bell_textview;
    /**
     * Badge count read once when the view is created; later updates come from the shared view
     * model observer or from onResume.
     */
    int notificationNum = 0;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as rating and
        // review survive them. The views are still inflated again in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.buys_panel, container, false);

        action_text = (TextView)view.findViewById(R.id.buy_action_text);
        // Title is the apartment name; onResume sets it again so a change made elsewhere shows on
        // return.
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        buy_action_bell_img = (ImageView)view.findViewById(R.id.buy_action_bell_img);
        buy_bell_textview = (TextView)view.findViewById(R.id.buy_bell_textview);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Buyslist");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "BuysPanel");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Draws the stored count straight away, before the view model observer below delivers a
        // value.
        notificationNum = CAYUtil.GetInstance().getNotificationNumber(getActivity());
        showNotificationNumbers(notificationNum);

        // keep the bell badge in sync with the shared notification count
        SharedViewModel model = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        // Bound to the view lifecycle, so the observer stops with the view. It applies the same
        // rule as showNotificationNumbers: zero hides the badge and any other number is shown as
        // text.
        model.getCount().observe(getViewLifecycleOwner(), count -> {
            Log.e("count observer b", String.valueOf(count));
            if(count==0){
                buy_bell_textview.setVisibility(View.GONE);
            }else{
                buy_bell_textview.setVisibility(View.VISIBLE);
                buy_bell_textview.setText(String.valueOf(count));
            }
        });

        buys_recycler = (RecyclerView)view.findViewById(R.id.buys_recycler_view);
        buys_recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        buys_recycler.setLayoutManager(layoutManager);
        buys_recycler.setItemAnimator(new DefaultItemAnimator());
        // Built once with the list from GetBuysData and this fragment as listener; UpdateList only
        // calls notifyDataSetChanged on it and never builds a new adapter.
        buys_adapter = new CAYBuysAdapter(CAYUtil.GetInstance().GetBuysData(), getActivity(),this);
        buys_recycler.setAdapter(buys_adapter);
        buys_refresh = (SwipeRefreshLayout)view.findViewById(R.id.buys_refresh);
        buys_refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Asks CAYUtil to fetch feeds again, passing the host activity cast to
                        // MainScreen, so this fragment must be hosted by MainScreen. Within this
                        // class the spinner is turned off only in UpdateList.
                        CAYUtil.GetInstance().GetFeeds(getActivity(), (MainScreen)getActivity());
                    }
                }
        );

        empty_buys = view.findViewById(R.id.empty_buys);
        // The bell opens the notifications screen; onResume re-reads the count when the user comes
        // back.
        buy_action_bell_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notificationIntent = new Intent(getActivity(), NotificationsActivity.class);
                startActivity(notificationIntent);
            }
        });

        // Picks the list or the empty placeholder before the view is first shown.
        selectBuysPanelView();
        return view;
    }
    /**
     * Zero hides the badge; any other value is shown as is, for example 3 shows "3".
     */
    private void showNotificationNumbers(int n){
        if(n==0){
            buy_bell_textview.setVisibility(View.GONE);
        }else{
            buy_bell_textview.setVisibility(View.VISIBLE);
            buy_bell_textview.setText(String.valueOf(n));
        }
    }

    /**
     * An empty buys list shows the placeholder and hides the refresh layout, so the swipe gesture
     * is unavailable until the list has entries.
     */
    public void selectBuysPanelView()
    {
        if (CAYUtil.GetInstance().GetBuysData().isEmpty())
        {
            empty_buys.setVisibility(View.VISIBLE);
            buys_refresh.setVisibility(View.GONE);
        }
        else
        {
            empty_buys.setVisibility(View.GONE);
            buys_refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("buyspanel","resume");
        // Redraws the list each time the fragment returns to the foreground, then refreshes the
        // title and reads the badge count again.
        UpdateList();
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        showNotificationNumbers(CAYUtil.GetInstance().getNotificationNumber(getActivity()));

    }

    /**
     * Public so other code can trigger a redraw after the shared buys list changes; it also ends
     * the pull-to-refresh spinner.
     */
    public void UpdateList()
    {
        if (buys_adapter != null)
        {
            buys_adapter.notifyDataSetChanged();
            // Stops the spinner started by a swipe; this runs only when the adapter exists.
            buys_refresh.setRefreshing(false);
        }
        // Runs even without an adapter, so the empty/list choice follows the current data size.
        selectBuysPanelView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Shared by every handler of the rating dialog; reset to 0 when a new dialog opens.
     */
    public float rating = 0.0f;
    public String review = "";
    /**
     * pos indexes the shared buys list and must be in range. rating is reset so stars left from a
     * previous dialog are not sent again.
     */
    public void showRating(int pos){
        rating = 0.0f;
        // Captured by every handler below; their success paths write isPrompted and starRating
        // back into this item.
        CAYSaleData saleData = CAYUtil.GetInstance().GetBuysData().get(pos);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog; only skip, a reply, a network error or
        // the delayed close after success dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_rating);
        // A transparent window background lets the layout's own shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        RelativeLayout layout_content;
        RelativeLayout layout_excellence;
        RelativeLayout layout_feedback;
        RelativeLayout layout_after_feedback;
        TextView txt_pastorder;
        TextView txt_username;
        TextView txt_product;
        RatingBar rating_bar;
        TextView txt_skip;
        Button continue_btn;
        TextView txt_cancel;
        Button btn_continue;
        EditText txt_review;


        layout_content = dialog.findViewById(R.id.layout_content);
        layout_excellence = dialog.findViewById(R.id.layout_excellence);
        layout_feedback = dialog.findViewById(R.id.layout_feedback);
        layout_after_feedback = dialog.findViewById(R.id.layout_after_feedback);
        txt_pastorder = (TextView) dialog.findViewById(R.id.txt_pastorder);
        txt_username= (TextView) dialog.findViewById(R.id.txt_username);
        txt_product = (TextView) dialog.findViewById(R.id.txt_product);
        rating_bar = (RatingBar) dialog.findViewById(R.id.rating_bar);
        txt_skip = (TextView) dialog.findViewById(R.id.txt_skip);
        continue_btn = (Button) dialog.findViewById(R.id.continue_btn);
        txt_cancel =  dialog.findViewById(R.id.txt_cancel);
        btn_continue = (Button) dialog.findViewById(R.id.btn_continue);
        txt_review =  dialog.findViewById(R.id.txt_review);



        // Opens on the star-picking layout; the other three layouts are shown later depending on
        // the rating and the reply.
        layout_content.setVisibility(View.VISIBLE);
        layout_excellence.setVisibility(View.GONE);
        layout_feedback.setVisibility(View.GONE);
        layout_after_feedback.setVisibility(View.GONE);


        String txt_productname = saleData.itemName;
        String txt_username_string = "by "+saleData.sellerName;
        String txt_pastorder_string = "Please rate your past order ";
        txt_pastorder.setText(txt_pastorder_string);
        // The view named txt_username receives the item name and txt_product receives "by" plus
        // the seller name.
        txt_username.setText(txt_productname);
        txt_product.setText(txt_username_string);


        rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating_worth, boolean fromUser) {
                // Only user-made changes are stored, so setting the bar from code does not change
                // rating.
                if(fromUser){
                    rating = rating_worth;

                }
            }
        });
        // Closes without a request, so saleData stays unchanged and the order can be rated later.
        txt_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close the dialog
                dialog.cancel();

            }
        });

        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rating of 0 means no star was picked; the tap then does nothing and the button
                // stays enabled.
                if(rating != 0.0f) {
                    // Disabled once stars are chosen so a double tap cannot post the rating twice.
                    continue_btn.setEnabled(false);
                    // Three stars or fewer, for example 2.5, opens the feedback layout for a
                    // written review. Above three, for example 3.5, the rating is posted at once.
                    // The button stays disabled in both branches.
                    if (rating <= 3.0f) {
                        layout_excellence.setVisibility(View.GONE);
                        layout_content.setVisibility(View.GONE);
                        layout_feedback.setVisibility(View.VISIBLE);
                        layout_after_feedback.setVisibility(View.GONE);


                    } else {
                        Log.e("rating", String.valueOf(rating));
                        Log.e("rating string", String.valueOf(Math.round(rating)));
                        // send the star rating for this order's feed together with the user details
                        Map<String, String> userdata = new HashMap<String, String>();

                        // Items with parentId 0 send their own feedID; otherwise the parent id is
                        // sent, for example parentId 42 sends "42".
                        if (saleData.parentId == 0)
                            userdata.put("feed_id", saleData.feedID);
                        else
                            userdata.put("feed_id", String.valueOf(saleData.parentId));
                        userdata.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        userdata.put("user_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
                        userdata.put("order_id", saleData.orderID);
                        userdata.put("is_vendor_feed", String.valueOf(saleData.isVendorFeed));
                        // Math.round on a float gives an int rounded half up, so 3.5 is sent as
                        // "4" and 4.5 as "5".
                        userdata.put("star_rating", String.valueOf(Math.round(rating)));

                        // A direct high rating is posted with an empty review.
                        userdata.put("review", "");

                        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The reply's "response" field is compared without regard to
                                    // case; a missing field throws JSONException and takes the
                                    // catch path.
                                    if(response.getString("response").equalsIgnoreCase("OK")){
                                        layout_excellence.setVisibility(View.VISIBLE);
                                        layout_content.setVisibility(View.GONE);
                                        layout_feedback.setVisibility(View.GONE);
                                        layout_after_feedback.setVisibility(View.GONE);
                                        // Updates the in-memory item so the list row reflects the
                                        // rating once UpdateList runs.
                                        saleData.isPrompted = true;
                                        saleData.starRating = Math.round(rating);

                                        // Keeps the thank-you layout on screen for 3000 ms before
                                        // closing and redrawing. The Handler uses the looper of
                                        // the thread this callback runs on.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.cancel();
                                                UpdateList();
                                            }
                                        }, 3000);

                                    }else{
                                        // Any reply other than "OK" closes the dialog and leaves
                                        // saleData untouched, so the order can be rated again.
                                        Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                                        toast.show();
                                        dialog.cancel();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                                    toast.show();
                                    dialog.cancel();
                                }
                            }
                        };
                        // On a network or server error the dialog is closed the same way as a
                        // rejected reply.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.cancel();
                                Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                                toast.show();

                            }
                        };
                        CAYRestCallManager.PostRequestWithUserParams(
                                BuysPanel.this.getActivity(),
                                "user/feed/post/rate",
                                userdata,
                                listener,
                                errorListener
                        );


                    }

                }
            }
        });



        // Posts whatever rating currently holds, rounded, with an empty review. If no star was
        // picked this sends "0".
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so a second tap cannot post twice; it is not enabled again because
                // every outcome closes the dialog.
                txt_cancel.setEnabled(false);


                Map<String, String> userdata = new HashMap<String, String>();
                if (saleData.parentId == 0)
                    userdata.put("feed_id", saleData.feedID);
                else
                    userdata.put("feed_id", String.valueOf(saleData.parentId));
                userdata.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                userdata.put("user_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
                userdata.put("order_id", saleData.orderID);
                userdata.put("is_vendor_feed", String.valueOf(saleData.isVendorFeed));
                userdata.put("star_rating", String.valueOf(Math.round(rating)));
                userdata.put("review", "");

                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On success this path closes right away and refreshes, with no
                            // thank-you layout.
                            if(response.getString("response").equalsIgnoreCase("OK")){
                                saleData.isPrompted = true;
                                saleData.starRating = Math.round(rating);
                                dialog.cancel();
                                UpdateList();

                            }else{
                                Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                                toast.show();
                                dialog.cancel();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                            toast.show();
                            dialog.cancel();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.cancel();
                        Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                };

                CAYRestCallManager.PostRequestWithUserParams(
                        BuysPanel.this.getActivity(),
                        "user/feed/post/rate",
                        userdata,
                        listener,
                        errorListener
                );
            }
        });
        // Sends the star rating together with the written review typed in the feedback layout.
        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_continue.setEnabled(false);

                // The text is trimmed and kept in the review field; an empty review is still
                // posted.
                review = txt_review.getText().toString().trim();
                Log.e("rev","r"+review);

                // send the star rating and the written review for this order's feed
                Map<String, String> userdata = new HashMap<String, String>();

                if(saleData.parentId == 0)
                    userdata.put("feed_id",saleData.feedID);
                else
                    userdata.put("feed_id", String.valueOf(saleData.parentId));
                userdata.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                userdata.put("user_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
                userdata.put("order_id",saleData.orderID);
                userdata.put("is_vendor_feed", String.valueOf(saleData.isVendorFeed));
                userdata.put("star_rating", String.valueOf(Math.round(rating)));

                userdata.put("review",review);

                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("response").equalsIgnoreCase("OK")){
                                layout_excellence.setVisibility(View.GONE);
                                layout_content.setVisibility(View.GONE);
                                layout_feedback.setVisibility(View.GONE);
                                // Shows the post-feedback confirmation layout instead of the one
                                // used for high ratings.
                                layout_after_feedback.setVisibility(View.VISIBLE);
                                saleData.isPrompted = true;
                                saleData.starRating = Math.round(rating);

                                // Same 3000 ms pause as the high-rating path before closing and
                                // redrawing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.cancel();
                                        UpdateList();
                                    }
                                }, 3000);

                            }else{
                                Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                                toast.show();
                                dialog.cancel();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                            toast.show();
                            dialog.cancel();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.cancel();
                        Toast toast = Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                };
                CAYRestCallManager.PostRequestWithUserParams(
                        BuysPanel.this.getActivity(),
                        "user/feed/post/rate",
                        userdata,
                        listener,
                        errorListener
                );




            }


        });

        // Shown only after every listener is attached, so no tap can reach a view without a
        // handler.
        dialog.show();
    }

    /**
     * Opens the chat screen for the tapped order, passing order_id and row position and marking it
     * as not opened from a deep link.
     */
    @Override
    public void OnChatClicked(View buttonView, int position,int order_id) {
        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
        chatIntent.putExtra("order_id",order_id);
        chatIntent.putExtra("position",position);
        chatIntent.putExtra("deeplink", false);
        startActivity(chatIntent);
    }

    /**
     * Opens the rating dialog for the tapped row; position indexes the same buys list that
     * showRating reads.
     */
    @Override
    public void OnReviewClicked(View buttonView, int position,int order_id) {

        showRating(position);
    }
}
