/*
 * Runs app startup: it logs a screen view, stores any deep-link ids from the launch intent or its
 * URI in the shared CAYUtil instance, and then waits for a push token. The Firebase token
 * callback, a 3000 ms fallback and a "CAY_FCM_ID" local broadcast can each start the config
 * request, and the gotToken flag lets only the first one through. The config reply either forces
 * an update or leads on to a user data fetch, a feed fetch and then MainScreen, or else to the
 * tutorial. Each failed network step shows a Retry/Quit dialog that repeats only that step.
 */
package com.galdatec.cookaroundyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the CAYUtil user and feed listeners so that GetUserData and GetFeedData can report
 * back to the callbacks at the end of this class.
 */
public class SplashScreen extends AppCompatActivity implements CAYUtil.CAYUserDataListener, CAYUtil.CAYFeedDataListener{

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the launch intent's URI; its "fid" and "vid" query parameters are copied into CAYUtil
     * in onCreate.
     */
    Uri appLinkData;
    /**
     * Set once GetConfig runs. The delayed fallback in CheckAndGetConfig and the token callback
     * read it, so the config is not asked for twice; the broadcast receiver is removed instead.
     */
    private boolean gotToken = false;

    /**
     * Runs GetConfig for any "CAY_FCM_ID" broadcast without checking gotToken, because GetConfig
     * unregisters this receiver before it sends its request.
     */
    private BroadcastReceiver registrationIDReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GetConfig();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SplashScreen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SplashScreen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // An EXIT extra of true ends the activity at once, so no receiver is registered and no
        // config is asked for.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("EXIT", false)){
            Log.e("finish", "done");
            finish();
        }
        else{
            try {
                Intent intent = getIntent();
                appLinkData = intent.getData();
                // A missing extra reads as 0, and the chain below treats 0 as absent.
                int sid = intent.getIntExtra("sid", 0);
                int bid = intent.getIntExtra("bid", 0);
                int vid = intent.getIntExtra("vid", 0);
                int fid = intent.getIntExtra("fid", 0);
                int cid = intent.getIntExtra("cid", 0);

                // Only the first nonzero id is applied, in the order sid, bid, vid, fid, cid; for
                // example sid=5 with cid=9 sets only the sale flag. The vid branch also stores
                // fid, so vid=12 with no fid stores "0".
                if (sid != 0) {
                    CAYUtil.GetInstance().setDeepLinkToSale(true);
                    CAYUtil.GetInstance().setDeepLinkToBuy(false);
                } else if (bid != 0) {
                    CAYUtil.GetInstance().setDeepLinkToBuy(true);
                    CAYUtil.GetInstance().setDeepLinkToSale(false);
                } else if (vid != 0) {
                    CAYUtil.GetInstance().setVid(String.valueOf(vid));
                    CAYUtil.GetInstance().setDataFid(String.valueOf(fid));
                } else if (fid != 0) {
                    CAYUtil.GetInstance().setDataFid(String.valueOf(fid));
                } else if (cid != 0) {
                    CAYUtil.GetInstance().setChatId(String.valueOf(cid));
                }

                if (appLinkData != null) {
                    // String.valueOf turns a missing parameter into the text "null", which is why
                    // fID is compared with "null"; vID is stored without that check. These values
                    // are applied after the extras, so they replace a vid set above.
                    String fID = String.valueOf(appLinkData.getQueryParameter("fid"));
                    String vID = String.valueOf(appLinkData.getQueryParameter("vid"));

                    if (!fID.equals("null")) {
                        CAYUtil.GetInstance().setDataFid(fID);
                    }
                    CAYUtil.GetInstance().setVid(vID);

                    Log.e("fid", fID);
                    Log.e("vid", vID);

                } else {
                    Log.e("applink", "no data");
                }
            } catch (Throwable e) {

            }

            // CAYUtil is initialized before StartProcess and GetConfig read its user data manager.
            CAYUtil.GetInstance().Initialize(getApplicationContext());
            // Registered before StartProcess, so a token broadcast sent while the instance id task
            // is running is still caught.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationIDReceiver, new IntentFilter("CAY_FCM_ID"));

            FirebaseApp.initializeApp(this);

            StartProcess();
        }
    }

    /**
     * When offline, the dialog's Retry button calls this method again, so startup goes on only
     * once isOnline returns true.
     */
    public void StartProcess(){
        if(isOnline()){
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed token task still moves startup forward, with whatever push key is
                    // stored. The config is asked for once: the 3000 ms fallback below or the
                    // token broadcast may have asked already.
                    if(!task.isSuccessful()){
                        if(!gotToken) GetConfig();
                        return;
                    }
                    String mToken = task.getResult().getToken();
                    CAYUtil.GetInstance().GetUserDataManager().SetPushKey(mToken);
                    if(!gotToken) GetConfig();
                }
            });
            // The fallback goes through CheckAndGetConfig, so after 3000 ms it asks for the config
            // only if a push key is already stored and no other trigger has fired.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CheckAndGetConfig();
                }
            }, 3000);
        }
        else{
            CAYUtil.GetInstance().ShowSingleActionAlertDialogue(SplashScreen.this, "Network Error", "Please check your network connection and Retry.", "Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StartProcess();
                }
            });
        }
    }

    /**
     * With an empty stored push key this does nothing, and startup waits for the token callback or
     * the broadcast.
     */
    public void CheckAndGetConfig(){
        if(!gotToken){
            if(CAYUtil.GetInstance().GetUserDataManager().GetPushKey().length() > 0){
                GetConfig();
            }
        }
    }

    /**
     * Counts as online only when there is an active network with Wi-Fi, cellular, Ethernet or
     * Bluetooth transport; before API 23 the active network only has to report being connected.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // For API 23 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connMgr.getActiveNetwork();
            if (nw == null) return false;
            NetworkCapabilities actNw = connMgr.getNetworkCapabilities(nw);
            return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnected();
        }
    }

    /**
     * Sets gotToken and removes the receiver before sending, so the token callback, the fallback
     * and the broadcast cannot send a second request. A Retry from the dialog calls this again on
     * purpose and sends the current push key and user id once more.
     */
    public void GetConfig(){
        gotToken = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationIDReceiver);

        Map<String, String> params = new HashMap<>();

        params.put("push_key", CAYUtil.GetInstance().GetUserDataManager().GetPushKey());
        params.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        params.put("platform", "Android");

        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "config", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    String res = response.getString("response");
                    // Any other response value, or a missing "response", "min_version" or
                    // "image_url" key (which throws JSONException), ends in the same Retry dialog.
                    if(res.equalsIgnoreCase("OK")){
                        int version = response.getInt("min_version");
                        String image_url = response.getString("image_url");
                        SetConfig(version, image_url);
                    }
                    else{
                        Retry("Sorry the application failed to initialize. Please retry in a while.");
                        Log.e("config", "fail");
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                    Retry("Sorry the application failed to initialize. Please retry in a while.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Retry("Unable to reach our servers. Please check your network connection and Retry.");
            }
        });
    }

    /**
     * currentVersion starts equal to the server minimum, so if the package lookup fails the check
     * below is false and startup continues. Example: min_version 14 with installed code 12 shows
     * the update dialog, while installed code 14 goes on.
     */
    public void SetConfig(int version, String image_url){
        int currentVersion = version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The cast to int keeps only the low 32 bits of the long version code.
                currentVersion = (int)pInfo.getLongVersionCode();
            } else {
                currentVersion = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(version > currentVersion){
            // The update dialog does not finish the activity, and its only button opens the Play
            // Store page for this package.
            ShowForceUpdate(this.getPackageName());
        }
        else{
            CAYUtil.GetInstance().SetImageURL(image_url);
            // Registered users go through GetUserData, then GetFeedData and then MainScreen; other
            // users go to the tutorial.
            if(CAYUtil.GetInstance().GetUserDataManager().IsRegistered()){
                GetUserData();
            }
            else{
               GoToTutorialScreen();
            }
        }
    }

    /**
     * Retry repeats the whole config request. Quit goes through onBackPressed and so shows the
     * exit alert instead of closing straight away.
     */
    public void Retry(String msg){
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GetConfig();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
    }

    public void ShowForceUpdate(final String packageName){
        CAYUtil.GetInstance().ShowSingleActionAlertDialogue(this, "Update", "We have a new version of Food Around Us. Please update.", "Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        });
    }

    /**
     * Reached when the user data callback returns null data; finish removes the splash screen from
     * the back stack.
     */
    public void GoToOTPScreen(){
        startActivity(new Intent(this, OTPScreen.class));
        finish();
    }

    public void GoToTutorialScreen(){
        Intent i = new Intent(SplashScreen.this, TutorialScreen.class);
        // The no-animation flag, together with overridePendingTransition(0, 0) after finish,
        // suppresses both the opening and the closing transition.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    public void GetUserData(){
        // This activity is passed both as the context and as the listener, so the result arrives
        // in GetUserDataSuccess or GetUserDataFailed.
        CAYUtil.GetInstance().GetUserData(this, this, CAYUtil.GetInstance().GetUserDataManager().GetUserID());
    }

    public void GetFeedData(){
        // The result arrives in GetFeedDataSuccess or GetFeedDataFailed below.
        CAYUtil.GetInstance().GetFeeds(this, this);
    }

    public void GoToFeedScreen(){
        Intent i = new Intent(SplashScreen.this, MainScreen.class);
        i.putExtra("sells", 0);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters again in case GetConfig never ran, for example when startup stopped at the
        // offline dialog.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationIDReceiver);
        super.onDestroy();
    }

    /**
     * Back shows CAYUtil's exit alert instead of finishing, and both Quit buttons here route
     * through this method.
     */
    @Override
    public void onBackPressed() {
        CAYUtil.GetInstance().ShowExitAlert(this);
    }

    @Override
    public void GetUserDataSuccess(JSONObject data) {
        // Null data sends the user to OTP verification; any other data moves on to the feed fetch.
        if(data == null){
            GoToOTPScreen();
        }
        else{
            GetFeedData();
        }
    }

    @Override
    public void GetUserDataFailed() {
        Log.e("error", "userdata");
        // Retry repeats only the user data request, not the config request.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Sorry the application failed to initialize. Please retry in a while.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GetUserData();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
    }

    @Override
    public void GetFeedDataSuccess(JSONObject data) {
        // The feed data is not read here, and success only moves on to MainScreen.
        GoToFeedScreen();
    }

    @Override
    public void GetFeedDataFailed() {
        Log.e("error", "feed");
        // Retry repeats only the feed request.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Sorry the application failed to initialize. Please retry in a while.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GetFeedData();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
    }
}
