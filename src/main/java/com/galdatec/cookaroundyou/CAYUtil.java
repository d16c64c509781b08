/*
 * Acts as an app-wide singleton that holds session state and the latest feed, buy, sell, vendor
 * and notification lists, plus helpers that many screens share. Each network call posts parameters
 * through CAYRestCallManager and checks the response field for OK. On success it replaces the
 * matching cached list through a Process method, then reports success or failure to a listener
 * interface. GetFeeds is the central path: it refills feeds, buys, sells and vendors, then
 * MergeVendorArraywithFeed folds vendor entries into the feed list and sorts it newest first.
 * ScheduleFeedUpdate repeats that fetch and the notification fetch every minute until
 * UnscheduleFeedUpdate runs. The rest covers dialogs, camera and gallery picking, bitmap scaling
 * and Base64 encoding, date formatting, share intents, SharedPreferences values and a tap-target
 * tour that needs setHomeParametersForShowCase first.
 */
package com.galdatec.cookaroundyou;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CAYUtil
{
    //region VARIABLES

    private static CAYUtil instance = null;

    /**
     * Evaluated when the singleton is constructed, so the system property cay.baseUrl overrides
     * the default API root only if it is set before the first GetInstance call; the field is
     * public and can also be reassigned later.
     */
    public String baseURL = System.getProperty("cay.baseUrl", "https://api.backend.example/api/");
    /**
     * Name of the SharedPreferences file used by the profile picture, notification count and
     * notification time helpers near the end of the class.
     */
    private static final String PREFS_NAME="SharedProImg";

    /**
     * Prefix for every URL built by the GetImageFor methods; until SetImageURL runs it is empty
     * and those methods return just the name or path part.
     */
    private String imageURL = "";

    /**
     * fid and vid hold a feed id and a vendor id set through setDataFid and setVid; both are
     * public, so callers may also write them directly.
     */
    public String fid ="";
    public String vid ="";
    /**
     * Written by createImageFile with the absolute path of the file the camera app fills, so the
     * result handler for request code 101 can locate the photo.
     */
    public String currentPhotoPath = "";

    private boolean liked = false;
    private boolean isVendor =false;

    private boolean deepLinkToSale = false;
    private boolean deepLinkToBuy = false;

    /**
     * Captured by setHomeParametersForShowCase; both tap-target tours check these for null and do
     * nothing until they are set.
     */
    private Activity homeActivity = null;
    private FloatingActionButton invite  = null;
    private ImageButton filter = null;
    private ImageView notification =null;

    public String chatId = "";
    public int openChatId = 0;
    public boolean rated = false;
    public int totalNum = 0;
    public int currentNum= 0;



    private CAYUserDataManager userDataManager = null;
    /**
     * The Process methods clear and refill these lists in place on each successful fetch, and the
     * getters return the same list objects, so anything holding a list sees the new contents.
     */
    private ArrayList<CAYFeedData> feedData = new ArrayList<>();
    private ArrayList<CAYSaleData> buysData = new ArrayList<>();
    private ArrayList<CAYSaleItemData> sellsData = new ArrayList<>();
    private ArrayList<VendorModel> vendorData = new ArrayList<>();
    private ArrayList<NotificationsModel> notificationsData = new ArrayList<>();
    /**
     * Holds only the most recently created timer; ScheduleFeedUpdate overwrites it and
     * UnscheduleFeedUpdate cancels whatever it points to.
     */
    private Timer feedUpdateTimer = null;

    /**
     * Shared between ShowActivityProgressAlert and DismissActivityProgressAlert; the view
     * reference is cleared after each dismiss call, so only one progress alert is tracked at a
     * time.
     */
    private View activityAlertView = null;
    private AlertDialog activityAlertDialog = null;

    //endregion


    //region SINGLETON

    private CAYUtil()
    {
        // Each new instance gets a fresh user data manager, so after an exit handler clears the
        // singleton, the next GetInstance starts with a manager that Initialize has not yet been
        // given a context for.
        userDataManager = new CAYUserDataManager();
    }

    public static CAYUtil GetInstance()
    {
        // Lazy creation without locking: the first caller builds the instance and later callers
        // share it until an exit handler sets it back to null.
        if( instance == null )
        {
            instance = new CAYUtil();
        }
        return instance;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
    //endregion

    public void Initialize( Context context )
    {
        // Passes the context to the user data manager's SetupSharedPreferences; a singleton
        // rebuilt after an exit needs this call again.
        userDataManager.SetupSharedPreferences( context );
    }

    public long GetTimeInSeconds()
    {
        // Whole seconds since the Unix epoch, truncated; 1,700,000,123,456 ms becomes
        // 1,700,000,123 s. This is the unit compared against itemClosingTime when binding feed
        // cards.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public void SetImageURL( String url )
    {
        imageURL = url;
    }

    public String GetImageForUser( String imageName )
    {
        // Plain concatenation with no separator, so imageURL must already end where the image name
        // begins.
        return imageURL + imageName;
    }
    public String GetImageForFeed( String imageName )
    {
        return imageURL + imageName;
    }
    public String GetImageForNewFeed( String imageName )
    {
        // Adds a fixed folder and extension: with imageURL B and name "42" the result is B
        // followed by "/storage/feed/42.jpg".
        return imageURL + "/storage/feed/" + imageName + ".jpg";
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    public CAYUserDataManager GetUserDataManager()
    {
        return userDataManager;
    }

    public ArrayList<CAYFeedData> GetFeedData()
    {
        // Returns the live cached list, not a copy; MergeVendorArraywithFeed also writes vendor
        // entries into this same list.
        return feedData;
    }

    public ArrayList<CAYSaleData> GetBuysData(){
        return buysData;
    }

    public ArrayList<CAYSaleItemData> GetSellsData(){
        return sellsData;
    }

    public ArrayList<VendorModel> GetVendorData(){
        return vendorData;
    }

    public ArrayList<NotificationsModel> GetNotificationData(){
        return notificationsData;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean isVendor() {
        return isVendor;
    }

    public void setVendor(boolean vendor) {
        isVendor = vendor;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getOpenChatId() {
        return openChatId;
    }

    public void setOpenChatId(int openChatId) {
        this.openChatId = openChatId;
    }

    public boolean isDeepLinkToSale() {
        return deepLinkToSale;
    }

    public void setDeepLinkToSale(boolean deepLinkToSale) {
        this.deepLinkToSale = deepLinkToSale;
    }

    public boolean isDeepLinkToBuy() {
        return deepLinkToBuy;
    }

    public void setDeepLinkToBuy(boolean deepLinkToBuy) {
        this.deepLinkToBuy = deepLinkToBuy;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getCurrentNum() {
        return currentNum;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

    /**
     * Must run before either ShowShowCase method; if invite or filter is null only the full tour
     * is skipped, and a null noti makes both tours skip.
     */
    public void setHomeParametersForShowCase(Activity activity, FloatingActionButton invite, ImageView noti, ImageButton filter)
    {
        homeActivity = activity;
        this.invite = invite;
        this.filter = filter;
        this.notification = noti;
    }

    //region UI UTILS

    public void ShowSingleActionAlertDialogue( Context context, String title, String message, String positiveButton,  DialogInterface.OnClickListener onClickListener )
    {
        // Builds the framework AlertDialog with the app dialog theme; cancelable false means back
        // presses and outside taps do not close it, only the button does.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( context , R.style.AppThemeDialogue);
        builder.setIcon( R.mipmap.ic_launcher );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( positiveButton, onClickListener );
        builder.setCancelable( false );
        builder.show();
    }

    public void ShowDualActionAlertDialogue( Context context, String positiveButton, String negativeButton, String title, String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener )
    {
        // Same setup with two buttons; a button with a null listener still closes the dialog when
        // tapped, which the exit alerts use for their dismiss choice.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( context, R.style.AppThemeDialogue  );
        builder.setIcon( R.mipmap.ic_launcher );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setPositiveButton( positiveButton, onPositiveClickListener );
        builder.setNegativeButton( negativeButton, onNegativeClickListener );
        builder.setCancelable( false );
        builder.show();
    }

    public void ShowExitAlert(final Activity activity )
    {
        // The labels are passed swapped: "No" sits in the positive slot with a null listener and
        // only dismisses, while "Yes" sits in the negative slot, so the exit logic lives in the
        // second listener.
        ShowDualActionAlertDialogue( activity, "No", "Yes", "Exit!", "Are you sure you want to exit?",  null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Stops the minute feed timer before the activity ends, then drops the singleton
                // so the next GetInstance builds fresh state with empty lists.
                UnscheduleFeedUpdate();
                activity.finish();
                instance = null;
            }
        } );
    }

    public void ShowExitFromHome(final Activity activity )
    {
        ShowDualActionAlertDialogue( activity, "No", "Yes", "Exit!", "Are you sure you want to exit?", null, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.e("exit", "done");
                UnscheduleFeedUpdate();
               Intent i = new Intent(activity,SplashScreen.class);
               // CLEAR_TASK combined with NEW_TASK removes every activity in the current task and
               // starts SplashScreen as its only activity, carrying the EXIT extra set to true.
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
               i.putExtra("EXIT", true);
               activity.startActivity(i);
               activity.finish();
                instance = null;
            }
        } );
    }

    //endregion

    //region TIMER TASKS

    public void ScheduleFeedUpdate(final Activity activity, final CAYFeedDataListener feedDataListener, final CAYNotificationListener notificationServerListener )
    {
        // Each call creates a new Timer and replaces the field, so call UnscheduleFeedUpdate
        // before scheduling again; otherwise the earlier timer keeps firing with no reference left
        // to cancel it.
        feedUpdateTimer = new Timer();

        feedUpdateTimer.scheduleAtFixedRate( new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own background thread rather than the UI thread, first 60
                // seconds after scheduling and then every 60 seconds, reusing the activity and
                // listeners captured at scheduling time.
                GetFeeds( activity, feedDataListener);
                GetNotifications(activity, notificationServerListener);
            }
        }, 60*1000, 60*1000 );
    }

    public void UnscheduleFeedUpdate()
    {
        // Does nothing when no timer was ever scheduled; cancel stops future runs, while a run
        // already in progress is allowed to finish.
        if( feedUpdateTimer != null )
        {
            feedUpdateTimer.cancel();
        }
    }

    //endregion

    //region CAMERA & STORAGE

    public void dispatchTakePictureIntent( PackageManager packageManager, Activity activity)
    {
        Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // Nothing happens when no installed app can handle image capture, and also when file
        // creation fails, because the IOException is swallowed and photoFile stays null.
        if( takePictureIntent.resolveActivity(packageManager) != null )
        {
            File photoFile = null;
            try
            {
                photoFile = createImageFile( activity );
            }
            catch ( IOException ex )
            {

            }
            if (photoFile != null)
            {
                // The authority string has to match the FileProvider declared in the app manifest;
                // the content URI lets the camera app write the full-size photo into the file, and
                // the result returns with request code 101.
                Uri photoURI = FileProvider.getUriForFile(activity, "com.galdatec.cookaroundyou.provider", photoFile);
                takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult( takePictureIntent, 101);
            }
        }
    }

    public File createImageFile(Context context) throws IOException
    {
        // Uses the default locale; the prefix becomes "JPEG_" plus the timestamp plus "_", and
        // createTempFile adds a unique number before ".jpg", so two photos taken in the same
        // second still get distinct files.
        String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external pictures directory, which Android lets the app write without a
        // storage permission.
        File storageDir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
        File image = File.createTempFile(imageFileName,  ".jpg",  storageDir );

        // Stored before the camera starts so the caller can find the photo file once the camera
        // returns.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void selectImage(final PackageManager packageManager, final Activity activity)
    {
        final CharSequence options[] = new CharSequence[]{"Take Photo", "Choose from Gallery"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle("Add Photo");
        builder.setItems( options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Chooses the action by comparing the tapped label with the same literals used to
                // build the options array, so renaming an option means changing both places.
                if (options[i].equals("Take Photo"))
                {
                    dispatchTakePictureIntent( packageManager, activity );
                }
                else if (options[i].equals("Choose from Gallery"))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The gallery result returns with request code 102, and the chosen image's URI
                    // arrives in the result intent's data.
                    activity.startActivityForResult(intent, 102);
                }
            }
        });
        builder.show();
    }

    //endregion

    //region USER DATA

    public void GetUserData(final Activity activity, final CAYUserDataListener listener, String mobileNumber)
    {
        Map<String, String> params = new HashMap<>();
        // The argument named mobileNumber is sent under the user_id key.
        params.put( "user_id", mobileNumber );

        CAYRestCallManager.PostRequestWithUserParams(activity , "user/get-data", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // The response field is compared case-insensitively with OK; a missing
                    // response key throws JSONException and is reported as a failure.
                    if( response.getString("response").equalsIgnoreCase("OK") )
                    {
                        Log.e("user", response.toString());
                        // An OK response without user_data still counts as success and is reported
                        // with null, so listeners must accept a null userData.
                        if (response.has("user_data"))
                        {
                            JSONObject userData = response.getJSONObject("user_data");

                            // Every key read here is required; if one is missing, or lat or lng is
                            // not numeric, JSONException routes to GetUserDataFailed, but setters
                            // that already ran keep their new values.
                            userDataManager.SetName( userData.getString( "name" )  );
                            userDataManager.SetPhoneNumber( userData.getString( "phone" ) );
                            userDataManager.SetApartmentData( userData.getString( "apartment_id" ),
                                                              userData.getString("apartment_name" ),
                                                              new LatLng( userData.getDouble( "lat" ),
                                                                          userData.getDouble( "lng" ) ),
                                                              userData.getString( "apartment_number" ) );

                            listener.GetUserDataSuccess( userData );
                        }
                        else
                        {
                            listener.GetUserDataSuccess( null );
                        }
                    }
                    else
                    {
                        listener.GetUserDataFailed();
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    listener.GetUserDataFailed();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.GetUserDataFailed();
            }
        });
    }

    //endregion

    //region METHOD FOR FEEDS

    public void GetFeeds(final Activity activity, final CAYFeedDataListener listener)
    {
        Map<String, String> params = new HashMap<>();
        // Sends the user and apartment ids already held by the user data manager, so those must be
        // filled before feeds are requested.
        params.put( "user_id", userDataManager.GetUserID() );
        params.put( "apartment_id", userDataManager.GetApartmentID() );

        CAYRestCallManager.PostRequestWithUserParams(activity , "user/feed/get", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if( response.getString("response").equalsIgnoreCase("OK") )
                    {
                       // The four arrays are read in order and each replaces its cached list; if
                       // buys, sells or vendors is missing, the JSONException path reports failure
                       // while the lists processed before it already hold the new data.
                       ProcessUserFeeds( response.getJSONArray("feeds") );
                       ProcessUserBuys( response.getJSONArray( "buys" ));
                       ProcessUserSells( response.getJSONArray( "sells" ));
                       ProcessVendorData( response.getJSONArray( "vendors" ));

                       // Depends on ProcessUserFeeds and ProcessVendorData having just run,
                       // because it reads both lists and writes vendor entries into feedData
                       // before the listener is told.
                       MergeVendorArraywithFeed(); // merging vendor posts into the feed for the card view

                        // The listener receives the raw response only after every cached list and
                        // the merged feed are updated.
                        listener.GetFeedDataSuccess(response);
                    }
                    else
                    {
                        listener.GetFeedDataFailed();
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    listener.GetFeedDataFailed();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.GetFeedDataFailed();
            }
        });
    }

    //endregion

    //region METHODS TO PROCESS USER FEED DATA

    public void ProcessUserFeeds(JSONArray jsonFeeds )
    {
        // Clearing first means an empty array leaves the list empty; an entry that fails to parse
        // is logged and skipped while the rest are kept.
        feedData.clear();

        for ( int feedIndex = 0; feedIndex < jsonFeeds.length(); feedIndex ++ )
        {
            try
            {
                CAYFeedData feed = new CAYFeedData( jsonFeeds.getJSONObject( feedIndex ) );
                // Inserting at index 0 reverses the server's order: server entries A, B, C end up
                // stored as C, B, A.
                feedData.add(0, feed);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void ProcessUserBuys(JSONArray jsonBuys )
    {
        buysData.clear();

        for ( int buysIndex = 0; buysIndex < jsonBuys.length(); buysIndex ++ )
        {
            try
            {
                CAYSaleData salesData = new CAYSaleData( jsonBuys.getJSONObject( buysIndex ) );
                buysData.add(0, salesData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Orders buys by updatedTime, largest first: times 5, 9, 7 become 9, 7, 5.
        // Collections.sort is stable, so equal times keep the reversed server order produced
        // above.
        Collections.sort(buysData, new Comparator<CAYSaleData>() {
            @Override
            public int compare(CAYSaleData o1, CAYSaleData o2) {
                return (o2.updatedTime< o1.updatedTime ? -1 :
                        ( o2.updatedTime == o1.updatedTime? 0 : 1));
            }
        });
    }

    /**
     * Same clear-and-reverse as feeds, but sells are not sorted afterwards, so they stay in
     * reversed server order.
     */
    public void ProcessUserSells(JSONArray jsonSell )
    {
        sellsData.clear();

        for ( int sellsIndex = 0; sellsIndex < jsonSell.length(); sellsIndex ++ )
        {
            try
            {
                CAYSaleItemData salesData = new CAYSaleItemData( jsonSell.getJSONObject( sellsIndex ) );
                sellsData.add(0, salesData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Vendors are reversed the same way; MergeVendorArraywithFeed walks them in this reversed
     * order.
     */
    public void ProcessVendorData(JSONArray jsonVendor )
    {
        vendorData.clear();

        for ( int vendorIndex = 0; vendorIndex < jsonVendor.length(); vendorIndex ++ )
        {
            try
            {
                VendorModel vendorData1 = new VendorModel( jsonVendor.getJSONObject( vendorIndex ) );
                vendorData.add(0, vendorData1);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Success may receive null when the server omitted user_data; failure covers non-OK responses,
     * parse errors and network errors alike.
     */
    public interface CAYUserDataListener
    {
        void GetUserDataSuccess( JSONObject userData );
        void GetUserDataFailed();
    }

    /**
     * Success receives the raw feed response after the cached lists are updated; failure covers
     * non-OK responses, missing arrays and network errors.
     */
    public interface CAYFeedDataListener
    {
        void GetFeedDataSuccess( JSONObject userData );
        void GetFeedDataFailed();
    }

    //endregion

    boolean vendFlag = false;
    /**
     * Reset at the start of every merge together with vendFlag and currentPos.
     */
    boolean limitReachec = false;
    /**
     * After a merge this refers to the very same list object as feedData, so every add made
     * through it changes the cached feed directly.
     */
    private ArrayList<CAYFeedData> feedDataV = new ArrayList<>();


    /**
     * currentPos records the index of the last vendor entry placed by UpdateVendorData; feedLen is
     * the feed size before any vendor entry is added.
     */
    int currentPos = 0;
    int feedLen = 0;

    /**
     * Inserts each vendor as a CAYFeedData into the feed list at indexes 1, 3, 5 and so on while
     * those are below the current size, appends the rest, then sorts everything by updatedTime,
     * largest first. Because the final sort decides the order, the chosen index only matters among
     * entries with equal updatedTime.
     */
    public void MergeVendorArraywithFeed() {
        limitReachec = false;
        currentPos = 0;
        vendFlag = false;

        feedDataV = GetInstance().GetFeedData(); // same list as the feed data, so vendor posts are merged into it
        int size = GetInstance().GetVendorData().size(); //number of vendor posts
        feedLen = GetInstance().GetFeedData().size();//feed data length

        // Next target index for a vendor entry; it starts at 1 and grows by 2 after each
        // insertion, which keeps one feed entry between consecutive vendor entries.
        int numberCounter = 1;

        int feedDataLength = GetInstance().GetFeedData().size();   //temp length store of feedDataLength
         // With one feed and one vendor, AddvendorData(1, ...) places nothing because index 1 is
         // not below a size of 1, so the explicit add at index 1 is what puts the vendor entry
         // after the single feed entry.
         if (feedDataLength == 1 && size ==1){ // only one vendor post and one feed post: vendor post goes in at index 1

             vendFlag = true;

             Log.e("numberCounter-1", String.valueOf(numberCounter));

             // Each vendor model is serialized with Gson and parsed back into a JSONObject so
             // CAYFeedData can read it; the feed entry therefore sees the vendor model's
             // serialized field names as its keys.
             String vendJson = new Gson().toJson(GetInstance().GetVendorData().get(0)); //get vendor JSON data
             JSONObject reader = null;
             try {
                 reader = new JSONObject(vendJson);
                 AddvendorData(numberCounter, reader);
                 CAYFeedData feed = new CAYFeedData(reader);
                 feedDataV.add(1, feed);
             } catch (JSONException e) {
                 e.printStackTrace();
             }

         }
        else if (size > feedDataLength) { // if vendor post is more then feed

            vendFlag = true;

            for (int count = 0; count < size; count++) {
                Log.e("numberCounter-2", String.valueOf(numberCounter));
                    String vendJson = new Gson().toJson(GetInstance().GetVendorData().get(count)); //get vendor JSON data
                    JSONObject anotherReader = null;
                    try {
                        anotherReader = new JSONObject(vendJson);
                        int freshSizeLen = GetInstance().GetFeedData().size();
                        // With zero or one feed entry before the merge, every vendor is appended
                        // at the end; 1 feed and 2 vendors gives the feed entry followed by both
                        // vendors before sorting.
                        if (feedLen>1) {
                            if (freshSizeLen > numberCounter) {
                                Log.e("check-3", String.valueOf(numberCounter));
                                Log.e("check-5", String.valueOf(numberCounter));
                                AddvendorData(numberCounter, anotherReader); //if vendor size is more then feed

                                numberCounter = numberCounter + 2;

                            } else {
                                vendorDataAppend(anotherReader);
                            }
                        }
                        else{
                            vendorDataAppend(anotherReader);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }else{//when vendor feed size is not more than feed array size
            // Example with 5 feeds and 2 vendors: the first vendor goes in at 1 and the counter
            // becomes 3, the second sees size 6 and goes in at 3, leaving 7 entries before the
            // sort.
            for (int count = 0; count < size; count++) {
                Log.e("numberCounter", String.valueOf(numberCounter));
                    String vendJson = new Gson().toJson(GetInstance().GetVendorData().get(count)); //get vendor JSON data
                    JSONObject anotherReader = null;
                    try {
                        anotherReader = new JSONObject(vendJson);
                        int freshSizeLen = GetInstance().GetFeedData().size();
                        if (feedLen > 1) {
                                if (freshSizeLen > numberCounter) {
                                    Log.e("check-3",  String.valueOf(numberCounter));
                                    Log.e("check-5", String.valueOf(numberCounter));
                                    AddvendorData(numberCounter, anotherReader);//if vendor size is less then feed
                                    numberCounter = numberCounter + 2;

                                } else {
                                    vendorDataAppend(anotherReader);
                                }
                        } else {
                            vendorDataAppend(anotherReader);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
        }
        }
        // Sorts feed and vendor entries together by updatedTime, largest first; the stable sort
        // keeps the insertion pattern only among equal times.
        Collections.sort(feedDataV, new Comparator<CAYFeedData>() {
            @Override
            public int compare(CAYFeedData o1, CAYFeedData o2) {
                return (o2.updatedTime < o1.updatedTime ? -1 :
                        (o2.updatedTime == o1.updatedTime ? 0 : 1));
            }
        });

    }
    /**
     * Appends to the end of the shared feed list, after all existing entries.
     */
    public void vendorDataAppend(JSONObject reader){
        CAYFeedData feed = new CAYFeedData(reader);
        feedDataV.add(feed);
    }
    /**
     * Calls UpdateVendorData with the same arguments whatever vendFlag holds; the log prints the
     * feed size from before the merge.
     */
    private void AddvendorData(int counter,JSONObject anotherReader){


      if (vendFlag==true){

            UpdateVendorData(counter,anotherReader);
        }else {
            UpdateVendorData(counter,anotherReader);
       }
        Log.e("sizeafter", String.valueOf(feedLen));
    }

    private void UpdateVendorData(int counter,JSONObject anotherReader){
        // The size is read once before the loop, so the match fires at most once: the entry is
        // inserted at counter only when counter is below that size, otherwise nothing is added.
        int freshSizeftterLen = GetInstance().GetFeedData().size();
        Log.e("sizeaftersdd", String.valueOf(freshSizeftterLen));
        for (int freshsize=0;freshsize<freshSizeftterLen;freshsize++){

            if (counter==freshsize){
                Log.e("dsds-2","2");
                CAYFeedData feed = new CAYFeedData(anotherReader);
                feedDataV.add(counter, feed);
                currentPos = freshsize;
            }
        }
    }

    //method to convert the image at the given uri into a Base64 string
    public String GetStringImage( Uri imageUri, Activity activity ) throws IOException
    {
        // Reads through the content resolver, so content URIs such as the ones returned by the
        // gallery pick with request code 102 can be opened directly.
        InputStream imageStream = activity.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream( imageStream );
        imageStream.close();

        // Rotation 0 skips rotating; the longer side is scaled to 800 px before encoding.
        bitmap = GetResizedBitmap( bitmap, 0 );

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss low, but the image is still re-encoded; Base64.DEFAULT
        // inserts line breaks into the encoded text.
        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream );

        return Base64.encodeToString( byteArrayOutputStream.toByteArray(), Base64.DEFAULT );
    }

    public String GetStringImage( URL imageURL ) throws IOException
    {
        // Opens a network connection, so this overload has to run off the main thread, where
        // Android rejects network I/O.
        InputStream imageStream = imageURL.openConnection().getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream( imageStream );
        imageStream.close();

        bitmap = GetResizedBitmap( bitmap, 0 );

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream );

        return Base64.encodeToString( byteArrayOutputStream.toByteArray(), Base64.DEFAULT );
    }
    //method to resize the selected image in bitmap
    public Bitmap GetResizedBitmap(Bitmap image, int rotation)
    {
        int maxSize = 800;
        int width;
        int height;

        // Width divided by height; a value above 1 means landscape, and square images take the
        // else branch.
        float multiplier = (float)image.getWidth() / (float)image.getHeight();

        if( multiplier > 1 )
        {
            width = maxSize;
            // The result is truncated: 1000x700 gives a multiplier of about 1.4286 and a height of
            // (int)(800 / 1.4286) = 560.
            height = (int)( maxSize / multiplier );
        }
        else
        {
            height = maxSize;
            width = (int)( maxSize * multiplier );
        }

        // filter true applies bilinear filtering, giving smoother results when shrinking or
        // enlarging.
        Bitmap bitmap = Bitmap.createScaledBitmap( image, width, height, true );

        // Rotation happens after scaling, so turning an 800x600 result by 90 degrees yields
        // 600x800.
        if (rotation != 0)
            return RotateBitmap( bitmap, rotation );

        return bitmap;
    }

    //method to rotate the bitmap by the given angle
    public Bitmap RotateBitmap(Bitmap source, float angle)
    {
        // postRotate takes degrees, with positive values turning clockwise on screen; createBitmap
        // with filtering sizes the output to the rotated bounds.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void LikeFeed(final Activity activity, String fid, String vfid, boolean is_liked, boolean is_vendor)
    {
        final Map<String, String> params = new HashMap<>();

        params.put( "user_id", userDataManager.GetUserID() );
        // fid must parse as an integer or NumberFormatException is thrown before any request is
        // sent; a zero fid means the like is sent for vfid instead.
        if (Integer.parseInt(fid)==0){
            params.put( "feed_id", vfid );
        }else{
            params.put( "feed_id", fid );
        }


        // Both flags are sent as the strings true or false.
        params.put( "is_vendor_feed", String.valueOf(is_vendor) );
        params.put( "is_liked", "" + is_liked );
        Log.e("data-like",params.toString());

        // Uses the application context so the request does not hold on to the activity; success is
        // only logged and errors are ignored, so nothing reports back to the caller.
        CAYRestCallManager.PostRequestWithUserParams(activity.getApplicationContext() , "user/feed/post/like", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if( response.getString("response").equalsIgnoreCase("OK") )
                    {
                        Log.e("like-par",params.toString());
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });
    }

    public void ShowActivityProgressAlert( Activity activity)
    {
        // Uses the androidx AlertDialog with a custom progress layout; it is not cancelable, so it
        // stays until DismissActivityProgressAlert or other code closes it.
        AlertDialog.Builder activityAlertBuilder = new AlertDialog.Builder( activity );
        activityAlertView = activity.getLayoutInflater().inflate( R.layout.progress_alert_dialog, null );
        activityAlertBuilder.setView( activityAlertView );
        activityAlertBuilder.setCancelable( false );
        // show() returns the dialog, which is kept so the dismiss step can change its content and
        // close it later.
        activityAlertDialog = activityAlertBuilder.show();

        // A transparent window background lets the inflated layout draw its own shape; the dialog
        // spans the screen width and is centered.
        activityAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activityAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activityAlertDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Turns the tracked progress alert into a result card instead of closing it at once; the card
     * closes on an outside tap or after 10 seconds. Without a tracked view the call only clears
     * the reference.
     */
    public void DismissActivityProgressAlert( boolean success, String message, DialogInterface.OnDismissListener onDismissListener )
    {
        if( activityAlertView != null )
        {
            // Hides the spinner and shows the background panel; exactly one of the success or fail
            // icons is then made visible.
            activityAlertView.findViewById( R.id.alert_progress ).setVisibility( View.INVISIBLE);
            activityAlertView.findViewById(R.id.alert_bg).setVisibility( View.VISIBLE);

            if( success )
            {
                activityAlertView.findViewById( R.id.success_icon ).setVisibility( View.VISIBLE);

                // Finds alert_text through the dialog rather than the stored view; both reach the
                // same inflated layout, and the message goes on the line after the status word.
                TextView title = activityAlertDialog.findViewById( R.id.alert_text );
                title.setText( "Success!\n" + message);
            }
            else
            {
                activityAlertView.findViewById( R.id.fail_icon ).setVisibility( View.VISIBLE);

                TextView title = activityAlertDialog.findViewById( R.id.alert_text );
                title.setText("Failed!\n" + message);
            }

            // The listener is attached only when given; with null, any listener set earlier on
            // this dialog stays in place.
            if( onDismissListener != null )
            {
                activityAlertDialog.setOnDismissListener( onDismissListener );
            }
            // From here an outside tap closes the card even though the builder made it
            // non-cancelable.
            activityAlertDialog.setCanceledOnTouchOutside(true);

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, normally the UI thread. The runnable closes this dialog 10 s later,
            // not one shown after it.
            final AlertDialog shownDialog = activityAlertDialog;
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    shownDialog.dismiss();
                }
            }, 10*1000 );
        }
        // Cleared even when nothing was tracked, so a second dismiss call finds no view and does
        // nothing; the dialog field still points at the last dialog.
        activityAlertView = null;
    }



    /**
     * Binds one CAYFeedData into a card's views; isDetail true takes the first branch, whose extra
     * braces only open a nested block. The two branches nearly match, but the list branch adds the
     * address to the pickup line, hides actions and rating for plain posts and shows the review
     * button when ordering closes, while the detail branch also shows vendorBadge for vendor
     * entries.
     */
    public void SetFeedListItemView(Context context, CAYFeedData feedItem, int position, boolean isDetail, boolean isVendor, ImageView userFeedImage, TextView userName, ImageView itemImage, TextView itemName
            , View vegFields, ImageView vegImage, TextView itemType, TextView itemDescription, TextView viewMore, View sizeFields, TextView itemSize, TextView itemCount, TextView likeCount
            , View priceFields, TextView itemPrice,  View vendorBadge, ImageButton likeBtn, TextView soldOut, Button vendorActions, View viewPickUp, View viewOrderBy, TextView orderText, TextView orderTime
            , TextView pickText, TextView pickUpTime, TextView createdTimeText, View viewDeliveryLocation, View btn_Layout, View vendorDetails, View vendorBtnLayout, Button review_btn, RatingBar ratingBar, TextView review_count_text, LinearLayout rating_layout)
    {
        if(isDetail) {
            Log.e("sdsds", "false");
        {

            // DiskCacheStrategy.NONE makes Glide fetch the avatar again instead of reading it from
            // its disk cache; the circle crop and placeholder apply while loading and on error.
            Glide.with( context)
                    .asBitmap()
                    .load(feedItem.userImageUrl )
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply( RequestOptions.circleCropTransform().error(R.drawable.user_circle_placeholder).placeholder(R.drawable.user_circle_placeholder) )
                    .into( userFeedImage );

            userName.setText( feedItem.userName );
            // An empty created string leaves the time blank instead of being parsed; any non-empty
            // value must match the yyyy-MM-dd HH:mm:ss pattern that ConvertDate expects.
            if (feedItem.created.equals("")){
                createdTimeText.setText("");
            }
            else{
                createdTimeText.setText(ConvertDate(feedItem.created));
            }
            Glide.with( context).asBitmap().load(feedItem.itemImageUrl).apply(RequestOptions.errorOf(R.drawable.feed_placeholder).error(R.drawable.feed_placeholder ).placeholder(R.drawable.feed_placeholder) ).into( itemImage );
            itemName.setText( feedItem.itemName );

            String description = feedItem.itemDescription;
            int descriptionLength = description.length();
            if( descriptionLength > 0 )
            {
                itemDescription.setText( description );
                itemDescription.setVisibility( View.VISIBLE);

                // Descriptions under 60 characters show in full with no view more link; 60 or more
                // show a single line with the link, and tapping it expands to all lines and hides
                // the link.
                if( descriptionLength < 60 )
                {
                    viewMore.setVisibility( View.GONE );
                    itemDescription.setMaxLines( Integer.MAX_VALUE );
                }
                else
                {
                    viewMore.setVisibility( View.VISIBLE);
                    itemDescription.setMaxLines( 1 );
                }
                viewMore.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        viewMore.setVisibility( View.GONE);
                        itemDescription.setMaxLines( Integer.MAX_VALUE );
                    }
                } );
            }
            else
            {
                itemDescription.setVisibility( View.GONE);
                viewMore.setVisibility( View.GONE);
            }
            if( feedItem.isUserLiked)
            {
                likeBtn.setImageResource(R.drawable.like_fill_btn_bg);
            }
            else
            {
                likeBtn.setImageResource(R.drawable.like_btn_bg);
            }
            // The count is shown as plain text: 3 gives "3 Likes" and 1 gives "1 Likes".
            likeCount.setText( feedItem.likeCount + " Likes" );

            if( !feedItem.forSale )
            {
                itemType.setVisibility( View.GONE);
                vegImage.setVisibility( View.GONE);
                vegFields.setVisibility( View.GONE);
                sizeFields.setVisibility( View.GONE);
                itemCount.setVisibility( View.GONE);
                priceFields.setVisibility( View.GONE);
                // For plain posts in the detail view, vendorActions stays visible while every
                // sale-related view is hidden.
                vendorActions.setVisibility( View.VISIBLE);
                soldOut.setVisibility( View.GONE);
                review_btn.setVisibility(View.GONE);
                viewPickUp.setVisibility( View.GONE);
                viewOrderBy.setVisibility( View.GONE);
                vendorBtnLayout.setVisibility(View.GONE);
            }
            else
            {
                itemType.setVisibility( View.VISIBLE);
                vegImage.setVisibility( View.VISIBLE);
                vegFields.setVisibility( View.VISIBLE);
                sizeFields.setVisibility( View.VISIBLE);
                itemCount.setVisibility( View.VISIBLE);
                priceFields.setVisibility( View.VISIBLE);
                viewDeliveryLocation.setVisibility( View.GONE);

                // The rating row appears only when the item has at least one review; the bar shows
                // starRating and the count shows in parentheses, such as "(4)" for four reviews.
                if (feedItem.reviewList.size() ==0){
                    rating_layout.setVisibility(View.GONE);
                }
                else {
                    rating_layout.setVisibility(View.VISIBLE);
                    float rating = feedItem.starRating.floatValue();
                    Log.e("value", String.valueOf(rating));
                    ratingBar.setRating(rating);
                    review_count_text.setText("(" + feedItem.reviewList
                            .size() + ")");
                }

                itemType.setText( feedItem.itemType );

                if( feedItem.isVeg )
                {
                    vegImage.setImageResource(R.drawable.icon_veg);
                }
                else
                {
                    vegImage.setImageResource(R.drawable.icon_non);
                }
                itemSize.setText( feedItem.itemSize + " per pack" );
                // The price is shown as stored in itemPrice, prefixed with the rupee sign.
                itemPrice.setText( "₹" + feedItem.itemPrice + "" );

                long currentTime = GetTimeInSeconds();

                // Formats with the default locale and time zone as day, short month name and
                // 12-hour time with an AM or PM marker.
                SimpleDateFormat df = new SimpleDateFormat("d MMM, hh:mm aaa");

                // Ordering is open only while the closing time, in seconds, is still ahead of now
                // and stock remains; closing 1,000 s from now with 3 items shows the order and
                // pickup lines and "3 Left".
                if( (int)( feedItem.itemClosingTime - currentTime ) > 0 && feedItem.itemCount > 0 )
                {
                    orderText.setText("Order by : ");
                    // itemClosingTime and itemPickupTime are in seconds, so they are multiplied by
                    // 1000 as a long before building a Date.
                    orderTime.setText( df.format( new Date(  feedItem.itemClosingTime * 1000l) ) );
                    itemCount.setText( feedItem.itemCount + " Left" );

                    String pickDeliveryTime = df.format( new Date(  feedItem.itemPickupTime * 1000l) );

                    if( feedItem.isPickup )
                    {
                        pickText.setText("Pickup by : ");
                        pickUpTime.setText( pickDeliveryTime );
                    }
                    else
                    {
                        pickText.setText("Delivery by : ");
                        pickUpTime.setText( pickDeliveryTime );
                    }

                    review_btn.setVisibility(View.GONE);
                    soldOut.setVisibility( View.GONE);
                    vendorActions.setVisibility( View.VISIBLE);
                    vendorBtnLayout.setVisibility(View.VISIBLE);
                    viewPickUp.setVisibility( View.VISIBLE);
                    viewOrderBy.setVisibility( View.VISIBLE);
                    viewDeliveryLocation.setVisibility( View.GONE);
                }
                else
                {
                    orderText.setText("");
                    orderTime.setText( "" );
                    itemCount.setText( "" );
                    pickText.setText("");
                    pickUpTime.setText( "" );

                    // Closed with stock left reads Order Closed; no stock reads Sold Out
                    // regardless of the closing time.
                    if( feedItem.itemCount > 0 )
                    {
                        soldOut.setText("Order Closed");
                    }
                    else
                    {
                        soldOut.setText("Sold Out");
                    }
                    review_btn.setVisibility(View.GONE);
                    soldOut.setVisibility( View.VISIBLE);
                    vendorActions.setVisibility( View.GONE);
                    vendorBtnLayout.setVisibility(View.GONE);
                    viewPickUp.setVisibility( View.GONE);
                    viewOrderBy.setVisibility( View.GONE);
                }
            }
            // Vendor entries show the badge, the vendor details and the button row; for other
            // entries soldOut and review_btn are hidden again, overriding what the sale branch
            // above set.
            if( isVendor )
            {
                vendorBadge.setVisibility( View.VISIBLE);
                vendorDetails.setVisibility( View.VISIBLE);

                viewDeliveryLocation.setVisibility( View.GONE);
                btn_Layout.setVisibility(View.VISIBLE);

            }
            else
            {
                vendorDetails.setVisibility( View.GONE);

                viewDeliveryLocation.setVisibility( View.GONE);
                btn_Layout.setVisibility(View.GONE);
                soldOut.setVisibility( View.GONE);
                review_btn.setVisibility(View.GONE);
            }
            // Only a plain post from a non-vendor shows the delivery location view; every other
            // combination left it GONE above.
            if( !isVendor && !feedItem.forSale )
            {
                viewDeliveryLocation.setVisibility( View.VISIBLE);
            }
        }
        }
        else{
            {
                Log.e("sdsds", "false");

                Glide.with( context)
                        .asBitmap()
                        .load(feedItem.userImageUrl )
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .apply( RequestOptions.circleCropTransform().error(R.drawable.user_circle_placeholder).placeholder(R.drawable.user_circle_placeholder) )
                        .into( userFeedImage );

                userName.setText( feedItem.userName );
                if (feedItem.created.equals("")){
                    createdTimeText.setText("");
                }
                else{
                createdTimeText.setText(ConvertDate(feedItem.created));
                }
                Glide.with( context).asBitmap().load(feedItem.itemImageUrl).apply(RequestOptions.errorOf(R.drawable.feed_placeholder).error(R.drawable.feed_placeholder ).placeholder(R.drawable.feed_placeholder) ).into( itemImage );
                itemName.setText( feedItem.itemName );

                String description = feedItem.itemDescription;
                int descriptionLength = description.length();
                if( descriptionLength > 0 )
                {
                    itemDescription.setText( description );
                    itemDescription.setVisibility( View.VISIBLE);

                    if( descriptionLength < 60 )
                    {
                        viewMore.setVisibility( View.GONE );
                        itemDescription.setMaxLines( Integer.MAX_VALUE );
                    }
                    else
                    {
                        viewMore.setVisibility( View.VISIBLE);
                        itemDescription.setMaxLines( 1 );
                    }

                    viewMore.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            viewMore.setVisibility( View.GONE);
                            itemDescription.setMaxLines( Integer.MAX_VALUE );
                        }

                    } );
                }
                else
                {
                    itemDescription.setVisibility( View.GONE);

                    viewMore.setVisibility( View.GONE);
                }

                if( feedItem.isUserLiked)
                {
                    likeBtn.setImageResource(R.drawable.like_fill_btn_bg);
                }
                else
                {
                    likeBtn.setImageResource(R.drawable.like_btn_bg);
                }

                likeCount.setText( feedItem.likeCount + " Likes" );

                // For plain posts the list card hides vendorActions and the rating row, unlike the
                // detail branch, which keeps vendorActions visible.
                if( !feedItem.forSale )
                {
                    itemType.setVisibility( View.GONE);
                    vegImage.setVisibility( View.GONE);
                    vegFields.setVisibility( View.GONE);
                    sizeFields.setVisibility( View.GONE);
                    itemCount.setVisibility( View.GONE);
                    priceFields.setVisibility( View.GONE);
                    vendorActions.setVisibility( View.GONE);
                    soldOut.setVisibility( View.GONE);
                    review_btn.setVisibility(View.GONE);
                    viewPickUp.setVisibility( View.GONE);
                    viewOrderBy.setVisibility( View.GONE);
                    vendorBtnLayout.setVisibility(View.GONE);
                    rating_layout.setVisibility(View.GONE);
                }
                else
                {
                    itemType.setVisibility( View.VISIBLE);
                    vegImage.setVisibility( View.VISIBLE);
                    vegFields.setVisibility( View.VISIBLE);
                    sizeFields.setVisibility( View.VISIBLE);
                    itemCount.setVisibility( View.VISIBLE);
                    priceFields.setVisibility( View.VISIBLE);
                    viewDeliveryLocation.setVisibility( View.GONE);

                    if (feedItem.reviewList.size() ==0){
                                rating_layout.setVisibility(View.GONE);
                            }
                    else {
                        rating_layout.setVisibility(View.VISIBLE);
                        float rating = feedItem.starRating.floatValue();
                        Log.e("value feed", String.valueOf(rating));
                        ratingBar.setRating(rating);
                        review_count_text.setText("(" + feedItem.reviewList
                                .size() + ")");
                    }


                    itemType.setText( feedItem.itemType );

                    if( feedItem.isVeg )
                    {
                        vegImage.setImageResource(R.drawable.icon_veg);
                    }
                    else
                    {
                        vegImage.setImageResource(R.drawable.icon_non);
                    }
                    itemSize.setText( feedItem.itemSize + " per pack" );
                    itemPrice.setText( "₹" + feedItem.itemPrice + "" );


                    long currentTime = GetTimeInSeconds();

                    // Seconds left until ordering closes; zero or negative counts as closed.
                    int timeToClose = (int)( feedItem.itemClosingTime - currentTime );

                    SimpleDateFormat df = new SimpleDateFormat("d MMM, hh:mm aaa");
                    if( timeToClose > 0 && feedItem.itemCount > 0 )
                    {
                        orderText.setText("Order by : ");
                        orderTime.setText( df.format( new Date(  feedItem.itemClosingTime * 1000l) ) );
                        itemCount.setText( feedItem.itemCount + " Left" );

                        String pickDeliveryTime = df.format( new Date(  feedItem.itemPickupTime * 1000l) );

                        if( feedItem.isPickup )
                        {
                            pickText.setText("Pickup by : ");
                            // Unlike the detail branch, the list card appends " from " and
                            // userAddress to the pickup or delivery time.
                            pickUpTime.setText( pickDeliveryTime+" from "+feedItem.userAddress );
                        }
                        else
                        {
                            pickText.setText("Delivery by : ");
                            pickUpTime.setText( pickDeliveryTime+" from "+feedItem.userAddress );
                        }

                        review_btn.setVisibility(View.GONE);
                        soldOut.setVisibility( View.GONE);
                        vendorActions.setVisibility( View.VISIBLE);
                        vendorBtnLayout.setVisibility(View.VISIBLE);
                        viewPickUp.setVisibility( View.VISIBLE);
                        viewOrderBy.setVisibility( View.VISIBLE);
                        viewDeliveryLocation.setVisibility( View.GONE);
                    }
                    else
                    {
                        orderText.setText("");
                        orderTime.setText( "" );
                        itemCount.setText( "" );
                        pickText.setText("");
                        pickUpTime.setText( "" );

                        if( feedItem.itemCount > 0 )
                        {
                            soldOut.setText("Order Closed");
                        }
                        else
                        {
                            soldOut.setText("Sold Out");
                        }

                        // Closed sale items show the review button here, but the isVendor check
                        // below hides it again for non-vendor entries, so it stays visible only on
                        // vendor cards.
                        review_btn.setVisibility(View.VISIBLE);
                        soldOut.setVisibility( View.VISIBLE);
                        vendorActions.setVisibility( View.GONE);
                        vendorBtnLayout.setVisibility(View.GONE);
                        viewPickUp.setVisibility( View.GONE);
                        viewOrderBy.setVisibility( View.GONE);
                    }
                }
                // Unlike the detail branch, vendorBadge is never set here, so it keeps whatever
                // visibility the layout or a reused view already had.
                if( isVendor )
                {
                    vendorDetails.setVisibility( View.VISIBLE);

                    viewDeliveryLocation.setVisibility( View.GONE);
                    btn_Layout.setVisibility(View.VISIBLE);

                }
                else
                {
                    vendorDetails.setVisibility( View.GONE);

                    viewDeliveryLocation.setVisibility( View.GONE);
                    btn_Layout.setVisibility(View.GONE);
                    soldOut.setVisibility( View.GONE);
                    review_btn.setVisibility(View.GONE);
                }
                if( !isVendor && !feedItem.forSale )
                {
                    viewDeliveryLocation.setVisibility( View.VISIBLE);
                }
                }
        }
    }

    /**
     * Parses the server timestamp in yyyy-MM-dd HH:mm:ss form and reformats it as the hour with AM
     * or PM followed by the day and short month, with a trailing space; 13:05 on day 07 gives "01
     * PM, 07 " with the month name inside.
     */
    public String ConvertDate(String created_at)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" ,Locale.getDefault());
        Date newDate = null;
        try
        {
            newDate = simpleDateFormat.parse(created_at);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("hh a, dd MMM ",Locale.getDefault());
        return formatter.format(newDate);
    }
    /**
     * Same parse as ConvertDate, but the output is a two-digit day, month and year joined by
     * dashes.
     */
    public String ConvertDateFromReview(String created_at)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" ,Locale.getDefault());
        Date newDate = null;
        try
        {
            newDate = simpleDateFormat.parse(created_at);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy",Locale.getDefault());
        return formatter.format(newDate);
    }

    /**
     * Returns epoch seconds in the default time zone, the same unit as GetTimeInSeconds; a string
     * that cannot be parsed returns 0 after the stack trace is logged.
     */
    public long DateToTime( String date )
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());

        long time = 0;
        try
        {
            time = sdf.parse(date).getTime();
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        return time/1000;
    }

    /**
     * Produces the same pattern that ConvertDate and DateToTime parse, so its output round-trips
     * through them within one time zone.
     */
    public String GetCurrentDate()
    {
        Date calendar = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        return sdf.format(calendar);
    }

    public void InviteFriends( Activity activity )
    {
        // Started directly with startActivity rather than through a chooser, unlike the post share
        // methods below.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TITLE, "Food Around Us!");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Install Food Around Us Now!");
        String message = "Join Food Around Us to connect with local vendors and your neighbors\n\n" + "https://links.backend.example/store";
        sendIntent.putExtra(Intent.EXTRA_TEXT,message);
        activity.startActivity(sendIntent);
    }

    public void PostShare(Activity activity, String fid, String postName, String vendorname)
    {
        // The feed id is appended as the fid query parameter without URL encoding.
        String link = "https://links.backend.example/store?fid=" + fid;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String message = "Checkout " + postName + " by " + vendorname + " on Food Around Us" + "\n" + link;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Food Around Us");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void PostShareWithImage(Activity activity, String fid, String postName, String vendorname , ImageView postImage)
    {
        // Depends on the image view holding a bitmap drawable; when no URI can be produced, the
        // share is skipped and only a log line is written.
        Uri uri=getLocalBitmapUri( postImage ,activity);

        if(uri!=null) {
            String link = "https://links.backend.example/store?fid=" + fid;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String message = "Checkout " + postName + " by " + vendorname + " on Food Around Us" + "\n" + link;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Food Around Us");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/*");
            activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
        }
        else{
            Log.e("value-img","null");
        }
    }

    /**
     * Writes the image view's bitmap to a new PNG in the app's external pictures directory and
     * returns a FileProvider content URI for it; returns null when the drawable is not a
     * BitmapDrawable, the activity is null or writing fails.
     */
    public Uri getLocalBitmapUri(ImageView imageView, Activity activity) {
        Uri uri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bitmapDrawable.getBitmap();
            if(activity!=null){
                try {
                    // Each call creates a new file named with the current millisecond, and no code
                    // in this class deletes these files.
                    File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");

                    FileOutputStream out = new FileOutputStream(file);

                    // PNG is lossless, so the quality value 90 is ignored by compress.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();

                    // The authority must match the FileProvider declared in the manifest, the same
                    // one used for camera photos.
                    uri = FileProvider.getUriForFile(activity, "com.galdatec.cookaroundyou.provider", file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return uri;
    }


    public void VendorPostShare(Activity activity, String dataFid, String vid, String vvName, String vendorname)
    {
        // Adds the vendor id as a vid parameter after fid, both without URL encoding.
        String link = "https://links.backend.example/store?fid=" + dataFid+"&vid="+vid;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String message = "Checkout " + vvName + " by " + vendorname + " on Food Around Us" + "\n" + link;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Food Around Us");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void VendorPostShareWithImage(Activity activity, String dataFid, String vid, String vvName, String vendorname, ImageView postImage)
    {
        Uri uri=getLocalBitmapUri( postImage ,activity);

        if(uri!=null)
        {

            String link = "https://links.backend.example/store?fid=" + dataFid+"&vid="+vid;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String message = "Checkout " + vvName + " by " + vendorname + " on Food Around Us" + "\n" + link;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Food Around Us");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/*");
            activity.startActivity(Intent.createChooser(sendIntent, "Share via"));

        }else{
            Log.e("vendor-share","uri null");
        }
    }

    public void setDataFid(String fid){
        this.fid = fid;
    }

    public String getDataFid(){
        return fid;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setProfilePicPref(Context activity, String key, String value){
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        SharedPreferences preference = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = preference.edit();
        prefsPrivateEditor.putString(key, value);
        prefsPrivateEditor.commit();
    }

    public String getProfilePicPref(Context activity, String key){
        SharedPreferences prefs = activity.getSharedPreferences( PREFS_NAME, Activity.MODE_PRIVATE);
        // Returns an empty string when the key has never been written.
        return prefs.getString(key, "");
    }

    public void setNotificationNumber(Context activity, int number){
        SharedPreferences preference = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = preference.edit();
        // The count lives under the noti_num key and reads back as 0 until first set.
        prefsPrivateEditor.putInt("noti_num", number);
        prefsPrivateEditor.commit();
    }

    public int getNotificationNumber(Context activity){
        SharedPreferences prefs = activity.getSharedPreferences( PREFS_NAME, Activity.MODE_PRIVATE);
        return prefs.getInt("noti_num",0);
    }

    public void setNotificationLastTime(Context activity, long time){
        SharedPreferences preference = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = preference.edit();
        prefsPrivateEditor.putLong("noti_time", time);
        prefsPrivateEditor.commit();
    }

    public Long getNotificationLastTime(Context activity){
        SharedPreferences prefs = activity.getSharedPreferences( PREFS_NAME, Activity.MODE_PRIVATE);
        // The stored primitive is boxed into a Long; 0 means no time has been saved yet.
        return prefs.getLong("noti_time",0);
    }

    //for my apartment
    public void GetMemberList(final Activity activity, final CAYAppartmentListener listener)
    {
        Map<String, String> params = new HashMap<>();
        // Sends only the apartment id; on OK the whole response, not an extracted list, goes to
        // GetMemberDetails.
        params.put( "apartment_id", userDataManager.GetApartmentID() );

        CAYRestCallManager.PostRequestWithUserParams(activity , "apartment/user/get-users", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if( response.getString("response").equalsIgnoreCase("OK") )
                    {
                        listener.GetMemberDetails( response );
                    }
                    else
                    {
                        listener.GetMemberFailed();
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    listener.GetMemberFailed();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.GetMemberFailed();
            }
        });
    }

    //for my apartment
    public interface CAYAppartmentListener
    {
        /**
         * GetMemberDetails receives the full OK response; GetMemberFailed covers non-OK responses,
         * parse errors and network errors.
         */
        void GetMemberDetails( JSONObject userData );
        void GetMemberFailed();
    }
    // method to get notification
    public void GetNotifications(final Activity activity, final CAYNotificationListener listener)
    {
        Map<String, String> params = new HashMap<>();
        params.put( "user_id", userDataManager.GetUserID() );

        CAYRestCallManager.PostRequestWithUserParams(activity , "user/notifications", params, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if( response.getString("response").equalsIgnoreCase("OK") )
                    {
                       // A missing notifications array throws before the cached list is touched
                       // and is reported as failure; otherwise the list is refilled before the
                       // listener sees the response.
                       ProcessUserNotifications(response.getJSONArray("notifications"));

                       listener.GetNotificationSuccess(response);
                    }
                    else
                    {
                        listener.GetNotificationFailed();
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                    listener.GetNotificationFailed();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.GetNotificationFailed();
            }
        });
    }

    //for notification
    public interface CAYNotificationListener
    {
        /**
         * Success receives the raw response after notificationsData has been refilled; failure
         * covers non-OK responses, parse errors and network errors.
         */
        void GetNotificationSuccess( JSONObject userData );
        void GetNotificationFailed();
    }

    //for notification
    public void ProcessUserNotifications(JSONArray jsonNoti )
    {
        // Clears first, skips entries that fail to parse, and inserts at index 0, so the stored
        // order is the reverse of the server's.
        notificationsData.clear();

        for ( int notiIdnex = 0; notiIdnex < jsonNoti.length(); notiIdnex ++ )
        {
            try
            {
                NotificationsModel notification = new NotificationsModel( jsonNoti.getJSONObject( notiIdnex ) );
                notificationsData.add(0, notification);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void ShowShowCaseInHomeFragment()
    {
        // All four references must be set; the tour visits invite, filter and notification in that
        // order, and cancelable false on each target keeps a tap outside from cancelling the step.
        if( homeActivity != null && invite != null && filter!= null && notification!=null )
        {
            new TapTargetSequence( homeActivity)
                    .targets(
                            TapTarget.forView(invite, "Invite", "Let your friends know about us and invite them to join Food Around Us. You can recommend your favourite stores to us as well.").cancelable( false ).transparentTarget( true ).outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white).descriptionTextSize( 15 ),
                            TapTarget.forView(filter, "Filter", "Filter out your feed for your favourites.").cancelable( false ).transparentTarget( true ).outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white).targetRadius(25).descriptionTextSize( 15 ),
                            TapTarget.forView(notification, "Notifications", "You can see all your notifications in one place.").cancelable( false ).transparentTarget( true ).outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white).targetRadius(25).descriptionTextSize( 15 ))

                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            Log.e("seq","last");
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
    }

    public void ShowShowCaseInHomeFragmentOnlyNotification()
    {
        // Single-step tour on the notification view; it needs only the activity and notification
        // references.
        if( homeActivity != null &&  notification!=null )
        {
            new TapTargetSequence( homeActivity)
                    .targets(
                            TapTarget.forView(notification, "Notifications", "You can see all your notifications in one place.").cancelable( false ).transparentTarget( true ).outerCircleColor(R.color.button_color).targetCircleColor(R.color.white).textColor(android.R.color.white).targetRadius(25).descriptionTextSize( 15 ))

                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            Log.e("seq","last");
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
    }

    //for vendor chat activity
    public String convertDateFromChat(String created_at)
    {
        // Same input pattern as ConvertDate, but only the 12-hour time with AM or PM is returned:
        // 18:45:10 gives "06:45 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" ,Locale.getDefault());
        Date newDate = null;
        try
        {
            newDate = simpleDateFormat.parse(created_at);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a",Locale.getDefault());
        return formatter.format(newDate);
    }

    //true when one of this app's processes is running in the foreground
    public boolean isAppForeground(Context context) {
        // Compares each running process's uid with this app's uid, so any of the app's processes
        // counts; returns false when none of them has foreground importance.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : activityManager.getRunningAppProcesses()) {
            if (appProcessInfo.uid == context.getApplicationInfo().uid &&
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
