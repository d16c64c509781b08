/*
 * Member list screen for the user's apartment. onCreate builds the adapter around an empty list,
 * shows the progress bar and asks CAYUtil for the members, with this activity as listener. A
 * successful reply hides the progress bar, refills the list from the "user_data" array and
 * attaches the adapter with a linear layout and snapping. A failed reply or bad JSON hides the
 * progress bar and shows the not-found text.
 */
package com.galdatec.cookaroundyou;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppartmentUsersActivity extends AppCompatActivity implements CAYUtil.CAYAppartmentListener {
    private CAYUserListAdapter cayUserListAdapter;
    private RecyclerView rv_userList;
    private TextView notfound;
    private ProgressBar progressBar;
    /**
     * Filled in GetMemberDetails after the adapter has been created with it; only then is the
     * adapter attached.
     */
    private List<AppUserlistModel> appUserlistModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appartment_users);

        rv_userList = findViewById(R.id.rv_userList);
        notfound = findViewById(R.id.notfound);
        progressBar = findViewById(R.id.progressBar);
        cayUserListAdapter = new CAYUserListAdapter(this, appUserlistModels);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The back arrow on the custom bar acts like the system Back button.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
        progressBar.setVisibility(View.VISIBLE);
        CAYUtil.GetInstance().GetMemberList(this, this);
    }

    private void setRecyclerAdapter() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_userList.setLayoutManager(mLayoutManager);
        // Scrolling settles with one row aligned, because LinearSnapHelper snaps to the nearest
        // item.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rv_userList);
        rv_userList.setAdapter(cayUserListAdapter);
    }

    @Override
    public void GetMemberDetails(JSONObject response) {
        Log.e("list Member", response.toString());
        progressBar.setVisibility(View.GONE);
        // Cleared first so a repeated reply replaces the rows rather than adding to them.
        appUserlistModels.clear();
        rv_userList.setVisibility(View.VISIBLE);

        try {
            JSONArray jsonArray = response.getJSONArray("user_data");

            // Each entry must have "name" and "apartment_number". A missing key throws and ends
            // the loop before setRecyclerAdapter runs, so no adapter is attached and the
            // not-found text shows.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AppUserlistModel appUserlistModel = new AppUserlistModel(jsonObject.getString("name"), jsonObject.getString("apartment_number"));
                appUserlistModels.add(appUserlistModel);
            }
            // An empty "user_data" array still gets here and attaches an adapter with zero rows,
            // without showing the not-found text.
            setRecyclerAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
            notfound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void GetMemberFailed() {
        progressBar.setVisibility(View.GONE);
        notfound.setVisibility(View.VISIBLE);
    }
}
