/*
 * Shows one vendor's catalog items in a vertical RecyclerView and handles the per-item actions the
 * adapter reports through its listener interface. onCreate picks the vendor by matching the
 * "feedid" intent extra against the vendor list held by the CAYUtil singleton, and the adapter
 * reads that vendor's feed list directly. Likes change the shared feed objects in place and then
 * send the new state through CAYUtil. Buy, detail, like-list and share actions start other screens
 * or a share call. A flag stops the detail screen from being opened twice before this screen
 * resumes.
 */
package com.galdatec.cookaroundyou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdatec.cookaroundyou.activity.CatelogDetailedScreen;

import java.util.ArrayList;

public class VendorItemList extends AppCompatActivity implements VendorItemAdapter.VendorItemAdapterListener {
    RecyclerView vendor_recycler;
    VendorItemAdapter vendorItemAdapter;
    int index = 0;
    int indexpos = 0;
    /**
     * Vendor and feed positions found by the last like or share search; the later lookups in those
     * methods read through these two fields.
     */
    int vendindexpos = 0;
    ArrayList<CAYFeedData> vendorcatelog = new ArrayList<>();
    ArrayList<CAYFeedData> vendorItemLists;


    boolean deeplink = false;

    /**
     * Set when a detail screen is launched and cleared in onResume, so repeated taps before the
     * new screen appears start only one activity.
     */
    private boolean feed_detail_open = false;

    /**
     * Holds the vendor id from the intent, despite the name; onResume uses it to find the vendor's
     * current feed list again.
     */
    int feedid = 0;
    /**
     * Filled by OnShareCliked just before the share call; vendor_id is the vendor's int id turned
     * into a string.
     */
    String feed_id = "", item_name = "", username = "", vendor_id = "";


    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the detail screen lets it be opened again. The redraw re-reads this
        // vendor's list, which a feed refresh replaces, so it picks up like or comment changes
        // made to the shared vendor data on other screens.
        feed_detail_open = false;
        if (vendorItemAdapter != null) {
            for (VendorModel vendor : CAYUtil.GetInstance().GetVendorData()) {
                if (vendor.id == feedid) vendorItemAdapter.vendorlist = vendor.vendorFeeds;
            }
            vendorItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_item_list);

        vendor_recycler = findViewById(R.id.vendor_recycler);

        // The action bar must exist for this layout; getSupportActionBar() returns null under a
        // no-action-bar theme and these calls would then throw.
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // get vendor catelog List
        index = getIntent().getIntExtra("feed", 0);

        deeplink = getIntent().getBooleanExtra("deeplink", false);
        feedid = getIntent().getIntExtra("feedid", 0);
        boolean isFromCritics = getIntent().getBooleanExtra("comment", false);

        // The "feedid" extra is matched against vendor ids, not feed ids. With no break, the last
        // matching vendor supplies both the list and the title. If none matches, the adapter gets
        // an empty list and the screen shows no rows.
        int vendor_catecount = CAYUtil.GetInstance().GetVendorData().size();
        for (int i = 0; i < vendor_catecount; i++) {

            if (feedid == CAYUtil.GetInstance().GetVendorData().get(i).id) {
                vendorcatelog = CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds;
                ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText(CAYUtil.GetInstance().GetVendorData().get(i).name);
            }

        }

