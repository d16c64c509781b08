/*
 * Lists the reviews of one entry from CAYUtil's sells data, chosen by the "position" extra, with
 * the "name" extra as the action bar title.
 */
package com.galdatec.cookaroundyou;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ReviewDetailActivity extends AppCompatActivity {
    RecyclerView recyclerview_review;
    int position = 0;
    String name = "";
    CAYFeedData feedData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_detail);
        recyclerview_review = findViewById(R.id.recyclerview_review);
        // Defaults to 0 when the extra is missing; the value indexes GetSellsData directly.
        position = getIntent().getIntExtra("position", 0);
        name = getIntent().getStringExtra("name");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(R.layout.custom_action_bar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            title.setText(name);
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

         feedData = CAYUtil.GetInstance().GetSellsData().get(position).feedData;
        // When the entry has no feed data, no adapter is set and the list stays empty.
        if (feedData != null) {

            ReviewAdapter adapter = new ReviewAdapter(feedData.reviewList, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

            recyclerview_review.setLayoutManager(linearLayoutManager);
            recyclerview_review.setAdapter(adapter);
        }
    }
}
