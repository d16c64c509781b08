/*
 * Shows the terms layout under a custom action bar whose title is set in code and whose back arrow
 * behaves like the system back key.
 */
package com.galdatec.cookaroundyou;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the terms and conditions, opened from the More tab.
 */
public class TermsAndConditions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // The action bar is used without a null check, so this activity's theme has to provide
        // one.
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditions.this.onBackPressed();
            }
        });
        // Title comes from the same inflated custom view as the back arrow.
        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        title.setText("Terms and Conditions");
    }
}