        // The adapter receives this activity both as context and as the listener for item actions.
        vendorItemAdapter = new VendorItemAdapter(vendorcatelog, this, this);
        setRecyclerAdapter();
    }

    private void setRecyclerAdapter() {
        // The application context is enough here because the manager only needs it to lay out
        // rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        vendor_recycler.setLayoutManager(linearLayoutManager);
        vendor_recycler.setAdapter(vendorItemAdapter);

    }

    @Override
    public void OnBuyClicked(View view, int position, int feedid) {
        // BuyScreen is told the item comes from a vendor so it can look the feed up among vendor
        // data rather than regular feeds.
        Intent buyscreen = new Intent(this, BuyScreen.class);
        buyscreen.putExtra("feed", position);
        buyscreen.putExtra("feedid", feedid);
        buyscreen.putExtra("is_Vendor", true);
        startActivity(buyscreen);

    }

    @Override
    public void OnLikeClicked(View view, final int position, final int feedid) {
        // Sets a flag on the shared CAYUtil instance before the toggle; other screens can read it
        // from there.
        CAYUtil.GetInstance().setLiked(true);

        int vendorCount = CAYUtil.GetInstance().GetVendorData().size();
        // Searches every vendor's feeds for the tapped feed id, not just this vendor's, and keeps
        // the match's vendor and feed positions. Each feedID is a string, so a non-numeric value
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < vendorCount; i++) {
            int feedCount = CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.size();
            for (int j = 0; j < feedCount; j++) {
                if (Integer.parseInt(CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j).feedID) == feedid) {
                    vendindexpos = i;
                    indexpos = j;
                    break;
                }
            }
        }
        // Flips the liked state and moves the count with it, for example false with likeCount 3
        // becomes true with 4, and tapping again returns to false with 3.
        CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).isUserLiked =
                !CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).isUserLiked;

        if (CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).isUserLiked) {
            CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).likeCount++;
        } else {
            CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).likeCount--;
        }

        // Points the adapter at the changed vendor's list so the redraw shows the new like state
        // and count.
        vendorItemAdapter.vendorlist = CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds;
        vendorItemAdapter.notifyDataSetChanged();

        // Sends the already flipped state, so the call carries the value the user now sees rather
        // than the old one.
        CAYUtil.GetInstance().LikeFeed(this,
                CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).parentID,
                CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).feedID,
                CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).isUserLiked, true);

    }

    @Override
    public void OnCommentClicked(View view, final int position, final int feedid) {
        if (feed_detail_open)
            return;
        feed_detail_open = true;
        // Same launch as OnFeedClicked except that "comment" is true.
        Intent goToDetailedPage = new Intent(this, CatelogDetailedScreen.class);
        goToDetailedPage.putExtra("feed", position);
        goToDetailedPage.putExtra("comment", true);
        goToDetailedPage.putExtra("deeplink", false);
        goToDetailedPage.putExtra("feedid", feedid);

        startActivity(goToDetailedPage);

    }

    @Override
    public void OnLikeCountCliked(View view, final int postion, int feedid) {

        // The "vendor" extra tells the like-list screen to look the feed up among vendor data.
        Intent goToLikePage = new Intent(this, LikeUsersActivity.class);
        goToLikePage.putExtra("position", postion);
        goToLikePage.putExtra("feedid", feedid);
        goToLikePage.putExtra("vendor", true);
        startActivity(goToLikePage);
    }

    @Override
    public void OnDataNotFound(int position) {

    }

    @Override
    public void OnRequestClicked(View view, int postion, int feedid) {

    }

    @Override
    public void OnVendorClicked(View view, int postion, int feedid) {

    }

    @Override
    public void OnDeleteClicked(View view, int postion, int feedid) {

    }

    @Override
    public void OnFeedClicked(View view, final int position, final int feedid) {

        if (feed_detail_open)
            return;
        feed_detail_open = true;
        // Opens the detail screen with "comment" false; "deeplink" is always false from here.
        Intent goToDetailedPage = new Intent(this, CatelogDetailedScreen.class);
        goToDetailedPage.putExtra("feed", position);
        goToDetailedPage.putExtra("comment", false);
        goToDetailedPage.putExtra("deeplink", false);
        goToDetailedPage.putExtra("feedid", feedid);

        startActivity(goToDetailedPage);

    }

    @Override
    public void OnShareCliked(View view, int position, int feedid, ImageView imageView) {
        // Same cross-vendor search as OnLikeClicked, storing the positions that the share fields
        // below read.
        int vendorCount = CAYUtil.GetInstance().GetVendorData().size();
        for (int i = 0; i < vendorCount; i++) {
            int feedCount = CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.size();
            for (int j = 0; j < feedCount; j++) {
                if (Integer.parseInt(CAYUtil.GetInstance().GetVendorData().get(i).vendorFeeds.get(j).feedID) == feedid) {
                    vendindexpos = i;
                    indexpos = j;
                    break;
                }
            }
        }

        vendor_id = "" + CAYUtil.GetInstance().GetVendorData().get(vendindexpos).id;
        feed_id = CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).feedID;
        item_name = CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).itemName;
        username = CAYUtil.GetInstance().GetVendorData().get(vendindexpos).vendorFeeds.get(indexpos).userName;

        // The item's image view is passed along so the share call can use the picture already
        // shown in the row.
        CAYUtil.GetInstance().VendorPostShareWithImage(this, feed_id, vendor_id, item_name, username, imageView);

    }
}
