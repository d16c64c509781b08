/*
 * Lists the users who liked one feed post. The post is found by the "feedid" extra in the shared
 * feed list kept by CAYUtil, or among vendor feeds when the "vendor" extra is set. Its likelist is
 * passed to CAYLikeListAdapter and shown in a vertical RecyclerView. When CAYUtil's liked flag is
 * set, the feeds are fetched again first, and binding waits for GetFeedDataSuccess, which then
 * clears the flag.
 */
package com.galdatec.cookaroundyou;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import org.json.JSONObject;

public class LikeUsersActivity extends AppCompatActivity implements CAYUtil.CAYFeedDataListener {

    private RecyclerView rv_userList;
    private CAYLikeListAdapter likeListAdapter;
    private ProgressBar progressBar;

    int index = 0;
    /**
     * Compared with each entry's feedID string after parsing it as an int.
     */
    int feedid = 0;
    /**
     * Index of the matched feed, or of the match inside a vendor's feed list; it stays 0 when
     * nothing matches, so entry 0 is shown.
     */
    int indexpos = 0;
    int vendorpos = 0;
    private CAYFeedData data = null;
    boolean isVendor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_users);

        progressBar = findViewById(R.id.like_progress);
        rv_userList = findViewById(R.id.rv_likelist);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Likes");
        index = getIntent().getIntExtra("position",0);
        feedid = getIntent().getIntExtra("feedid",0);
        isVendor = getIntent().getBooleanExtra("vendor", false);

        // The flag means the cached like lists may be out of date, so they are refetched before
        // showing.
        if (CAYUtil.GetInstance().isLiked()) {
            CAYUtil.GetInstance().GetFeeds(this, this);

        }else if (isVendor) {
            setVendorDataBind();

        }else{
            setDataBind();
        }
    }

    /**
     * Scans only non-vendor entries and stops at the first one whose numeric feedID equals feedid.
     * Integer.parseInt throws if a feedID is not numeric.
     */
    private void setDataBind() {
        int size = CAYUtil.GetInstance().GetFeedData().size();
        for (int i = 0; i < size; i++) {
            if (!CAYUtil.GetInstance().GetFeedData().get(i).isVendor()) {
                if (Integer.parseInt(CAYUtil.GetInstance().GetFeedData().get(i).feedID)==feedid) {
                    indexpos = i;
                    break;
                }
            }
        }
        data = CAYUtil.GetInstance().GetFeedData().get(indexpos);
        likeListAdapter = new CAYLikeListAdapter(data.likelist, LikeUsersActivity.this);

        setRecyclerAdapter();
    }

    /**
     * Searches every vendor's feeds. The break exits only the inner loop, so the outer loop keeps
     * going, and the last vendor holding a matching feed sets vendorpos and indexpos.
     */
    public void setVendorDataBind(){

        int size = CAYUtil.GetInstance().GetVendorData().size();
        for (int j = 0; j < size; j++) {
            int vendorfeedsize = CAYUtil.GetInstance().GetVendorData().get(j).vendorFeeds.size();
            for (int i = 0; i < vendorfeedsize; i++) {
                if (Integer.parseInt(CAYUtil.GetInstance().GetVendorData().get(j).vendorFeeds.get(i).feedID)==feedid) {
                    vendorpos = j;
                    indexpos = i;
                    break;
                }
            }
        }
        data = CAYUtil.GetInstance().GetVendorData().get(vendorpos).vendorFeeds.get(indexpos);
        likeListAdapter = new CAYLikeListAdapter(data.likelist, LikeUsersActivity.this);

        setRecyclerAdapter();
    }

    /**
     * Hides the spinner, lays the likers out in a vertical list and attaches a LinearSnapHelper so
     * the list settles on the nearest item after a fling.
     */
    private void setRecyclerAdapter() {
        progressBar.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rv_userList.setLayoutManager(layoutManager);

        SnapHelper snapper = new LinearSnapHelper();
        snapper.attachToRecyclerView(rv_userList);

        rv_userList.setAdapter(likeListAdapter);
    }

    @Override
    public void GetFeedDataSuccess(JSONObject response) {
        if (isVendor){
            setVendorDataBind();
        }else{
            setDataBind();
        }
        // The flag is cleared only after a successful bind, so a failed fetch leaves it set and
        // the next attempt still refetches.
        CAYUtil.GetInstance().setLiked(false);
    }

    @Override
    public void GetFeedDataFailed() {
        // The list waits for the refetch, so a failed one is offered again instead of spinning on.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Unable to reach our servers. Please Retry.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CAYUtil.GetInstance().GetFeeds(LikeUsersActivity.this, LikeUsersActivity.this);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
    }
}
