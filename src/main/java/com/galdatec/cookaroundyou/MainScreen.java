/*
 * Runs the main tabbed screen. Five bottom buttons each switch which panel fills one frame:
 * LoadFragment adds a panel the first time its tag is asked for, and after that it only shows and
 * hides panels, with fragment_tag holding the visible one across recreation. onCreate may open a
 * pending chat and picks the start panel from an intent extra or a deep-link flag. It also asks
 * for notifications, starts a first-run walkthrough and registers a local broadcast receiver. Feed
 * and notification replies come back through the listener callbacks, which refresh the panels that
 * already exist and publish an unread count to the shared view model.
 */
package com.galdatec.cookaroundyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.galdatec.cookaroundyou.viewmodel.SharedViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MainScreen extends AppCompatActivity implements CAYUtil.CAYFeedDataListener, CAYUtil.CAYNotificationListener  {

    private ImageButton home_btn = null;
    private ImageButton buys_btn = null;
    private ImageButton add_btn = null;
    private ImageButton sells_btn = null;
    private ImageButton profile_btn = null;
    SharedViewModel viewModel;
    /**
     * Tag of the panel now shown. It is empty until the first LoadFragment call (or restored with
     * the panels when the screen is recreated), and LoadFragment uses it to find the panel to hide.
     */
    private String fragment_tag = "";
    /**
     * Read from the "sells" intent extra: 1 opens the sells panel, 2 the buys panel, and any other
     * value, including the missing-extra default 0, falls through to home unless a deep-link flag
     * is set.
     */
    int fragmentNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its panels back from the fragment manager, so the one that was
        // shown must be known to be hidden when the start panel is shown.
        if(savedInstanceState != null)
            fragment_tag = savedInstanceState.getString("fragment_tag", "");
        setContentView(R.layout.activity_main_screen);
        home_btn = findViewById(R.id.home);
        buys_btn = findViewById(R.id.buys);
        add_btn = findViewById(R.id.add);
        sells_btn = findViewById(R.id.sells);
        profile_btn = findViewById(R.id.profile);
        SetupButtonFunctions();

        // The reply arrives in GetNotificationSuccess or GetNotificationFailed, because this
        // activity is passed as the listener.
        CAYUtil.GetInstance().GetNotifications(MainScreen.this,MainScreen.this);
        // A pending chat is kept as text, with empty meaning none. It must be numeric, since it is
        // parsed to an int, and it is cleared after opening so a later onCreate does not open the
        // chat again.
        String id = CAYUtil.GetInstance().getChatId();
        if(!id.equals("")){
            goToChatScreen(Integer.parseInt(id));
            CAYUtil.GetInstance().setChatId("");
        }
        fragmentNum = getIntent().getIntExtra("sells",0);
        // Sells is tested before buys, so if both deep-link flags are set, the sells panel wins
        // and only the sale flag is cleared. The buy flag stays set for a later onCreate.
        if(fragmentNum==1 || CAYUtil.GetInstance().isDeepLinkToSale()) {
            ShowSellsPanel();
            CAYUtil.GetInstance().setDeepLinkToSale(false);
        }
        else if(fragmentNum==2 || CAYUtil.GetInstance().isDeepLinkToBuy()) {
            ShowBuysPanel();
            CAYUtil.GetInstance().setDeepLinkToBuy(false);
        }
        else
            ShowHomePanel(false);
        // The walkthrough runs until onSequenceFinish records it as shown. Cancelling records
        // nothing, so it would run again on the next onCreate.
        if(!CAYUtil.GetInstance().GetUserDataManager().isShowCase())
            ShowShowCase();
        CAYUtil.GetInstance().ScheduleFeedUpdate(this, this, this);

        // This pairs with the unregister in onDestroy. Only broadcasts with the action
        // "notification" reach mReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiver, new IntentFilter("notification"));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so LoadFragment on the recreated screen can hide the panel that
        // the fragment manager brings back.
        outState.putString("fragment_tag", fragment_tag);
    }

    /**
     * Opens ChatActivity for the given order, always with position 0 and the deeplink flag set to
     * true.
     */
    public void goToChatScreen(int order_id){
        Intent goToChat = new Intent(this,ChatActivity.class);
        goToChat.putExtra("order_id",order_id);
        goToChat.putExtra("position",0);
        goToChat.putExtra("deeplink",true);
        startActivity(goToChat);
    }
    /**
     * Steps through the five bottom buttons in order, and no step can be dismissed. Only finishing
     * does real work: the home panel gets one of two follow-up walkthroughs, depending on whether
     * feed data is empty, and then the shown flag is stored.
     */
    public void ShowShowCase()
    {

        new TapTargetSequence(this)
                .targets(

                        TapTarget.forView(home_btn, "Home", "This is your feed of all food other users post.")
                                .cancelable(false).transparentTarget(true)
                                .outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white)
                                .descriptionTextSize(15),
                        TapTarget.forView(buys_btn, "My Buys", "You can see all your buy history here.")
                                .cancelable(false).transparentTarget(true)
                                .outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white)
                                .descriptionTextSize(15),
                        TapTarget.forView(add_btn, "Add", "You can add a food item for sale or just to show others what you cooked today.")
                                .cancelable(false).transparentTarget(true)
                                .outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white)
                                .descriptionTextSize(15),
                        TapTarget.forView(sells_btn, "My Sells", "You can see all your sale history here.")
                                .cancelable(false).transparentTarget(true)
                                .outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white)
                                .descriptionTextSize(15),
                        TapTarget.forView(profile_btn, "More", "Your apartment, your profile and other settings are listed here.")
                                .cancelable(false).transparentTarget(true)
                                .outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white)
                                .descriptionTextSize(15)
                ).listener(new TapTargetSequence.Listener() {
            // This listener will tell us when interesting(tm) events happen in regards
            // to the sequence
            @Override
            public void onSequenceFinish() {
                Log.e("seq","last");
                if(CAYUtil.GetInstance().GetFeedData().isEmpty())
                    CAYUtil.GetInstance().ShowShowCaseInHomeFragmentOnlyNotification();
                else
                    CAYUtil.GetInstance().ShowShowCaseInHomeFragment();
                CAYUtil.GetInstance().GetUserDataManager().SetShowCase(true);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                Log.e("seq","step");
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                Log.e("seq","cancel");
            }
        }).start();



    }


    /**
     * Each button calls its matching Show*Panel method, which loads the panel and sets the tab
     * icons.
     */
    public void SetupButtonFunctions()
    {
        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowHomePanel(false);
            }
        });
        buys_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowBuysPanel();
            }
        });
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAddPanel();
            }
        });
        sells_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSellsPanel();
            }
        });
        profile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowProfilePanel();
            }
        });
    }

    /**
     * Three cases. If the tag has no panel yet, a new one is added under that tag. If a different
     * existing panel is asked for, it is shown. If the visible panel is asked for again, nothing
     * is shown or hidden. For example, going from home to sells the first time adds SellsPanel and
     * hides HomePanel; going back to home then shows HomePanel and hides SellsPanel.
     */
    private void LoadFragment(String tag)
    {
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        Fragment current_fragment = null;
        Fragment next_fragment;
        // On the first call, fragment_tag is empty, so there is no panel to hide.
        if(fragment_tag.length()>0)
            current_fragment = this.getSupportFragmentManager().findFragmentByTag(fragment_tag);

        next_fragment = this.getSupportFragmentManager().findFragmentByTag(tag);
        if(next_fragment==null)
        {
            // The tag is turned into an index and then into a new panel. Adding that panel under
            // the same tag is what lets later calls find it with findFragmentByTag instead of
            // creating a second copy.
            int new_fragment = -1;
            switch (tag)
            {
                case "home_fragment":
                    new_fragment = 0;
                    break;
                case "profile_fragment":
                    new_fragment = 1;
                    break;
                case "add_fragment":
                    new_fragment = 2;
                    break;
                case "sells_fragment":
                    new_fragment = 3;
                    break;
                case "buys_fragment":
                    new_fragment = 4;
                    break;
            }
            switch (new_fragment)
            {
                case 0:
                    next_fragment = new HomePanel();
                    break;
                case 1:
                    next_fragment = new ProfilePanel();
                    break;
                case 2:
                    next_fragment = new AddPanel();
                    break;
                case 3:
                    next_fragment = new SellsPanel();
                    break;
                case 4:
                    next_fragment = new BuysPanel();
                    break;
            }
            trans.add(R.id.frameLayout,next_fragment,tag);
        }
        else if(current_fragment != next_fragment)
            trans.show(next_fragment);

        if((current_fragment != null) && (current_fragment != next_fragment))
            trans.hide(current_fragment);
        trans.commit();
        // Updated on every call, so the next call hides this panel.
        fragment_tag = tag;
    }

    /**
     * Each Show*Panel method sets the filled icon on its own button and the outline icon on the
     * other four. Here, shouldScrollTop also schedules a scroll to the top of the home list after
     * 1500 ms.
     */
    public void ShowHomePanel(boolean shouldScrollTop)
    {
        LoadFragment("home_fragment");
        home_btn.setImageResource(R.drawable.icon_home_fill);
        buys_btn.setImageResource(R.drawable.icon_buys);
        add_btn.setImageResource(R.drawable.icon_add);
        sells_btn.setImageResource(R.drawable.icon_sells);
        profile_btn.setImageResource(R.drawable.icon_more);
        if(shouldScrollTop)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        ((HomePanel)(getSupportFragmentManager().findFragmentByTag("home_fragment"))).ScrollToTop();
                    }
                };
                handler.postDelayed(runnable,1500);
            }

        }
    }

    public void ShowProfilePanel()
    {
        LoadFragment("profile_fragment");
        home_btn.setImageResource(R.drawable.icon_home);
        buys_btn.setImageResource(R.drawable.icon_buys);
        add_btn.setImageResource(R.drawable.icon_add);
        sells_btn.setImageResource(R.drawable.icon_sells);
        profile_btn.setImageResource(R.drawable.icon_more_fill);
    }

    public void ShowAddPanel()
    {
        LoadFragment("add_fragment");
        home_btn.setImageResource(R.drawable.icon_home);
        buys_btn.setImageResource(R.drawable.icon_buys);
        add_btn.setImageResource(R.drawable.icon_add_fill);
        sells_btn.setImageResource(R.drawable.icon_sells);
        profile_btn.setImageResource(R.drawable.icon_more);
    }

    public void ShowSellsPanel()
    {
        LoadFragment("sells_fragment");
        home_btn.setImageResource(R.drawable.icon_home);
        buys_btn.setImageResource(R.drawable.icon_buys);
        add_btn.setImageResource(R.drawable.icon_add);
        sells_btn.setImageResource(R.drawable.icon_sells_fill);
        profile_btn.setImageResource(R.drawable.icon_more);
    }

    public void ShowBuysPanel()
    {

        LoadFragment("buys_fragment");
        home_btn.setImageResource(R.drawable.icon_home);
        buys_btn.setImageResource(R.drawable.icon_buys_fill);
        add_btn.setImageResource(R.drawable.icon_add);
        sells_btn.setImageResource(R.drawable.icon_sells);
        profile_btn.setImageResource(R.drawable.icon_more);
    }

    /**
     * Panels are created only when first shown, so a tag lookup can return null. Only the panels
     * that exist are refreshed.
     */
    public void UpdateLists()
    {
        HomePanel hp = (HomePanel)(this.getSupportFragmentManager().findFragmentByTag("home_fragment"));
        if(hp != null)
            hp.postFilter();
        BuysPanel bp = (BuysPanel) (this.getSupportFragmentManager().findFragmentByTag("buys_fragment"));
        if(bp != null)
            bp.UpdateList();
        SellsPanel sp = (SellsPanel) (this.getSupportFragmentManager().findFragmentByTag("sells_fragment"));
        if(sp != null)
            sp.UpdateList();
    }

    public void GetFeedsForRefresh()
    {
        // The reply reaches GetFeedDataSuccess, which calls UpdateLists.
        CAYUtil.GetInstance().GetFeeds(MainScreen.this,this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling does not run here. CAYUtil decides
        // what happens instead.
        CAYUtil.GetInstance().ShowExitFromHome(MainScreen.this);
    }

    @Override
    public void GetFeedDataSuccess(JSONObject jsonData)
    {
        UpdateLists();
    }

    @Override
    public void GetFeedDataFailed()
    {
    }

    /**
     * Counts the notifications whose timestamp is strictly newer than the stored last time. If
     * that time is 0, it is first set to now, so on first use older notifications are not counted.
     * For example, with a last time of 1000 and timestamps 900, 1000 and 1200, the count is 1. The
     * count is stored and sent to the activity-scoped SharedViewModel, which any fragment that
     * asks for it with this activity as owner can read. If "notifications" is missing, the
     * JSONException skips both updates.
     */
    @Override
    public void GetNotificationSuccess(JSONObject jsonObject) {
        Log.e("number of times","1");
        int number_of_notification=0;
        try {
            if(CAYUtil.GetInstance().getNotificationLastTime(MainScreen.this) == 0)
                CAYUtil.GetInstance().setNotificationLastTime(MainScreen.this, CAYUtil.GetInstance().GetTimeInSeconds());
            long last_time = CAYUtil.GetInstance().getNotificationLastTime(MainScreen.this);
            for(int i=0;i<jsonObject.getJSONArray("notifications").length();i++)
            {
                long time = jsonObject.getJSONArray("notifications").getJSONObject(i).getLong("timestamp");
                if(time>last_time)
                    number_of_notification++;
            }
            CAYUtil.GetInstance().setNotificationNumber(MainScreen.this,number_of_notification);
            viewModel = new ViewModelProvider(MainScreen.this).get(SharedViewModel.class);
            viewModel.setCount(number_of_notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetNotificationFailed() {

    }

    /**
     * Acts only when the "received" extra is true. It then fetches notifications and feeds again,
     * so the badge count and the panel lists are refreshed through the same callbacks onCreate
     * uses.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("received",false)) {
                Log.e("notif-main", "reci");
                CAYUtil.GetInstance().GetNotifications(MainScreen.this, MainScreen.this);
                GetFeedsForRefresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate, so broadcasts after destruction no longer
        // call this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
