/*
 * Runs the home feed screen: it lists the shared feed in a RecyclerView through CAYFeedAdapter and
 * answers the adapter's callbacks for like, share, delete, buy, request and opening details. A
 * filter dialog sets one of five mode flags, and postFilter turns the flag into a filter key for
 * the adapter. When the view is built, a queue of past orders that need a rating is collected, and
 * rating dialogs are shown one at a time until the queue is empty. Server calls go through
 * CAYRestCallManager.PostRequestWithUserParams, and results are reported by Toast or Snackbar.
 * onAttach must store the host activity before the click handlers and intents use it.
 */
package com.galdatec.cookaroundyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galdatec.cookaroundyou.activity.CatelogDetailedScreen;
import com.galdatec.cookaroundyou.viewmodel.SharedViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CAYFeedAdapter.CAYFeedAdapterListener, so the adapter built in AddVendorDataFunction
 * reports row taps and its filtered item count back to this panel.
 */
public class HomePanel extends Fragment implements CAYFeedAdapter.CAYFeedAdapterListener {
	
	private SwipeRefreshLayout                                  home_refresh = null;
	private View                                                no_feed = null;
	private CAYFeedAdapter                                      all_feed_adapter = null;
	private RecyclerView                                        all_feed_recycler = null;
	public Activity                                             activity;
	private FloatingActionButton                                invite_friends = null;
	private FloatingActionButton                                fab_share = null;
	private FloatingActionButton                                fab_recommend = null;
	/**
	 * Guards against opening FeedDetailScreen twice from fast taps on the comment or feed
	 * handlers; onResume clears it.
	 */
	private boolean                                             feed_detail_open = false;
	/**
	 * Set in onCreateView; onResume refetches the feed only while it is true.
	 */
	private boolean                                             firstOpenFlag = false;
	TextView actionbar_text,no_post_found;
	RelativeLayout relativeLayout;
	/**
	 * Filter mode flags. Each filter apply sets exactly one of them, and isAllP starts true, so
	 * the panel starts unfiltered.
	 */
	Boolean isSaleP = false, isApartP = false, isAllP = true, isMyP = false, isVendor = false;
	ImageButton filter_btn;
	Boolean isVendorDetailPage = false;
	/**
	 * Index into GetFeedData, found by id in the like, share, delete and request handlers. When no
	 * non-vendor entry matches, it keeps the value from the previous lookup.
	 */
	int indexpos = 0;
	/**
	 * Delivery time in whole seconds since the epoch, computed by convertDateTime and passed on to
	 * requestFeed.
	 */
	private long dateTime = 0;
	ImageView home_action_bell_img;
	TextView home_bell_textview;
	/**
	 * True while the floating share and recommend menu is open; the invite_friends click flips it.
	 */
	boolean isRotate = false;
	FrameLayout framelayout_home;
	private LinearLayout layout_share, layout_recommend;

    /**
     * Feed entry that requestFeed is building an order for.
     */
    private CAYFeedData data=null;
	private ArrayList<CAYFeedData> feedDataV = null;
	/**
	 * feed_id, item_name and username are filled by the share and delete handlers; the store
	 * fields are filled by the recommend dialog and read by sendVendorRecommendation.
	 */
	String feed_id = "", item_name = "", username = "",storeName="",contactPerson="",
	contactNumber="",storeCategory="";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * The first entry is a hint rather than a category: the recommend dialog drops it on the first
	 * touch, and the dialog's apply rejects it if it is still chosen.
	 */
	private String[] categories = {"Store Category","Fish","Grocery","Snacks","Other"};

	/**
	 * Date picked in the request dialog; Tmonth is zero-based, as Calendar and DatePicker use it.
	 */
	int Tday = 0, Tmonth = 0, Tyear = 0;
	/**
	 * Hour (0 to 23) and minute picked in the request dialog's time picker.
	 */
	int Thour = 0, Tminute = 0;
	int notificationNum = 0;

