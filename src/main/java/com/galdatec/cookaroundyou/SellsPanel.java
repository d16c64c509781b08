/*
 * Shows the seller's own sales as an expandable list, where each group is a listing and each child
 * an order on it, all read from the shared data that CAYUtil holds. The header shows the apartment
 * name and a notification badge. The badge is set from a stored count when the view is built and
 * on every resume, and is then kept current by a SharedViewModel observer. The adapter calls back
 * into this fragment with group and order indices. Each callback shows a confirm dialog (the
 * forced variant skips it), posts to the server, then changes the item's state and redraws. Some
 * actions set the new state before the request and revert it on failure. Others set it only when
 * the server answers OK. A feed-count snapshot taken when a re-post screen opens is checked in
 * onResume to decide whether to jump to the home panel.
 */
package com.galdatec.cookaroundyou;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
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
 * Receives the adapter's row actions. Each index it is given is used against
 * CAYUtil.GetInstance().GetSellsData() again, so adapter positions must match that list's order.
 */
public class SellsPanel extends Fragment implements CAYSellsAdapter.CAYSellsAdapterListener
{
    private SwipeRefreshLayout sells_refresh = null;
    private View empty_sells = null;
    private ExpandableListView sells_recycler = null;
    private CAYSellsAdapter sells_adapter = null;

    /**
     * -1 means no snapshot has been taken. Only OnRePostRequested sets a real value, and onResume
     * reads it and then resets it to -1.
     */
    private int feedCount = -1;
    private TextView action_text = null;
    ImageView sells_action_bell_img;
    TextView sells_bell_textview;
    int notificationNum=0;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across activity recreation, so fields such as feedCount
        // survive, while onCreateView still rebuilds every view reference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View sells_panel_view = inflater.inflate(R.layout.sells_panel, container, false);

        action_text = (TextView) sells_panel_view.findViewById(R.id.sells_action_text);
        // Set here for the first display and again in onResume, so a change of apartment made on
        // another screen shows when the user returns.
        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        sells_action_bell_img=sells_panel_view.findViewById(R.id.sells_action_bell_img);
        sells_bell_textview=sells_panel_view.findViewById(R.id.sells_bell_textview);

