/*
 * Signs a user in by phone number in two steps that share one screen. Part1 takes a number and
 * asks the server to send an OTP, and part2 takes the code and asks the server to verify it. A
 * single proceed button serves both steps: its click listener is swapped between RequestOTP and
 * VerifyOTP as the visible part changes, and it is hidden and disabled while a request is pending.
 * The code can be typed, or filled into the code view from a "CAY_OTP" local broadcast, and
 * VerifyOTP runs when the view reports a complete code. After verification, the fetched user data
 * picks the next screen: a profile leads to loading feeds and then MainScreen, and no profile
 * leads to FindApartmentScreen.
 */
package com.galdatec.cookaroundyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigbangbutton.editcodeview.EditCodeListener;
import com.bigbangbutton.editcodeview.EditCodeView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both CAYUtil listener interfaces so that this activity receives the user-data and
 * feed-data results it asks for in GetUserData and GetFeedData.
 */
public class OTPScreen extends AppCompatActivity implements CAYUtil.CAYUserDataListener,CAYUtil.CAYFeedDataListener
{
    /**
     * Holds the number with the "+91" prefix, rebuilt on every RequestOTP call; it is stored as
     * the phone number only when no user data comes back.
     */
    public String phone_number = "";
    /**
     * Stays empty until the code view reports a complete code and is cleared on "change number",
     * so pressing proceed before then fails VerifyOTP's length check.
     */
    public String otp_number = "";
    public Button proceed = null;
    public EditText phone = null;
    public EditCodeView otp = null;
    /**
     * Set from the OTP generate response; it is sent with the verify request and then either
     * stored or passed to FindApartmentScreen.
     */
    public String user_id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_screen);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The back control on the custom bar is hidden, so back presses reach onBackPressed, which
        // shows the exit alert.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setVisibility(View.GONE);
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Food Around Us");
        proceed = (Button)findViewById(R.id.proceed_btn);
        // At first proceed requests an OTP; OnUserNameReceived later reroutes it to VerifyOTP and
        // the change-number button routes it back.
        proceed.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        RequestOTP();
                    }
                }
        );
        phone = (EditText) findViewById(R.id.phone_number);
        phone.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Only the Done action sends the request; returning false for other
                        // actions leaves them to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            RequestOTP();
                            return true;
                        }
                        return false;
                    }
                }
        );
        otp = (EditCodeView)findViewById(R.id.otp);
        otp.setEditCodeListener(
                new EditCodeListener()
                {
                    @Override
                    public void onCodeReady(String code)
                    {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(otp.getWindowToken(), 0);
                        // Stored before VerifyOTP runs, because VerifyOTP reads the field, not
                        // this argument.
                        otp_number = code;
                        VerifyOTP();
                    }
                }
        );
        findViewById(R.id.change_num_btn).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Clearing the boxes and otp_number keeps a code typed for the old number
                        // from showing or being sent for the new one.
                        otp.clearCode();
                        otp_number = "";
                        findViewById(R.id.part1).setVisibility(View.VISIBLE);
                        findViewById(R.id.part2).setVisibility(View.GONE);
                        // Puts RequestOTP back on proceed, because OnUserNameReceived had switched
                        // it to VerifyOTP.
                        proceed.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        RequestOTP();
                                    }
                                }
                        );
                    }
                }
        );
        // Registered before the SMS retriever starts, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("CAY_OTP"));
        // Listen for the incoming OTP SMS; the code arrives through the "CAY_OTP" local broadcast
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        // Neither listener changes the screen, so typing the code works the same whether or not
        // the retriever started.
        task.addOnSuccessListener(
                new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                    }
                }
        );
        task.addOnFailureListener(
                new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                    }
                }
        );
    }
    public void RequestOTP()
    {
        // Only the ends are trimmed, so with the three-character prefix the length check needs at
        // least ten characters: "9876543210" gives 13 and passes, "987654321" gives 12 and shows
        // the toast. Longer input is not rejected here.
        phone_number = "+91" + phone.getText().toString().trim();
        if (phone_number.length() < 13)
        {
            Toast.makeText(getApplicationContext(),"Incorrect Mobile Number",Toast.LENGTH_SHORT).show();
            return;
        }
        // Hiding and disabling proceed blocks a second request. Every callback path shows it
        // again, through OnUserNameReceived on success or RetryOTPRequest otherwise.
        proceed.setEnabled(false);
        proceed.setVisibility(View.INVISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone_number);
        params.put("push_key",CAYUtil.GetInstance().GetUserDataManager().GetPushKey());
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/otp/generate", params, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            String res = response.getString("response");
                            // "response" is compared without regard to case. A missing "user_id"
                            // or "message" throws JSONException inside the try, so it ends in the
                            // generic retry dialog, not a crash.
                            if (res.equalsIgnoreCase("OK"))
                            {
                                OnUserNameReceived(response.getString("user_id"));
                            } else
                                {
                                RetryOTPRequest(response.getString("message"));
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            RetryOTPRequest("Unable to reach our OTP servers. Please Retry.");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        RetryOTPRequest("Unable to reach our servers. Please check your network connection and Retry.");
                    }
                }
        );
    }
    /**
     * Keeps the id from the generate step, swaps part1 for part2 and sends later proceed clicks to
     * VerifyOTP before showing the button again.
     */
    public void OnUserNameReceived(String id)
    {
        user_id = id;
        findViewById(R.id.part1).setVisibility(View.GONE);
        findViewById(R.id.part2).setVisibility(View.VISIBLE);
        proceed.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        VerifyOTP();
                    }
                }
        );
        proceed.setEnabled(true);
        proceed.setVisibility(View.VISIBLE);
    }
    public void RetryOTPRequest(String msg)
    {
        proceed.setEnabled(true);
        proceed.setVisibility(View.VISIBLE);
        // The first action gets no listener. The second calls RequestOTP, which reads the phone
        // field again, so a number edited in the meantime is the one sent.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Edit", "Retry", "Error", msg, null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                RequestOTP();
            }
        });
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getStringExtra returns null when the intent has no "OTP" extra, and that value is
            // passed to the code view unchanged.
            String OTP = intent.getStringExtra("OTP");
            OnOTPReceived(OTP);
        }
    };

    public void OnOTPReceived(String code)
    {
        otp.setCode(code);
    }

    public void VerifyOTP()
    {
        // Codes shorter than four characters, including the empty value before the view reports a
        // code, stop here with a toast and send no request.
        if (otp_number.length() < 4)
        {
            Toast.makeText(getApplicationContext(), "Incorrect OTP", Toast.LENGTH_SHORT).show();
            return;
        }
        proceed.setEnabled(false);
        proceed.setVisibility(View.INVISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        // Pairs the user_id from the generate step with the entered code; the phone number itself
        // is not sent at this step.
        params.put("user_id", user_id);
        params.put("otp", otp_number);
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/otp/verify", params, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            String res = response.getString("response");
                            // Any value other than "OK" shows the server's message. Parse failures
                            // and network errors both go to RetryOTPVerification, which shows
                            // proceed again.
                            if (res.equalsIgnoreCase("OK"))
                            {
                                Log.e("otp_verify", response.toString());
                                GetUserData();
                            } else {
                                RetryOTPVerification(response.getString("message"));
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            RetryOTPVerification("Unable to reach our servers. Please Retry.");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        RetryOTPVerification("Unable to reach our servers. Please check your network connection and Retry.");
                    }
                }
        );
    }

    public void GetUserData()
    {
        // Passes this activity as both arguments, which matches its role as a CAYUserDataListener
        // for the results of the lookup for user_id.
        CAYUtil.GetInstance().GetUserData(this,this,user_id);
    }
    @Override
    public void GetUserDataSuccess(JSONObject js)
    {
        // A null result means no profile: the phone number is saved and the user goes to
        // FindApartmentScreen. Otherwise the image is cached under "userProImg" and feeds are
        // loaded.
        if (js != null)
        {
            try
            {
                CAYUtil.GetInstance().setProfilePicPref(getApplicationContext(),"userProImg",js.getString("image"));
            }
            catch (JSONException e)
            {
                // A missing "image" key is only logged, and the flow still goes on to store the id
                // and load feeds.
                e.printStackTrace();
            }
            // The user id is stored only on this branch; the other branch hands user_id to the
            // next screen as an intent extra.
            CAYUtil.GetInstance().GetUserDataManager().SetUserID(user_id);
            GetFeedData();
        }
        else
        {
            CAYUtil.GetInstance().GetUserDataManager().SetPhoneNumber(phone_number);
            GoToFindApartmentScreen();
        }
    }
    @Override
    public void GetUserDataFailed()
    {
        // Retry repeats the lookup with the same user_id. Quit calls onBackPressed, which shows
        // the exit alert and does not leave the screen directly.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Unable to reach our servers. Please Retry.", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        GetUserData();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onBackPressed();
                    }
                }
        );
    }
    public void GetFeedData()
    {
        // Results come back through GetFeedDataSuccess or GetFeedDataFailed.
        CAYUtil.GetInstance().GetFeeds(this,this);
    }
    @Override
    public void GetFeedDataSuccess(JSONObject js)
    {
        // The feed JSON is not read here; success only moves on to the main screen.
        GoToFeedScreen();
    }
    @Override
    public void GetFeedDataFailed()
    {
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Unable to reach our servers. Please Retry.", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        GetFeedData();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onBackPressed();
                    }
                }
        );
    }
    public void GoToFindApartmentScreen()
    {
        Intent next = new Intent(this, FindApartmentScreen.class);
        next.putExtra("user_id",user_id);
        startActivity(next);
        // finish removes this screen, so going back from the next screen does not return to OTP
        // entry.
        finish();
    }

    public void GoToFeedScreen()
    {
        Intent next = new Intent(this, MainScreen.class);
        next.putExtra("sells",0);
        startActivity(next);
        finish();
    }

    public void RetryOTPVerification(String msg)
    {
        proceed.setEnabled(true);
        proceed.setVisibility(View.VISIBLE);
        // Retry calls VerifyOTP with the stored otp_number unchanged. Editing the boxes only
        // replaces it once the view reports a new complete code.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Edit", "Retry", "Error", msg, null, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        VerifyOTP();
                    }
                }
        );
    }

    @Override
    public void onBackPressed()
    {
        // Back never closes this screen directly; it always goes through the shared exit alert.
        CAYUtil.GetInstance().ShowExitAlert(this);
    }
    @Override
    protected void onDestroy()
    {
        // Unregistering pairs with the registration in onCreate, so the local broadcast manager no
        // longer holds this receiver after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