	/**
	 * rating and review are fields shared by every rating dialog; showRating resets rating to 0.
	 */
	public float rating = 0;
	/**
	 * Trimmed text from the feedback box, sent with low ratings.
	 */
	public String review = "";
	/**
	 * Queue of positions in GetBuysData whose orders still need a rating. The rating dialog always
	 * handles index 0, and that entry is removed only after the server answers OK.
	 */
	ArrayList<Integer> showIndexes = new ArrayList<>();

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public HomePanel() {                
	//Empty Constructor
	}
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so the filter flags and the rating
		// queue survive while onCreateView rebuilds the views.
		setRetainInstance(true);
	    }
	    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Binds the views, sets up the badge, the deep link, the rating queue, the menu and the feed
	 * list. home_refresh is looked up before selectHomePanelView runs, because that method changes
	 * its visibility.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.home_panel,container,false);
		relativeLayout=root.findViewById(R.id.home_feed);
		filter_btn = (ImageButton)root.findViewById(R.id.home_action_filter);
		actionbar_text = (TextView) root.findViewById(R.id.home_action_text);
		no_post_found=(TextView)root.findViewById(R.id.no_post_found);
		home_action_bell_img = root.findViewById(R.id.home_action_bell_img);
		home_bell_textview = root.findViewById(R.id.home_bell_textview);
		invite_friends = root.findViewById(R.id.invite_friends);
		all_feed_recycler		 = (RecyclerView) root.findViewById(R.id.recycler_view);
		no_feed = root.findViewById(R.id.no_feed);
		FloatingActionButton invite_btn = root.findViewById(R.id.invite_btn);
		fab_share = root.findViewById(R.id.fab_share);
		fab_recommend = root.findViewById(R.id.fab_recommend);
		layout_share = root.findViewById(R.id.layout_share);
		layout_recommend = root.findViewById(R.id.layout_recommend);
		framelayout_home = root.findViewById(R.id.framelayout_home);

		actionbar_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
		// Logs a screen view with fixed screen name and class values.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "HomeScreen");
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomePanel");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

		// Shows the stored notification count at once; the observer below replaces it whenever the
		// shared count changes.
		notificationNum = CAYUtil.GetInstance().getNotificationNumber(getActivity());
		showNotificationNumbers(notificationNum);

		CAYUtil.GetInstance().setHomeParametersForShowCase(getActivity(),invite_friends,home_action_bell_img,filter_btn);
		SharedViewModel sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
		// Bound to the view lifecycle owner, so updates stop when this view is destroyed. A count
		// of 0 hides the badge.
		sharedViewModel.getCount().observe(getViewLifecycleOwner(), count -> {
			Log.e("count observer h", String.valueOf(count));
			if(count == 0){
				home_bell_textview.setVisibility(View.GONE);}
			else{
				home_bell_textview.setVisibility(View.VISIBLE);
				home_bell_textview.setText(String.valueOf(count));}
		});

		ViewAnimation.init(layout_recommend);
		ViewAnimation.init(layout_share);
		// The rebuilt menu starts closed, also in a retained panel whose menu was open.
		isRotate = false;

		// A pending deep link is stored in CAYUtil as a feed id. An empty or "null" vid opens the
		// feed detail, and any other vid opens the catalog detail. The id is cleared afterwards so
		// that the next view build does not open it again. dataFid must be numeric, because
		// parseInt throws otherwise.
		String dataFid = CAYUtil.GetInstance().getDataFid();
		String vid = CAYUtil.GetInstance().getVid();
		Log.e("h-vid",vid);
		Log.e("h-fid",dataFid);
		if(!dataFid.equals("")) {
			int fid = Integer.parseInt(dataFid);
			if(vid.equals("null") || vid.equals("")) {
				Log.e("h","2");
				GoToFeedDetailPage(fid);
				CAYUtil.GetInstance().setDataFid("");
			}
			else {
				Log.e("h","1");
				GoToVendorDetailPage(fid);
				CAYUtil.GetInstance().setDataFid("");
			}
		}
		// Rebuilds the rating queue and may show the first rating dialog each time the view is
		// built.
		filterIndex();
		
		invite_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CAYUtil.GetInstance().InviteFriends(getActivity());
				
			}
		});


		invite_friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The value returned by rotateFab becomes the new open state. When open, the
				// overlay frame and both menu options are shown; when closed, they are hidden.
				isRotate = ViewAnimation.rotateFab(v, !isRotate);
				if (isRotate) {
					framelayout_home.setVisibility(View.VISIBLE);
					ViewAnimation.showIn(layout_recommend);
					ViewAnimation.showIn(layout_share);
				} else {
					framelayout_home.setVisibility(View.GONE);
					ViewAnimation.showOut(layout_recommend);
					ViewAnimation.showOut(layout_share);
				}
			}
		});

		fab_recommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showVendorRecommend();
			}
		});

		fab_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CAYUtil.GetInstance().InviteFriends(getActivity());
			}
		});
		
		// Uses a vertical LinearLayoutManager with the default item animations.
		all_feed_recycler.setHasFixedSize(true);
		RecyclerView.LayoutManager all_feed_layout_manager = new LinearLayoutManager(getActivity());
		all_feed_recycler.setLayoutManager(all_feed_layout_manager);
		all_feed_recycler.setItemAnimator(new DefaultItemAnimator());
		firstOpenFlag = true;
		// Binds the adapter before selectHomePanelView and postFilter use it.
		AddVendorDataFunction();
		home_refresh=(SwipeRefreshLayout)root.findViewById(R.id.home_refresh);
		home_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Asks CAYUtil to fetch the feeds again. The host activity is cast to MainScreen,
				// which throws ClassCastException under any other host.
				CAYUtil.GetInstance().GetFeeds(getActivity(), (MainScreen) getActivity());
				
			}
		});

		selectHomePanelView();
		filter_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilter();
			}
		});

		home_action_bell_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the activity stored by onAttach as the intent context.
				Intent i = new Intent(activity, NotificationsActivity.class);
				startActivity(i);
			}
		});

		return root;
		
	}

	/**
	 * Collects the positions of orders not yet prompted whose order_status is 3. For example, if
	 * five buys exist and only positions 1 and 4 qualify, showIndexes becomes [1, 4] and the total
	 * becomes 2. The current counter is reset to 0 before the first dialog increments it.
	 */
	public void filterIndex(){
		showIndexes.clear();
		for(int i = 0; i <CAYUtil.GetInstance().GetBuysData().size(); i++){
			CAYSaleData saleData = CAYUtil.GetInstance().GetBuysData().get(i);
			if (!saleData.isPrompted && saleData.order_status==3) {
				showIndexes.add(i);
			}
		}
		CAYUtil.GetInstance().setCurrentNum(0);
		CAYUtil.GetInstance().setTotalNum(showIndexes.size());
		checkAndShow();
	}

	/**
	 * Opens the next rating dialog only if the queue still holds an order; every path that removes
	 * the head calls it again.
	 */
	public void checkAndShow(){
		if(showIndexes.size() > 0) {
			showRating();
		}
	}

	/**
	 * Resets rating to 0, so Continue waits for a fresh user choice. It then increments the shared
	 * counter and builds a dialog that can't be cancelled for the order at the queue head. The
	 * dialog holds four panels: the stars, a thank-you, a review box and a closing note. Only one
	 * panel is visible at a time.
	 */
	public void showRating() {
		rating = 0;
		CAYUtil.GetInstance().setCurrentNum(CAYUtil.GetInstance().getCurrentNum()+1);
		final int position = showIndexes.get(0);
		final CAYSaleData saleData = CAYUtil.GetInstance().GetBuysData().get(position);

			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.custom_dialog_rating);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


			final RelativeLayout layout_content = dialog.findViewById(R.id.layout_content);
			final RelativeLayout layout_excellence = dialog.findViewById(R.id.layout_excellence);
			final RelativeLayout layout_feedback = dialog.findViewById(R.id.layout_feedback);
			final RelativeLayout layout_after_feedback = dialog.findViewById(R.id.layout_after_feedback);

			final TextView txt_pastorder = dialog.findViewById(R.id.txt_pastorder);
			final TextView txt_username = dialog.findViewById(R.id.txt_username);
			final TextView txt_product = dialog.findViewById(R.id.txt_product);
			final RatingBar rating_bar = dialog.findViewById(R.id.rating_bar);
			final TextView txt_skip = dialog.findViewById(R.id.txt_skip);
			final Button continue_btn = dialog.findViewById(R.id.continue_btn);
			final TextView txt_cancel = dialog.findViewById(R.id.txt_cancel);
			final Button btn_continue_sent = dialog.findViewById(R.id.btn_continue);
			final EditText txt_review = dialog.findViewById(R.id.txt_review);


			// The dialog always opens on the star panel.
			layout_content.setVisibility(View.VISIBLE);
			layout_excellence.setVisibility(View.GONE);
			layout_feedback.setVisibility(View.GONE);
			layout_after_feedback.setVisibility(View.GONE);

			String userName = saleData.itemName;
			String product = "by " + saleData.sellerName;

			// The counter is shown only while more than one order is queued. With [1, 4] the first
			// dialog reads "(1/2)"; after 1 is removed the queue has size 1, so the second dialog
			// shows the plain text.
			if(showIndexes.size() == 1){
				txt_pastorder.setText("Please rate your past order");
			} else {
				txt_pastorder.setText("Please rate your past order (" + CAYUtil.GetInstance().getCurrentNum() + "/" + CAYUtil.GetInstance().getTotalNum() + ")");
			}

			txt_username.setText(userName);
			txt_product.setText(product);

			rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
								  @Override
								  public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
									  // only ratings set by the user are kept
									  if (b) {
										  rating = v;
									  }
								  }
							  }
			);

			// Disabled at once so that a second tap can't send a duplicate request. Skip sends the
			// ids of every queued order in one request, but it does not remove them from
			// showIndexes or mark them prompted.
			txt_skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					txt_skip.setEnabled(false);

					int[] ordersids = new int[showIndexes.size()];
					for(int i = 0; i< showIndexes.size();i++){
						int pos = showIndexes.get(i);
						CAYSaleData saleData1 = CAYUtil.GetInstance().GetBuysData().get(pos);
						ordersids[i] = Integer.parseInt(saleData1.orderID);
					}
					Log.e("ids",Arrays.toString(ordersids));
					Map<String,String> postParams = new HashMap<>();
					// Arrays.toString gives a bracketed, comma-separated list, for example ids 12
					// and 15 become "[12, 15]".
					postParams.put("order_ids",Arrays.toString(ordersids));
					CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/rate/skip"
							, postParams, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if(response.getString("response").equalsIgnoreCase("OK")){
											dialog.cancel();
										}
										else {
											Toast.makeText(activity,"Try again later",Toast.LENGTH_SHORT).show();
											dialog.cancel();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(activity,"Try again later",Toast.LENGTH_SHORT).show();
									}

								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(activity,"Try again later",Toast.LENGTH_SHORT).show();
									dialog.cancel();
								}
							});
				}
			});

			// Does nothing until a star is chosen. A rating of 3 or less switches to the review
			// panel without any request. Above 3, it posts straight away with an empty review.
			continue_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(rating!=0){
						continue_btn.setEnabled(false);
						if(rating<=3){
							layout_excellence.setVisibility(View.GONE);
							layout_content.setVisibility(View.GONE);
							layout_feedback.setVisibility(View.VISIBLE);
							layout_after_feedback.setVisibility(View.GONE);
						}
						else {
							Log.e("rating",String.valueOf(rating));
							Log.e("rating string",String.valueOf(Math.round(rating)));
							final Map<String, String> postParams = new HashMap<>();
							// A parentId of 0 sends the order's own feed id; any other value sends
							// the parent's id instead.
							if(saleData.parentId==0){
								postParams.put("feed_id", saleData.feedID);
							}
							else {
								postParams.put("feed_id", String.valueOf(saleData.parentId));
							}
							postParams.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
							postParams.put("user_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
							postParams.put("order_id",saleData.orderID);
							postParams.put("is_vendor_feed",String.valueOf(saleData.isVendorFeed));
							// Rounded to a whole star: 4.5 becomes "5".
							postParams.put("star_rating", String.valueOf(Math.round(rating)));
							postParams.put("review","");
							CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/rate", postParams,
									new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject response) {
											try {
												// On OK the order is marked prompted with its
												// rounded stars and dropped from the queue. The
												// thank-you panel is shown, then after 3000 ms the
												// dialog closes and the next order, if any, is
												// shown.
												if (response.getString("response").equalsIgnoreCase("OK")) {
													layout_excellence.setVisibility(View.VISIBLE);
													layout_content.setVisibility(View.GONE);
													layout_feedback.setVisibility(View.GONE);
													layout_after_feedback.setVisibility(View.GONE);
													CAYUtil.GetInstance().GetBuysData().get(position).isPrompted = true;
													CAYUtil.GetInstance().GetBuysData().get(position).starRating = Math.round(rating);
													Log.e("review_data",postParams.toString());
													showIndexes.remove(0);
													// The no-argument Handler binds to the calling
													// thread's looper. Volley delivers responses on the
													// main thread, so the delayed close runs there.
													new Handler().postDelayed(new Runnable() {
														public void run() {

															dialog.cancel();
															checkAndShow();
														}
													}, 3000);
												} else {
													Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
													dialog.cancel();
												}

											} catch (JSONException e) {
												e.printStackTrace();
												Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
												dialog.cancel();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											dialog.cancel();
											Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
										}
									});

						}
					}
				}
			});

			// Posts the chosen stars with an empty review. On OK it closes at once and moves to
			// the next queued order, with no thank-you panel.
			txt_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txt_cancel.setEnabled(false);
					final Map<String, String> postParams = new HashMap<>();
					if(saleData.parentId==0){
						postParams.put("feed_id", saleData.feedID);
					}
					else {
						postParams.put("feed_id", String.valueOf(saleData.parentId));
					}
					postParams.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
					postParams.put("user_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
					postParams.put("order_id",saleData.orderID);
					postParams.put("is_vendor_feed",String.valueOf(saleData.isVendorFeed));
					postParams.put("star_rating", String.valueOf(Math.round(rating)));
					postParams.put("review","");
					CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/rate", postParams,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if (response.getString("response").equalsIgnoreCase("OK")) {
											CAYUtil.GetInstance().GetBuysData().get(position).isPrompted = true;
											CAYUtil.GetInstance().GetBuysData().get(position).starRating = Math.round(rating);
											showIndexes.remove(0);
											dialog.cancel();
											checkAndShow();
										} else {
											Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
											dialog.cancel();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
										dialog.cancel();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									dialog.cancel();
									Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
								}
							});
				}
			});

			// Sends the low rating together with the typed review. On OK it shows the closing note
			// for 3000 ms before moving to the next order.
			btn_continue_sent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					btn_continue_sent.setEnabled(false);

					review = txt_review.getText().toString().trim();
					Log.e("rev","r" +review);
					final Map<String, String> postParams = new HashMap<>();
					if(saleData.parentId==0){
						postParams.put("feed_id", saleData.feedID);
					}
					else {
						postParams.put("feed_id", String.valueOf(saleData.parentId));
					}
					postParams.put("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
					postParams.put("user_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
					postParams.put("order_id",saleData.orderID);
					postParams.put("is_vendor_feed",String.valueOf(saleData.isVendorFeed));
					postParams.put("star_rating", String.valueOf(Math.round(rating)));
					postParams.put("review",review);

					CAYRestCallManager.PostRequestWithUserParams(getActivity(), "user/feed/post/rate", postParams,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if (response.getString("response").equalsIgnoreCase("OK")) {
											layout_excellence.setVisibility(View.GONE);
											layout_content.setVisibility(View.GONE);
											layout_feedback.setVisibility(View.GONE);
											layout_after_feedback.setVisibility(View.VISIBLE);
											CAYUtil.GetInstance().GetBuysData().get(position).isPrompted = true;
											CAYUtil.GetInstance().GetBuysData().get(position).starRating = Math.round(rating);
											showIndexes.remove(0);

											new Handler().postDelayed(new Runnable() {
												public void run() {
													dialog.cancel();
													checkAndShow();
												}
											}, 3000);
										} else {
											Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
											dialog.cancel();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
										dialog.cancel();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									dialog.cancel();
									Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
								}
							});

				}
			});

			dialog.show();
	}

    /**
     * Passes the same id as both "feed" and "feedid", and marks the launch as a deep link.
     */
    public void GoToFeedDetailPage(int fid){
		Intent i = new Intent(activity, FeedDetailScreen.class);
		i.putExtra("feed", fid);
		i.putExtra("feedid", fid);
		i.putExtra("comment", false);
		i.putExtra("deeplink",true);
		startActivity(i);
    }

    /**
     * Opens the catalog detail with the vendor id in both id extras and the deep-link flag set.
     */
    public void GoToVendorDetailPage(int vid) {
		Intent i = new Intent(activity, CatelogDetailedScreen.class);
		i.putExtra("feed", vid);
		i.putExtra("feedid", vid);
		i.putExtra("comment", false);
		i.putExtra("deeplink",true);
		startActivity(i);
	}
     
    /**
     * feedDataV holds the list reference that GetFeedData returns. Later changes made through
     * CAYUtil show in the list once the adapter is notified.
     */
    private void AddVendorDataFunction()
    {
		feedDataV = CAYUtil.GetInstance().GetFeedData();
		all_feed_adapter = new CAYFeedAdapter(feedDataV, getActivity(), HomePanel.this);
		all_feed_recycler.setAdapter(all_feed_adapter);
	
    }
    
    /**
     * Inserts only when pos is in 0 to size-1 of the list as it was before insertion; otherwise
     * the list is unchanged. For example, with size 3 and pos 1, the new entry goes to index 1 and
     * the old one moves to index 2.
     */
    private void AddvendorData(int pos, JSONObject vendor)
    {
		int size=CAYUtil.GetInstance().GetFeedData().size();
		for(int i=0;i<size;i++){
		if(pos==i){
		  CAYFeedData feedData=new CAYFeedData(vendor);
		  feedDataV.add(pos,feedData);
		 }
	  }
		Log.e("sizeafter",String.valueOf(CAYUtil.GetInstance().GetFeedData().size()));
    }

	/**
	 * Hides the badge for 0 and shows the number otherwise.
	 */
	private void showNotificationNumbers(int notificationNum) {
		if(notificationNum == 0){
			home_bell_textview.setVisibility(View.GONE);}
		else{
			home_bell_textview.setVisibility(View.VISIBLE);
			home_bell_textview.setText(String.valueOf(notificationNum));}
	}

   /**
    * Preselects the radio for the current mode. It checks apartment, then my posts, then sale,
    * then vendor, and falls back to all. Cancel leaves the flags as they are.
    */
   public void showFilter() {
	   Dialog dialog = new Dialog(getActivity());
	   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   dialog.setCancelable(false);
	   dialog.setContentView(R.layout.custom_dialog_home);
	   dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	   final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_grp);

	   RadioButton radioApandfilter = (RadioButton) radioGroup.findViewById(R.id.rb_my_apartment);
	   RadioButton radioBuyfilter = (RadioButton) radioGroup.findViewById(R.id.rb_post);
	   RadioButton radioSalefilter = (RadioButton) radioGroup.findViewById(R.id.rb_sale);
	   RadioButton radiovendorfilter = (RadioButton) radioGroup.findViewById(R.id.rb_vendor);
	   RadioButton radioallfilter = (RadioButton) radioGroup.findViewById(R.id.rb_all);
	   TextView cancel = (TextView) dialog.findViewById(R.id.dailog_cancel);
	   Button apply = (Button) dialog.findViewById(R.id.dailog_apply);

	   if (isApartP) {
		   radioApandfilter.setChecked(true);
	   } else {
		   if (isMyP) {
			   radioBuyfilter.setChecked(true);
		   } else {
			   if (isSaleP) {
				   radioSalefilter.setChecked(true);
			   } else {
				   if (isVendor) {
					   radiovendorfilter.setChecked(true);
				   } else {
					   radioallfilter.setChecked(true);
				   }
			   }

		   }
	   }

	   cancel.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   dialog.dismiss();
		   }
	   });

	   apply.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // Each case sets its own flag and clears the other four, then reapplies the filter
			   // before closing.
			   int checkedId = radioGroup.getCheckedRadioButtonId();
			   switch (checkedId) {
				   case R.id.rb_my_apartment:
					   isApartP = true;
					   isAllP = false;
					   isSaleP = false;
					   isMyP = false;
					   isVendor = false;
					   postFilter();
					   dialog.dismiss();
					   break;
				   case R.id.rb_post:
					   isMyP = true;
					   isApartP = false;
					   isAllP = false;
					   isSaleP = false;
					   isVendor = false;
					   postFilter();
					   dialog.dismiss();
					   break;
				   case R.id.rb_sale:
					   isSaleP = true;
					   isMyP = false;
					   isApartP = false;
					   isAllP = false;
					   isVendor = false;
					   postFilter();
					   dialog.dismiss();
					   break;
				   case R.id.rb_vendor:
					   isSaleP = false;
					   isMyP = false;
					   isApartP = false;
					   isAllP = false;
					   isVendor = true;
					   postFilter();
					   dialog.dismiss();
					   break;
				   case R.id.rb_all:
					   isAllP = true;
					   isSaleP = false;
					   isMyP = false;
					   isApartP = false;
					   isVendor = false;
					   postFilter();
					   dialog.dismiss();
					   break;
			   }
		   }

	   });
	   dialog.show();

   }

	/**
	 * Collects a store recommendation. The dialog closes only when validation passes, and the
	 * values are kept in fields for sendVendorRecommendation.
	 */
	public void showVendorRecommend() {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custom_recommend_store);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText store_name = (EditText) dialog.findViewById(R.id.store_name);
		final EditText contact_person = (EditText) dialog.findViewById(R.id.contact_person);
		final EditText contact_number = dialog.findViewById(R.id.contact_number);
		final Spinner spinner = dialog.findViewById(R.id.recommend_spinner);
		TextView cancel = (TextView) dialog.findViewById(R.id.recommend_cancel);
		Button apply = (Button) dialog.findViewById(R.id.recommend_continue);

		// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
		// remove(0) on it would throw UnsupportedOperationException.
		final List<String> categoryList = new ArrayList<>(Arrays.asList(categories));

		// Both the closed view and the drop-down rows use Roboto regular at 15sp.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				Typeface externalFont=ResourcesCompat.getFont(getContext(),R.font.roboto_regular);
				view.setTypeface(externalFont);
				view.setTextSize(15);
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				Typeface externalFont=ResourcesCompat.getFont(getContext(),R.font.roboto_regular);
				tv.setTypeface(externalFont);
				tv.setTextSize(15);
				return view;
			}
		};

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				storeCategory = categoryList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The "Store Category" hint entry is dropped on the first touch of the spinner
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After the hint is removed, the first real category becomes the choice. The
				// listener is removed so that this happens only once, and returning false lets the
				// spinner still open on this touch.
				categoryList.remove(0);
				storeCategory = categoryList.get(0);
				spinnerArrayAdapter.notifyDataSetChanged();
				spinner.setOnTouchListener(null);
				return false;
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: store name, a non-empty number, at least 10 characters, and
				// then a real category. For example, "98765" fails the length check. The contact
				// person may be empty.
				storeName = store_name.getText().toString().trim();
				contactPerson = contact_person.getText().toString().trim();
				contactNumber = contact_number.getText().toString().trim();
				if(storeName.isEmpty()){
					Toast.makeText(activity, "Please enter store name", Toast.LENGTH_SHORT).show();
				}
				else if(contactNumber.isEmpty()){
					Toast.makeText(activity, "Please enter contact number", Toast.LENGTH_SHORT).show();
				}
				else if(contactNumber.length() < 10){
					Toast.makeText(activity, "Please enter valid phone number", Toast.LENGTH_SHORT).show();
				}
				else if (storeCategory.equals("Store Category")){
					Toast.makeText(activity, "Please select store category", Toast.LENGTH_SHORT).show();
				}
				else {
					dialog.dismiss();
					sendVendorRecommendation();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Reads the store fields set by the recommend dialog, so it must run after a successful apply.
	 * The result is reported only as a toast.
	 */
	public  void sendVendorRecommendation(){
		Map<String, String> parameters = new HashMap<>();
		parameters.put("store_name", storeName);
		parameters.put("contact_person", contactPerson);
		parameters.put("contact_number", contactNumber);
		parameters.put("store_category", storeCategory);
		parameters.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
		parameters.put("user_apartment", CAYUtil.GetInstance().GetUserDataManager().GetApartmentID());

		CAYRestCallManager.PostRequestWithUserParams(getActivity(), "vendor/recommendation/post", parameters, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getString("response").equalsIgnoreCase("OK"))
					{
						Toast.makeText(activity, "Recommendation sent successfully", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(activity, "Try again later", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Collects the quantity and a delivery date and time for a feed item. The pickers write into
	 * the T fields, and the text boxes only show the formatted values.
	 */
	public void showRequestDialog(final int feedid){
		final Dialog rdialog = new Dialog(getActivity());
		rdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rdialog.setCancelable(false);
		rdialog.setContentView(R.layout.custom_dialog_request);
		rdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final EditText et_quantity = (EditText) rdialog.findViewById(R.id.et_quantity);
		final EditText et_date = (EditText) rdialog.findViewById(R.id.et_date);
		final EditText et_time = (EditText) rdialog.findViewById(R.id.et_time);
		// Not focusable, so a tap opens the picker instead of the keyboard.
		et_date.setFocusable(false);
		et_time.setFocusable(false);
		TextView cancel = (TextView) rdialog.findViewById(R.id.req_cancel);
		Button request = (Button) rdialog.findViewById(R.id.req_request);
		final Calendar cldr = Calendar.getInstance();
		int hour = cldr.get(Calendar.HOUR_OF_DAY);
		int minutes = cldr.get(Calendar.MINUTE);
		int Year = cldr.get(Calendar.YEAR);
		int Month = cldr.get(Calendar.MONTH);
		int Day = cldr.get(Calendar.DAY_OF_MONTH);

		et_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog mDatePicker = new DatePickerDialog(getContext(),
						AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datepicker, int selectedyear,
										  int selectedmonth, int selectedday) {
						Tyear = selectedyear;
						Tmonth = selectedmonth;
						Tday = selectedday;
						Calendar c = Calendar.getInstance();
						c.set(Tyear, Tmonth, Tday);
						Date currentLocalTime = new Date(c.getTimeInMillis());
						SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
						et_date.setText(date.format(currentLocalTime));
					}
				}, Year, Month, Day);
				// One second before now, so today can be picked but earlier days can't.
				mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
				mDatePicker.show();
			}
		});
		et_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),
						AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker timepicker, int selectedhour, int selectedmin) {
						Thour = selectedhour;
						Tminute = selectedmin;
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, Thour);
						c.set(Calendar.MINUTE, Tminute);
						Date currentLocalTime = new Date(c.getTimeInMillis());
						SimpleDateFormat date = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
						et_time.setText(date.format(currentLocalTime));
					}
				}, hour, minutes, false);
				mTimePicker.show();
			}
		});


		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rdialog.cancel();
			}
		});

		request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation checks only that each box has text. The Snackbar is attached to the
				// feed layout, not to the dialog.
				if (et_quantity.getText().toString().isEmpty()) {
					Snackbar.make(relativeLayout, "Enter Quantity", Snackbar.LENGTH_SHORT).show();
				} else if (et_date.getText().toString().isEmpty()) {
					Snackbar.make(relativeLayout, "Select Delivery Date", Snackbar.LENGTH_SHORT).show();
				} else if (et_time.getText().toString().isEmpty()) {
					Snackbar.make(relativeLayout, "Select Delivery Time", Snackbar.LENGTH_SHORT).show();
				} else {
					String quantity = et_quantity.getText().toString();
					// Uses the stored T fields, not the text boxes.
					convertDateTime(Tyear, Tmonth, Tday, Thour, Tminute, feedid, quantity);
					rdialog.cancel();
				}
			}
		});
		rdialog.show();
	}

	/**
	 * Calendar.getInstance keeps the current millisecond field, and integer division by 1000 drops
	 * it, so the result is whole seconds.
	 */
	public void convertDateTime(int year, int month, int day, int hour, int minutes, int feedid, String quantity) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minutes, 0);
		dateTime = cal.getTimeInMillis()/1000;
		requestFeed(dateTime, feedid, quantity);
	}



	/**
	 * Decides the empty state from the full feed list, not the filtered one. An empty list hides
	 * the filter, the refresh area and the menu button, and shows the no-feed view.
	 */
	public void selectHomePanelView() {

		if (CAYUtil.GetInstance().GetFeedData().isEmpty()) {
			no_feed.setVisibility(View.VISIBLE);
			filter_btn.setVisibility(View.GONE);
			home_refresh.setVisibility(View.GONE);
			invite_friends.hide();

		} else {
			no_feed.setVisibility(View.GONE);
			filter_btn.setVisibility(View.VISIBLE);
			home_refresh.setVisibility(View.VISIBLE);
			invite_friends.show();
		}
	}


	@Override
	public void OnBuyClicked(View caller, int pos,int pid) {
		Intent i = new Intent(activity, BuyScreen.class);
		i.putExtra("feed", pos);
		i.putExtra("feedid", pid);
		i.putExtra("is_Vendor", false);
		startActivity(i);

	}

	/**
	 * Finds the non-vendor row whose feedID equals pid. Vendor rows are skipped, so their ids are
	 * never parsed. The like is toggled locally and the count changed before the server call: an
	 * unliked row with 4 likes becomes liked with 5.
	 */
	@Override
	public void OnLikeClicked(View caller, int pos,int pid) {
		CAYUtil.GetInstance().setLiked(true);
		int list_size=CAYUtil.GetInstance().GetFeedData().size();
		for(int i=0; i<list_size;i++){
			if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()){
				int id=Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID);
				if(id==pid){
					indexpos=i;
					break;
				}

			}
		}
		CAYUtil.GetInstance().GetFeedData().get(indexpos).isUserLiked = !CAYUtil.GetInstance().GetFeedData().get(indexpos).isUserLiked;
		if (CAYUtil.GetInstance().GetFeedData().get(indexpos).isUserLiked) {
			CAYUtil.GetInstance().GetFeedData().get(indexpos).likeCount++;
		}

		else {
			CAYUtil.GetInstance().GetFeedData().get(indexpos).likeCount--;
		}
		all_feed_adapter.notifyDataSetChanged();
		// Sends the new liked state along with the row's parent and feed ids.
		CAYUtil.GetInstance().LikeFeed(
				getActivity(),
				CAYUtil.GetInstance().GetFeedData().get(indexpos).parentID,
				CAYUtil.GetInstance().GetFeedData().get(indexpos).feedID,
				CAYUtil.GetInstance().GetFeedData().get(indexpos).isUserLiked,
				false);
		
		
	}

	/**
	 * Opens the detail screen with the comment flag set, unless one is already being opened.
	 */
	@Override
	public void OnCommentClicked(View caller, int pos,int pid) {
		if (feed_detail_open)
			return;

		feed_detail_open = true;
		Intent i = new Intent(activity, FeedDetailScreen.class);
		i.putExtra("feed", pos);
		i.putExtra("comment", true);
		i.putExtra("deeplink",false);
		i.putExtra("feedid", pid);
		startActivity(i);
		
	}

	@Override
	public void OnFeedClicked(View caller, int pos,int pid) {
		if (feed_detail_open)
			return;

		feed_detail_open = true;
		Intent i = new Intent(activity, FeedDetailScreen.class);
		i.putExtra("feed", pos);
		i.putExtra("comment", false);
		i.putExtra("deeplink",false);
		i.putExtra("feedid", pid);
		startActivity(i);
		
	}

	@Override
	public void OnVendorClicked(View caller, int pos,int pid) {
		Intent i = new Intent(activity, VendorItemList.class);
		i.putExtra("feed", pos);
		i.putExtra("comment", false);
		i.putExtra("deeplink",false);
		i.putExtra("feedid", pid);
		startActivity(i);
	}

	/**
	 * Copies the matched row's id, item name and user name into fields, then hands them to
	 * PostShareWithImage with the tapped image view.
	 */
	@Override
	public void OnShareCliked(View caller, int pos,int pid,ImageView shareView) {
		int list_size=CAYUtil.GetInstance().GetFeedData().size();
		for(int i=0; i<list_size;i++){
			if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()){
				int id=Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID);
				if(id==pid){
					indexpos=i;
					break;
				}

			}
		}
		feed_id=CAYUtil.GetInstance().GetFeedData().get(indexpos).feedID;
		item_name=CAYUtil.GetInstance().GetFeedData().get(indexpos).itemName;
		username=CAYUtil.GetInstance().GetFeedData().get(indexpos).userName;
		CAYUtil.GetInstance().PostShareWithImage(getActivity(), feed_id, item_name, username,shareView);
	}

	/**
	 * Stores the feed id in a field before confirming, because the "Yes" listener reads it later.
	 */
	@Override
	public void OnDeleteClicked(View caller, int pos,int pid) {
		int list_size=CAYUtil.GetInstance().GetFeedData().size();
		for(int i=0; i<list_size;i++){
			if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()){
				int id=Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID);
				if(id==pid){
					indexpos=i;
					break;
				}

			}
		}
		feed_id=CAYUtil.GetInstance().GetFeedData().get(indexpos).feedID;
		CAYUtil.GetInstance().ShowDualActionAlertDialogue(
				getContext(), 
				"Yes",
				"Cancel",
				"Delete!",
				"Do you want to delete?",
				new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFeed(feed_id);
					}
				},
				new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}
		);
		
	}

	@Override
	public void OnLikeCountCliked(View caller, int pos,int pid) {
		
		Intent i = new Intent(activity, LikeUsersActivity.class);
		i.putExtra("position", pos);
		i.putExtra("feedid", pid);
		startActivity(i);
		
	}

	@Override
	public void OnRequestClicked(View caller, int pos,int pid) {
			showRequestDialog(pid);
	}

	/**
	 * Called by the adapter with the filtered item count. Zero items under a narrowing filter
	 * shows the no-post text and hides the list. Under the all filter the list stays visible, and
	 * selectHomePanelView handles the empty feed.
	 */
	@Override
	public void OnDataNotFound(int itemCount) {
		if(itemCount>0){
			no_post_found.setVisibility(View.GONE);
			all_feed_recycler.setVisibility(View.VISIBLE);
		} else {
			if(!isAllP) {
				no_post_found.setVisibility(View.VISIBLE);
				all_feed_recycler.setVisibility(View.GONE);
			}
			else {
				no_post_found.setVisibility(View.GONE);
				all_feed_recycler.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Leaving a detail screen lands here, so feed and comment taps work again.
		feed_detail_open = false;
		actionbar_text.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
		showNotificationNumbers(CAYUtil.GetInstance().getNotificationNumber(getActivity()));
		
		// This is used to update the newly added comments, likes, etc.
		if (firstOpenFlag == true)
		{
			CAYUtil.GetInstance().GetFeeds(
					getActivity(), 
					(MainScreen) getActivity());
			all_feed_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The null check covers calls made before onCreateView has bound the list.
	 */
	public void ScrollToTop()
	{
		if (all_feed_recycler != null) 
		{
			all_feed_recycler.scrollToPosition(0);
		}
	}
   /**
    * Maps the mode to an adapter filter key: apartment "1", my posts "2", sale "3", all "4" and
    * vendor "5". Flags are tested in the same order as showFilter. The refresh spinner is stopped,
    * and the empty-state views are updated even when no adapter exists.
    */
   public void postFilter(){
	   if(isApartP) {
		   if (all_feed_adapter != null) {
			   all_feed_adapter.getFilter().filter("1");
			   home_refresh.setRefreshing(false);
		   }
		   selectHomePanelView();
	   } else {
		   if(isMyP) {
			   if (all_feed_adapter != null) {
				   all_feed_adapter.getFilter().filter("2");
				   home_refresh.setRefreshing(false);
			   }
			   selectHomePanelView();
		   } else {
			   if(isSaleP) {
				   if (all_feed_adapter != null) {
					   all_feed_adapter.getFilter().filter("3");
					   home_refresh.setRefreshing(false);
				   }
				   selectHomePanelView();
			   } else{
				   if(isVendor) {
				   if (all_feed_adapter != null) {
					   all_feed_adapter.getFilter().filter("5");
					   home_refresh.setRefreshing(false);
				   }
				   selectHomePanelView();
				 } else{
					   if (all_feed_adapter != null) {
						   all_feed_adapter.getFilter().filter("4");
						   home_refresh.setRefreshing(false);
					   }
					   selectHomePanelView();
				   }
			   }
	   		}
	   }
   }
     
     /**
      * Always sends is_vendor_feed as "false". On OK it fetches the feeds again and redraws the
      * list; any failure shows "Try again later".
      */
     public void deleteFeed(String id)
     {
    	 final Map<String, String> postParams = new HashMap<String, String>();
            
    	 postParams.put("feed_id", id);
    	 postParams.put("is_vendor_feed", "false");
    	 CAYRestCallManager.PostRequestWithUserParams(getContext(), "user/feed/delete", postParams, new Response.Listener<JSONObject>() {
 		
    	 @Override
    	 public void onResponse(JSONObject jsonRes) {
    		 try {
    			 if (jsonRes.getString("response").equalsIgnoreCase("OK")) {
    				 Snackbar.make(relativeLayout, "Deleted", Snackbar.LENGTH_SHORT).show();
    				 CAYUtil.GetInstance().GetFeeds(
    						  getActivity(), 
    						  (MainScreen) getActivity());
    				 all_feed_adapter.notifyDataSetChanged();
    			 } else {
    				 Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();
    			 }
    		
    		 } catch (JSONException e1) {
    			 e1.printStackTrace();
    			 Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();
    		 }
    	 	}
    	 }, new Response.ErrorListener() {
    		
    	 @Override
    	 public void onErrorResponse(VolleyError error) {
    		 Snackbar.make(relativeLayout, "Try again later", Snackbar.LENGTH_SHORT).show();				
    	 	}
    	 });
     }

	public void requestFeed(long dateTime,int feedid, String qty) {

		// Suppose if actual price of product is 20 per piece and quantity is 2, then the price of each product order will be 40
		int quantity = Integer.parseInt(qty);

		String photoID = CAYUtil.GetInstance().getProfilePicPref(getActivity(), "userProImg");
		long pickupTime = dateTime;
		String itemname="";
		String text;
		boolean is_veg,byov,gpay;
		int isPickup=0;

		int list_size=CAYUtil.GetInstance().GetFeedData().size();
		for(int i=0; i<list_size;i++){
			if(!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()){
				int id=Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID);
				if(id==feedid){
					indexpos=i;
					break;
				}

			}
		}

		itemname=CAYUtil.GetInstance().GetFeedData().get(indexpos).itemName;
		data=CAYUtil.GetInstance().GetFeedData().get(indexpos);
		// The text reads "has requested", then the quantity, the item name, "for", and the time
		// from convertRequesttime.
		text="has requested "+qty+" "+itemname+ " for "+convertRequesttime(dateTime);
		is_veg = data.isVeg;
		byov=data.byov;
		gpay=data.gPayAccepted;
		if(data.isPickup){
			isPickup=1;
		}

		JSONObject itemJS = new JSONObject();
		try {
			// Uses the row's own feedID as parent_id when parentID parses to 0, and parentID
			// otherwise.
			if(Integer.parseInt(data.parentID)==0) {
				itemJS.put("parent_id",data.feedID);
			}
			else {
				itemJS.put("parent_id",data.parentID);
			}
			itemJS.put("item_image",data.item_img);
			itemJS.put("item_name", itemname);
			itemJS.put("item_description", data.itemDescription);
			itemJS.put("user_id", data.userID);
			itemJS.put("user_image", data.user_image);
			itemJS.put("user_name", data.userName);
			itemJS.put("user_address", data.userAddress);
			itemJS.put("user_apartment", data.user_apartment);
			itemJS.put("apartment_id",data.apartment_id);
			itemJS.put("apartment_location",data.apartment_location);
			itemJS.put("item_type", data.itemType);
			itemJS.put("item_price",data.itemPrice);
			itemJS.put("item_count", quantity);
			itemJS.put("item_size", data.itemSize);
			itemJS.put("like_count", 0);
			itemJS.put("pickup_time", pickupTime);
			// Booleans are sent as 1 or 0.
			itemJS.put("is_veg",is_veg ? 1:0);
			itemJS.put("is_liked", 0);
			itemJS.put("byov",byov ? 1:0);
			itemJS.put("gpay_accepted",gpay ? 1:0);
			itemJS.put("is_sale", 1);
			itemJS.put("is_pickup", isPickup);
			itemJS.put("order_ready", 0);

			JSONArray orderRequestArrJS = new JSONArray();
			JSONObject orderRequestJS = new JSONObject();
			// If a field fails here, the partly filled order is still added to the array below.
			try {
				orderRequestJS.put("item_count",quantity);
				orderRequestJS.put("item_name",data.itemName);
				orderRequestJS.put("item_image",data.item_img);
				orderRequestJS.put("item_price",quantity*data.itemPrice);
				orderRequestJS.put("seller_id",data.userID);
				orderRequestJS.put("seller_name",data.userName);
				orderRequestJS.put("seller_image",data.user_image);
				orderRequestJS.put("seller_address",data.userAddress);

				orderRequestJS.put("buyer_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
				orderRequestJS.put("buyer_name",CAYUtil.GetInstance().GetUserDataManager().GetName());
				orderRequestJS.put("buyer_image",photoID);
				orderRequestJS.put("buyer_address",CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
				orderRequestJS.put("buyer_apartment",CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
				orderRequestJS.put("buyer_apartment_id",CAYUtil.GetInstance().GetUserDataManager().GetApartmentID());
				orderRequestJS.put("pickup_time",dateTime);
				orderRequestJS.put("is_pickup",isPickup);
				orderRequestJS.put("is_veg",is_veg ? 1:0);
				orderRequestJS.put("item_type",data.itemType);
				orderRequestJS.put("order_status",1);
				orderRequestJS.put("byov",byov ? 1:0);
				orderRequestJS.put("gpay_accepted",gpay ? 1:0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			orderRequestArrJS.put(orderRequestJS);

			itemJS.put("orders", orderRequestArrJS);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("buyer_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
		params.put("buyer_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
		params.put("seller_id",data.userID);
		params.put("seller_name",data.userName);
		params.put("quantity",qty);
		params.put("feed_id",CAYUtil.GetInstance().GetFeedData().get(indexpos).feedID);
		params.put("item_name",itemname);
		params.put("request_time",""+CAYUtil.GetInstance().GetTimeInSeconds());
		params.put("delivery_time", dateTime+"");
		params.put("type", "request");
		params.put("text", text);
		// The whole item, with its single order, is sent as one JSON string.
		params.put("data",itemJS.toString());
		params.put("is_vendor_feed","false");
		Log.e("text",text);



		Log.e("data full", params.toString());

		CAYRestCallManager.PostRequestWithUserParams(getContext(), "user/feed/request", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getString("response").equalsIgnoreCase("OK")) {
						Snackbar.make(relativeLayout, "Request sent successfully", Snackbar.LENGTH_LONG).show();
					} else if (response.getString("response").equalsIgnoreCase("FAIL")) {
						if  (response.getInt("errorCode") == 1){
							Log.e("response", "not ok" + response.toString());
							Snackbar.make(relativeLayout, response.getString("message"), Snackbar.LENGTH_LONG).show();
						} else{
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
				Log.e("fAIL","requested-fail");
				Snackbar.make(relativeLayout, "Request Failed, Try again later", Snackbar.LENGTH_LONG).show();
			}
		});
	}

	public String convertRequesttime(long time) {
		Date date = new Date(time * 1000L); // *1000 is to convert seconds to milliseconds
		// Gives a 12-hour time with am or pm, then the day and the short month name, followed by a
		// trailing space.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aaa, dd MMM ", Locale.getDefault());
		return sdf.format(date);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored for use as the context of intents and toasts. onAttach runs before onCreateView,
		// so the field is set before any click handler uses it.
		this.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