        //firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Logs a screen-view event with a fixed screen name and class, once each time the view is
        // created.
        Bundle params=new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME,"Sellslist");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS,"SellsPanel");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,params);

        // Seeds the badge from the stored count. The LiveData observer below then overrides it
        // whenever the shared count changes.
        notificationNum = CAYUtil.GetInstance().getNotificationNumber(getActivity());
        showNotificationNumbers(notificationNum);

        //display notification count
        SharedViewModel sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        // Bound to the view's lifecycle owner rather than the fragment, so updates stop once this
        // view is destroyed and cannot touch a stale TextView. A count of 0 hides the badge, and
        // any other value shows it with the number.
        sharedViewModel.getCount().observe(getViewLifecycleOwner(), count -> {
            Log.e("count observer s", String.valueOf(count));
            if (count == 0) {
                sells_bell_textview.setVisibility(View.GONE);
            } else {
                sells_bell_textview.setVisibility(View.VISIBLE);
                sells_bell_textview.setText(String.valueOf(count));
            }
        });

        sells_recycler = (ExpandableListView) sells_panel_view.findViewById(R.id.sells_recycler_view);
        // Built over the list GetSellsData() returns. Later notifyDataSetChanged calls only redraw
        // it, so edits made to the items in that list show up after each notify.
        sells_adapter = new CAYSellsAdapter(CAYUtil.GetInstance().GetSellsData(), this.getActivity(), this);
        sells_recycler.setAdapter(sells_adapter);

        sells_refresh = (SwipeRefreshLayout) sells_panel_view.findViewById(R.id.sells_refresh);
        // Pulling down asks CAYUtil to reload feeds through the host activity, which must be a
        // MainScreen or the cast fails. The spinner is cleared in UpdateList, not here.
        sells_refresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {  @Override

        public void onRefresh() { CAYUtil.GetInstance().GetFeeds(getActivity(), (MainScreen) getActivity()); }});
        empty_sells = sells_panel_view.findViewById(R.id.empty_sells);

        // Chooses between the empty placeholder and the list before the first display.
        selectSellsPanelView();


        // The bell opens the notifications screen. The badge is refreshed from the stored count in
        // onResume when the user comes back.
        sells_action_bell_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),NotificationsActivity.class);
                startActivity(intent);
            }
        });

        return sells_panel_view;
    }

    /**
     * Applies the same rule as the LiveData observer: 0 hides the badge, and anything else shows
     * the number.
     */
    private void showNotificationNumbers(int count) {
        if (count == 0) {
            sells_bell_textview.setVisibility(View.GONE);
        } else {
            sells_bell_textview.setVisibility(View.VISIBLE);
            sells_bell_textview.setText(String.valueOf(count));
        }
    }

    /**
     * Swaps the placeholder and the list by whether sells data is empty. Because the whole
     * SwipeRefreshLayout is hidden when the list is empty, pull-to-refresh is not available in
     * that state.
     */
    public void selectSellsPanelView() {
        if (CAYUtil.GetInstance().GetSellsData().isEmpty()) {
            empty_sells.setVisibility(View.VISIBLE);
            sells_refresh.setVisibility(View.GONE);
        } else {
            empty_sells.setVisibility(View.GONE);
            sells_refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnRePostRequested(View rePostView, int index) {
        // Opens the posting screen in sale mode, pre-filled from the listing at this index.
        Intent intent = new Intent(getActivity(), PostFeedScreen.class);
        intent.putExtra("sale", true);
        intent.putExtra("index", index);
        getActivity().startActivity(intent);

        // Snapshot of the feed count, taken as the posting screen is launched. onResume compares
        // against it to see whether a new feed appeared.
        this.feedCount = CAYUtil.GetInstance().GetFeedData().size();
    }

    @Override
    public void OnOrderMarkedAsReady(View buttonView, int index) {
        // The index picks the listing group. Its feedData decides whether the prompt asks about
        // pickup or delivery.
        final CAYFeedData feedData = CAYUtil.GetInstance().GetSellsData().get(index).feedData;
        String message = null;
        if(feedData.isPickup) {
            message = "Is the order ready for pickup?";
        } else {
            message = "Is the order ready for delivery?";
        }
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(getActivity(), "CONFIRM", "CANCEL", "ORDER READY",
                message, new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {
                        // Optimistic update: the row shows as ready before the request is sent. A
                        // non-OK reply, a missing "response" key or a network error each set it
                        // back to false and redraw.
                        feedData.orderReady = true;
                        sells_adapter.notifyDataSetChanged();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("feed_id", feedData.feedID);
                        // Concatenation turns the boolean into the text "true", since the params
                        // map holds only strings.
                        params.put("order_ready", ""+feedData.orderReady);
                        CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/ready", params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            String responseString = response.getString("response");
                                            if(responseString.equalsIgnoreCase("OK") ) {
                                                Log.e("ordeready","ok");
                                                // On success the whole feed is reloaded from the
                                                // server rather than only this row being patched.
                                                CAYUtil.GetInstance().GetFeeds(getActivity(), (MainScreen) getActivity());
                                            } else  {
                                                feedData.orderReady = false;
                                                sells_adapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            feedData.orderReady = false;
                                            sells_adapter.notifyDataSetChanged();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        feedData.orderReady = false;
                                        sells_adapter.notifyDataSetChanged();
                                    }
                                });
                    }
        }, null);
    }


    @Override
    public void OnForcedMarkedAsReady(int index) {
        // Same request and rollback as OnOrderMarkedAsReady, but with no confirm dialog, so the
        // row is marked ready at once.
        final CAYFeedData feedData = CAYUtil.GetInstance().GetSellsData().get(index).feedData;
        feedData.orderReady = true;
        sells_adapter.notifyDataSetChanged();
        Map<String, String> params = new HashMap<String, String>();
        params.put("feed_id", feedData.feedID);
        params.put("order_ready", ""+feedData.orderReady);
        CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/ready", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String responseString = response.getString("response");
                            if(responseString.equalsIgnoreCase("OK") ) {
                                Log.e("forcedMarked","ok");
                                CAYUtil.GetInstance().GetFeeds(getActivity(), (MainScreen) getActivity());
                            } else  {
                                feedData.orderReady = false;
                                sells_adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            feedData.orderReady = false;
                            sells_adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        feedData.orderReady = false;
                        sells_adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void OnEndSale(View view, final int position) {

        final CAYFeedData feedData = CAYUtil.GetInstance().GetSellsData().get(position).feedData;
        // Captured when the dialog opens, not when it is confirmed. If it opens at 1000 s and is
        // confirmed at 1030 s, closing_time is sent as 1000.
        final long curreTime = CAYUtil.GetInstance().GetTimeInSeconds();
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(getActivity(), "CONFIRM", "CANCEL", "END SALE",
                "Do you want to end this sale?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The listing is ended by posting an edit that sets its closing time to now.
                Map<String, String> params = new HashMap<String, String>();
                params.put("feed_id", feedData.feedID);
                params.put("closing_time", "" + curreTime);


                CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/edit", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    String responseString = response.getString("response");
                                    if (responseString.equalsIgnoreCase("OK")) {
                                        // The local closing time changes only after an OK reply.
                                        // Nothing was changed before the request, so a failure is
                                        // only logged and the row stays open.
                                        feedData.itemClosingTime = curreTime;
                                        sells_adapter.notifyDataSetChanged();
                                        Log.e("response","ok");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("response","exceptiom cath");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("response","error volley");
                    }
                });
            }
        }, null);
    }

    @Override
    public void OnOrderAccepted(View orderView, int groupID, int orderIndex) {

        // groupID picks the listing and orderIndex picks the order within that listing's saleData.
        final  CAYSaleData saleData = CAYUtil.GetInstance().GetSellsData().get(groupID).saleData.get(orderIndex);
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(getActivity(), "CONFIRM", "CANCEL", "ACCEPT",
                "Do you want to accept the order ?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        params.put("order_id",saleData.orderID);
                        // Status 1 is sent for acceptance. The local status is not changed until
                        // the reply arrives.
                        params.put("order_status", "1");

                        CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/order/update-status", params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            String responseString = response.getString("response");
                                            if(responseString.equalsIgnoreCase("OK") ) {
                                                // Confirmed by the server, so the order now shows as
                                                // accepted.
                                                saleData.order_status = 1;
                                                sells_adapter.notifyDataSetChanged();
                                                Log.e("test","ok");
                                            } else  {
                                                // Any failure path sets the status to 0, whatever it
                                                // held before the request.
                                                saleData.order_status = 0;
                                                sells_adapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            saleData.order_status = 0;
                                            sells_adapter.notifyDataSetChanged();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        saleData.order_status = 0;
                                        sells_adapter.notifyDataSetChanged();
                                    }
                                });

                    }
                }, null);
    }

    @Override
    public void OnReviewClicked(View view, int index, String buyerName) {

        // Passes the row index and the buyer's name to the review screen as the extras "position"
        // and "name".
        Intent intent = new Intent(getActivity(), ReviewDetailActivity.class);
        intent.putExtra("position", index);
        intent.putExtra("name", buyerName);
        startActivity(intent);
    }

    @Override
    public void OnDeliveredMarked(View view, int groupID, int orderIndex) {
        // Same group and order lookup as OnOrderAccepted.
        final  CAYSaleData saleData = CAYUtil.GetInstance().GetSellsData().get(groupID).saleData.get(orderIndex);
        String displayMsg = "Have you delivered the order to " + saleData.buyerName + " at " + saleData.buyerAddress +"?";
        // For pickup orders the delivery question is replaced with one asking whether the buyer
        // collected the order.
        if(saleData.isPickup) {
            displayMsg = "Has " + saleData.buyerName + " from " + saleData.buyerAddress+" picked up the order?";
        }
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(getActivity(), "CONFIRM", "CANCEL", "DELIVER",
                displayMsg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Optimistic: status 3 is shown before the request. Every failure path
                        // sets it to 2, not to whatever value it held before.
                        saleData.order_status = 3;
                        sells_adapter.notifyDataSetChanged();

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        params.put("order_id",saleData.orderID);
                        params.put("order_status", "3");

                        CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/order/update-status", params,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            String responseString = response.getString("response");
                                            // status was already set optimistically; revert on failure
                                            if(!responseString.equalsIgnoreCase("OK") ) {
                                                saleData.order_status = 2;
                                                sells_adapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            saleData.order_status = 2;
                                            sells_adapter.notifyDataSetChanged();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        saleData.order_status = 2;
                                        sells_adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                }, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list and re-picks the empty or list view, picking up any data changes made
        // while another screen was in front.
        UpdateList();

        action_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        // Re-reads the stored count, because the notifications screen opened from the bell may
        // have changed it.
        showNotificationNumbers(CAYUtil.GetInstance().getNotificationNumber(getActivity()));

        int currFeedCount = CAYUtil.GetInstance().GetFeedData().size();
        // feedCount is -1 unless OnRePostRequested took a snapshot, so this switches to the home
        // panel just once, after a re-post added a feed. With a snapshot of 4 and 5 feeds now, it
        // switches; so does a snapshot of 0 with 1 feed now.
        if(this.feedCount >= 0 && currFeedCount > this.feedCount) {
            ((MainScreen)getActivity()).ShowHomePanel(true);
        }

        // Reset on every resume, whether or not the switch happened, so later resumes never
        // compare against an old snapshot.
        this.feedCount = -1;
    }

    /**
     * Can be called from outside this fragment after the sells data changes. It redraws the rows,
     * stops the pull-to-refresh spinner, and updates the empty or list choice.
     */
    public void UpdateList() {
        // The adapter exists only after onCreateView has run. Until then the redraw and the
        // spinner reset are skipped.
        if(this.sells_adapter != null) {
            this.sells_adapter.notifyDataSetChanged();
            this.sells_refresh.setRefreshing(false);
        }

        selectSellsPanelView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
