package com.galdatec.cookaroundyou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Introduction shown to a user who is not registered yet. Continue leads on to the OTP screen,
 * the only sign-in route.
 */
public class TutorialScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_screen);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // As on the OTP screen, the back arrow is hidden; back shows the exit alert.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setVisibility(View.GONE);
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Food Around Us");
        Button tutorial_continue = (Button)findViewById(R.id.tutorial_continue);
        tutorial_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToOTPScreen();
            }
        });
    }

    public void GoToOTPScreen(){
        startActivity(new Intent(this, OTPScreen.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        CAYUtil.GetInstance().ShowExitAlert(this);
    }
}
