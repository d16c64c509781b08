/*
 * Collects and posts one feed entry from a form, either a photo post or a sale listing, chosen by
 * the boolean "sale" extra. When an "index" extra points into the shared sells list, the form is
 * prefilled from that sale item and the new post is linked to it through parentId. onCreate sets
 * up the views and listeners. A picked image goes through the permission check, then the camera or
 * gallery result, then the cropper, and finally SetFeedImage, which stores it as an encoded string
 * in imageData. The post button runs CheckAndPostData and then SendData, which sends the fields
 * and, once the server replies OK, adds a matching local entry to the front of the shared feed and
 * sells lists.
 */
package com.galdatec.cookaroundyou;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedScreen extends AppCompatActivity implements DialogInterface.OnDismissListener
{
    /**
     * Read once from the intent and never changed later. It decides which form sections are shown,
     * which checks CheckAndPostData runs, and whether a successful post is also added to the sells
     * list.
     */
    private boolean isSale = false;
    /**
     * Set only when a gallery pick returns. It is kept so that the permission result for request
     * code 0 can start the cropper on the same image again.
     */
    private Uri mCropImageUri = null;
    /**
     * Encoded image sent as item_image. An empty string means no image yet, and CheckAndPostData
     * refuses to post until SetFeedImage or the prefill download fills it.
     */
    private String imageData = "";
    private String itemName = "";
    private String itemDescription = "";
    private String itemType = "";
    /**
     * Stays "0" for a new post. When reposting, it is set to the source item's parent, or to the
     * source item's own id if that parent is 0, so every repost points at the first post of its
     * chain. For example, item 42 with parent 0 gives "42", and an item whose parent is 42 also
     * gives "42".
     */
    private String parentId = "0";
    private String itemSize = "";
    private int itemPrice  = 0;
    private int itemCount = 0;
    /**
     * Closing and pickup times are in seconds, the unit the picker handlers produce by dividing
     * milliseconds by 1000. onCreate sets both to the time the screen opened, so the > 0 checks
     * always pass, and a sale is only accepted once a closing time later than now has actually
     * been picked.
     */
    private long closingTime = 0;
    private long pickupTime = 0;
    private boolean isVeg = true;
    /**
     * Defaults to private. Only the public/private rows change it, and those rows are hidden for
     * sales, so a sale always posts with the default.
     */
    private boolean isPrivate = true;
    /**
     * Defaults to pickup. The pickup/deliver rows that change it are shown only for sales.
     */
    private boolean isPickup = true;
    private boolean gPayAccepted = false;
    private boolean byov = false;
    /**
     * Filled only with the source item's comments during prefill, as objects with user_name and
     * comment keys. It is used only in the local entry built after a successful post. The request
     * itself sends emptyComments.
     */
    private JSONArray comments = new JSONArray();
    private JSONArray emptyComments = new JSONArray();
    /**
     * Entry 0 is an empty placeholder, so itemType stays empty until the spinner is touched, and
     * an empty type makes a sale fail the required-field check. Prefill looks types up by their
     * position in this full array.
     */
    private String types[] = { "", "Breakfast", "Lunch", "Dessert", "Snack", "Dinner"};

    /**
     * Non-null only when the screen was opened with an index of 0 or more. In that case it is the
     * sale item the form is copied from.
     */
    private CAYFeedData feedData = null;

    /**
     * Creation time of the post, in "yyyy-MM-dd HH:mm:ss" form, taken when the screen opens rather
     * than when the post is sent. It becomes created_at of the local feed entry.
     */
    String ctime = "";
    LinearLayout public_view, private_view, pickup_view, deliver_view;
    RelativeLayout relativeLayout;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the whole screen in one pass. It reads the extras, sets up the action bar and the
     * sections shown for each mode, adds the listeners that keep the fields in step with the form,
     * and prefills from feedData when one was given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_feed_screen);
        relativeLayout = findViewById(R.id.post_parent);
        public_view = findViewById(R.id.public_view);
        private_view = findViewById(R.id.private_view);
        pickup_view = findViewById(R.id.pickup_view);
        deliver_view = findViewById(R.id.deliver_view);
        isSale = getIntent().getBooleanExtra("sale",false);
        ctime = currentDate();
        // -1 means no source item. Any other value is used directly as a position in the shared
        // sells list.
        int index = getIntent().getIntExtra("index", -1);
        if(index>=0) {
            feedData = CAYUtil.GetInstance().GetSellsData().get(index).feedData;
        }
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView()
                .findViewById(R.id.action_bar_back)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onBackPressed();
                    }
                });

        // Sales hide the visibility choice, and photo posts hide the pickup/delivery choice. Each
        // mode therefore posts the default value of the choice it cannot see.
        if(isSale)
        {
            TextView txt = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            txt.setText("Sell Product");
            public_view.setVisibility(View.GONE);
            private_view.setVisibility(View.GONE);
        }
        else
        {
            TextView txt = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            txt.setText("Post a Photo");
            deliver_view.setVisibility(View.GONE);
            pickup_view.setVisibility(View.GONE);
        }

        TextView text = findViewById(R.id.post_title);
        text.setText("What did you cook today, " + CAYUtil.GetInstance().GetUserDataManager().GetName()+"?");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PostFeedScreen.this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "FeedPostScreen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PostFeedScreen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        long currentTime = CAYUtil.GetInstance().GetTimeInSeconds();
        closingTime = currentTime;
        pickupTime = currentTime;

        findViewById(R.id.upload_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first tap without permissions only asks for them. onRequestPermissionsResult
                // then opens the image picker itself once all three are granted, so the user does
                // not have to tap again.
                if(!hasPermissions(PostFeedScreen.this,PERMISSIONS))
                {
                    ActivityCompat.requestPermissions(PostFeedScreen.this, PERMISSIONS, PERMISSION_ALL);
                    Log.e("permissions granted","0");
                }
                else
                {
                    Log.e("permissions granted","1");
                    CAYUtil.GetInstance().selectImage(getPackageManager(),PostFeedScreen.this);
                }
            }
        });

        findViewById(R.id.post_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckAndPostData();
            }
        });

        final RadioButton button_non = (RadioButton)findViewById(R.id.button_non);
        final RadioButton button_veg = (RadioButton)findViewById(R.id.button_veg);

        // The sale block, the veg choice and the date fields are set up only for sales. In photo
        // mode their flags keep their defaults.
        if(!isSale)
        {
            View sale1 = findViewById(R.id.for_sale);
            sale1.setVisibility(View.GONE);
        }
        else
        {
            // These radio buttons are not in a group that links them, so each click sets both
            // buttons and the flag by hand to keep one checked and the flag in step.
            button_non.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    button_non.setChecked(true);
                    button_veg.setChecked(false);
                    isVeg = false;
                }
            });
            button_veg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    button_non.setChecked(false);
                    button_veg.setChecked(true);
                    isVeg = true;
                }
            });
            final EditText closing = (EditText)findViewById(R.id.closing);
            // Not focusable, so tapping opens the date-then-time pickers instead of the keyboard,
            // and the field only shows the formatted result.
            closing.setFocusable(false);
            closing.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    OpenCalendarForClosingTime(closing);
                }
            });

            final EditText pickup = (EditText)findViewById(R.id.pickup);
            pickup.setFocusable(false);
            pickup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    OpenCalendarForPickupTime(pickup);
                }
            });
        }

        final RadioButton button_public = (RadioButton)findViewById(R.id.button_public);
        final RadioButton button_private = (RadioButton)findViewById(R.id.button_private);
        // The listeners sit on the whole row views, so tapping anywhere in a row changes both
        // radio buttons and isPrivate together.
        public_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                button_public.setChecked(true);
                button_private.setChecked(false);
                isPrivate = false;
            }
        });
        private_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                button_public.setChecked(false);
                button_private.setChecked(true);
                isPrivate = true;
            }
        });
        final RadioButton button_pickup = (RadioButton)findViewById(R.id.button_pickup);
        final RadioButton button_deliver = (RadioButton)findViewById(R.id.button_deliver);
        pickup_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                button_pickup.setChecked(true);
                button_deliver.setChecked(false);
                isPickup = true;
            }
        });
        deliver_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                button_pickup.setChecked(false);
                button_deliver.setChecked(true);
                isPickup = false;
            }
        });

        // The flag is flipped on every click rather than read from the checkbox. It stays in step
        // only because prefill sets the checkbox and the flag together, and both start unchecked
        // and false.
        final CheckBox byov_checkbox = (CheckBox)findViewById(R.id.byov);
        byov_checkbox.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                byov = !byov;
            }
        });

        final CheckBox gpay_checkbox = (CheckBox)findViewById(R.id.gpay);
        gpay_checkbox.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                gPayAccepted = !gPayAccepted;
            }
        });

        // Only the last editable field of each mode gets this listener. Done hides the keyboard,
        // and returning true consumes the action so nothing else handles it.
        if(!isSale)
        {
            EditText description = findViewById(R.id.feed_description);
            description.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }
        else
        {
            EditText price = findViewById(R.id.price);
            price.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        final Spinner spin = (Spinner) findViewById(R.id.spinner);

        // Wrapped in an ArrayList because a list from Arrays.asList has a fixed size, and the
        // touch listener below must remove the placeholder entry.
        final List<String> typeList = new ArrayList<>(Arrays.asList(types));
        // The adapter is overridden only so the closed spinner and its dropdown rows both use the
        // Roboto regular font at size 15.
        final ArrayAdapter aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,typeList)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                TextView textView = (TextView)v ;
                textView.setTypeface(ResourcesCompat.getFont(PostFeedScreen.this, R.font.roboto_regular));
                textView.setTextSize(15);
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTypeface(ResourcesCompat.getFont(PostFeedScreen.this, R.font.roboto_regular));
                view.setTextSize(15);
                return view;
            }
        };
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(aa);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l)
            {
                // Reads from typeList, not types, so positions still match after the placeholder
                // has been removed.
                itemType = typeList.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // On first touch, drop the empty placeholder entry from the list
        spin.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // This runs once, since the listener clears itself. Removing entry 0 shifts every
                // item down, so the selection moves back one to keep the type on screen, and
                // itemType is taken from that position.
                typeList.remove(0);
                aa.notifyDataSetChanged();
                // Worked case: before removal the list is ["", Breakfast, Lunch, Dessert, Snack,
                // Dinner]. If prefill selected Lunch at position 2, Lunch is now at position 1, so
                // 2 - 1 = 1 keeps it. If the placeholder was selected at position 0, max(-1, 0) =
                // 0 selects Breakfast. A first touch therefore always leaves a type set.
                int pos = Math.max(spin.getSelectedItemPosition() - 1, 0);
                spin.setSelection(pos);
                itemType = typeList.get(pos);
                spin.setOnTouchListener(null);
                // Returning false lets the spinner go on handling the touch, so the dropdown still
                // opens on this first touch.
                return false;
            }
        });

        // Prefill for a repost. It copies the source item's choices into both the widgets and the
        // fields so that posting sends them even if the user changes nothing.
        if(feedData!=null)
        {
            parentId = feedData.parentID;
            // parentID is parsed as a whole number, so a text that is not a number would throw
            // here. A parent of 0 marks an original post.
            int pId = Integer.parseInt(parentId);
            if(pId==0)
                parentId = feedData.feedID;

            // Each comment pair becomes its own JSON object. If a put fails, only that comment is
            // skipped, and the loop goes on.
            for(int i=0;i<feedData.itemComments.size();i++)
            {
                try
                {
                    Pair<String,String> pair = feedData.itemComments.get(i);
                    JSONObject comm = new JSONObject();
                    comm.put("user_name",pair.first);
                    comm.put("comment",pair.second);
                    comments.put(comm);
                }catch (JSONException e) {e.printStackTrace();}
            }

            if(feedData.isPickup)
            {
                button_pickup.setChecked(true);
                button_deliver.setChecked(false);
                isPickup = true;
            }
            else
            {
                button_pickup.setChecked(false);
                button_deliver.setChecked(true);
                isPickup = false;
            }

            if(feedData.isVeg)
            {
                button_veg.setChecked(true);
                button_non.setChecked(false);
                isVeg = true;
            }
            else
            {
                button_veg.setChecked(false);
                button_non.setChecked(true);
                isVeg = false;
            }

            // byov and gPayAccepted are only ever switched on here. Their unchecked state is
            // already the default.
            if(feedData.byov)
            {
                byov_checkbox.setChecked(true);
                byov = true;
            }

            if(feedData.gPayAccepted)
            {
                gpay_checkbox.setChecked(true);
                gPayAccepted = true;
            }

            itemType = feedData.itemType;
            // The position counts the placeholder at 0, matching the spinner list as it is before
            // the first touch removes it.
            int idx = Arrays.asList(types).indexOf(itemType);
            spin.setSelection(idx);

            EditText nm = findViewById(R.id.feed_name);
            nm.setText(feedData.itemName);
            // The name is locked, so a repost keeps the source item's name.
            nm.setEnabled(false);
            nm.setInputType(InputType.TYPE_NULL);
            EditText desc = findViewById(R.id.feed_description);
            desc.setText(feedData.itemDescription);
            EditText qty = findViewById(R.id.quantity);
            qty.setText(feedData.itemCount + "");
            EditText pr = findViewById(R.id.price);
            pr.setText(feedData.itemPrice + "");
            // The literal text "null" is skipped, so it never shows up in the portion field.
            if(!feedData.itemSize.equals("null"))
            {
                EditText portion = findViewById(R.id.portion);
                portion.setText(feedData.itemSize);
            }

            ImageView imageView = (ImageView) findViewById(R.id.item_image);
            imageView.setVisibility(View.VISIBLE);
            // Glide only displays the old image. The bytes that are posted come from the download
            // below.
            Glide.with(PostFeedScreen.this).asBitmap()
                    .load(feedData.itemImageUrl)
                    .apply(new RequestOptions().placeholder(R.drawable.feed_placeholder).error(R.drawable.feed_placeholder).error(R.drawable.feed_placeholder))
                    .into(imageView);

            // The existing image is downloaded and encoded again off the main thread so it can be
            // resent. Until this finishes, imageData is empty and posting is refused as missing
            // fields. The result and the failure toast are posted back to the UI thread, and the
            // result is kept only if no new photo was picked meanwhile.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        URL url = new URL(feedData.itemImageUrl);
                        final String encoded = CAYUtil.GetInstance().GetStringImage(url);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(imageData.length() == 0)
                                    imageData = encoded;
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(PostFeedScreen.this,"Error:Image not found",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches against. Its results are checked by
     * position, so the order of PERMISSIONS matters there.
     */
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA };

    /**
     * Returns false at the first permission not granted. A null context or null array skips the
     * loop and returns true, and so does an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    // Get the current date and time
    private String currentDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = "";
        try
        {
            Date c = new Date();
            formattedDate = sdf.format(c);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * First step of a two-dialog chain. The date picker opens on today, and the current hour and
     * minute are captured now and passed on as the time picker's starting values.
     */
    public void OpenCalendarForClosingTime(final EditText closing)
    {
        Calendar c = Calendar.getInstance();
        final int mHour = c.get(Calendar.HOUR_OF_DAY);
        final int mMinute = c.get(Calendar.MINUTE);

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker,int cyear, int cmonth, int cday)
            {
                OpenClockForClosingTime(cyear, cmonth, cday,mHour,mMinute,closing);
            }
        }, mYear, mMonth, mDay);
        dialog.setTitle("Select Order Closing Date");
        dialog.show();
    }

    /**
     * Passing false gives a 12-hour clock. The chosen time goes on to OnClosingTimeSet together
     * with the date captured earlier.
     */
    public void OpenClockForClosingTime(final int cyear, final int cmonth, final int cday, int mHour, int mMinute, final EditText closing)
    {
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute)
            {
                OnClosingTimeSet(cyear,cmonth,cday,hour,minute,closing);
            }
        }, mHour, mMinute, false);
        mTimePicker.setTitle("Select Order Closing Time");
        mTimePicker.show();
    }

    /**
     * DatePicker months are zero-based, and so are Calendar's, so the values pass straight
     * through. Seconds are set to 0, and the milliseconds left over from now are dropped by the
     * division. For example, picking 5 March at 18:30 shows "5 Mar, 06:30 PM". A past time only
     * triggers a warning: the value is kept, and CheckAndPostData rejects it later.
     */
    public void OnClosingTimeSet(int cyear, int cmonth, int cday, int hour, int minute,EditText closing)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(cyear,cmonth,cday,hour,minute,0);
        closingTime = cal.getTimeInMillis()/1000;
        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM, hh:mm aaa");
        closing.setText(sdf.format(date));
        long currentTime = CAYUtil.GetInstance().GetTimeInSeconds();
        if(closingTime<= currentTime)
            Toast.makeText(PostFeedScreen.this,"Closing Time should be greater than Current Time",Toast.LENGTH_LONG).show();
    }

    /**
     * Same two-dialog chain as the closing time, ending in OnPickupTimeSet.
     */
    public void OpenCalendarForPickupTime(final EditText pickup)
    {
        Calendar c = Calendar.getInstance();
        final int mHour = c.get(Calendar.HOUR_OF_DAY);
        final int mMinute = c.get(Calendar.MINUTE);

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int cyear, int cmonth, int cday)
            {
                OpenClockForPickupTime(cyear, cmonth, cday,mHour,mMinute,pickup);
            }
        }, mYear, mMonth, mDay);
        dialog.setTitle("Select Order Pickup Date");
        dialog.show();
    }

    public void OpenClockForPickupTime(final int cyear, final int cmonth, final int cday,int mHour,int mMinute,final EditText pickup)
    {
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute)
            {
                OnPickupTimeSet(cyear,cmonth,cday,hour,minute,pickup);
            }
        }, mHour, mMinute, false);
        mTimePicker.setTitle("Select Order Pickup Time");
        mTimePicker.show();
    }

    /**
     * Converts the choice the same way as OnClosingTimeSet. A pickup at or before the closing time
     * is still stored and only warned about. The hard check happens when posting.
     */
    public void OnPickupTimeSet(int cyear, int cmonth, int cday, int hour, int minute,EditText pickup)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(cyear,cmonth,cday,hour,minute,0);
        pickupTime = cal.getTimeInMillis()/1000;
        Date date = new Date(cal.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM, hh:mm aaa", Locale.getDefault());
        pickup.setText(sdf.format(date));
        if( (closingTime>0) && (pickupTime<= closingTime))
            Toast.makeText(PostFeedScreen.this,"Pickup Time should be greater than Closing Time",Toast.LENGTH_LONG).show();
    }

    /**
     * Both modes need a name and an image. Sales also need quantity, price, portion, both times
     * and a type. Checks stop at the first failure, so the user sees one message at a time. For
     * example, quantity "3" with price "0" shows only the price error.
     */
    public void CheckAndPostData()
    {
        EditText editText = findViewById(R.id.feed_name);
        itemName = editText.getText().toString().trim();

        editText = findViewById(R.id.feed_description);
        itemDescription = editText.getText().toString().trim();

        if(itemName.length()>0 && imageData.length()>0)
        {
            if(!isSale)
                SendData();
            else
            {
                EditText count = findViewById(R.id.quantity);
                String countStr = count.getText().toString().trim();

                EditText price = findViewById(R.id.price);
                String priceStr = price.getText().toString().trim();

                EditText portion = findViewById(R.id.portion);
                // itemSize is read only in sale mode. Photo posts send the empty default, along
                // with a count and price of 0.
                itemSize = portion.getText().toString().trim();

                if(countStr.length()>0 && priceStr.length()>0 && itemSize.length()>0 && closingTime>0 && pickupTime>0 && itemType.length()>0)
                {
                    itemCount = Integer.parseInt(countStr);
                    itemPrice = Integer.parseInt(priceStr);
                    long currentTime = CAYUtil.GetInstance().GetTimeInSeconds();
                    if(itemCount <=0)
                     Toast.makeText(PostFeedScreen.this,"Error:Portions to be sold cannot be 0",Toast.LENGTH_LONG).show();
                    else if(itemPrice <=0)
                     Toast.makeText(PostFeedScreen.this,"Error:Price of items to be sold cannot be 0",Toast.LENGTH_LONG).show();
                    else if( closingTime <= currentTime)
                        Toast.makeText(PostFeedScreen.this,"Error:Closing Time should be greater than Current Time",Toast.LENGTH_LONG).show();
                    else if(pickupTime<= closingTime)
                    Toast.makeText(PostFeedScreen.this,"Error:Pickup Time should be greater than Closing Time",Toast.LENGTH_LONG).show();
                    else
                    SendData();
                }
                else
                    Toast.makeText(PostFeedScreen.this,"Warning:Required fields cannot be empty",Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(PostFeedScreen.this,"Warning:Required fields cannot be empty",Toast.LENGTH_LONG).show();
    }

    /**
     * Disables the post button so one tap sends once. The button is enabled again only by
     * OnPostFeedFailed. Every value goes as a string, with flags as "true"/"false", while the
     * local copy built on success stores flags as 1/0.
     */
    public void  SendData()
    {
        findViewById(R.id.post_btn).setEnabled(false);
        CAYUtil.GetInstance().ShowActivityProgressAlert(PostFeedScreen.this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        params.put("user_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
        params.put("user_address", CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
        params.put("apartment_id", CAYUtil.GetInstance().GetUserDataManager().GetApartmentID());
        params.put("apartment_location", CAYUtil.GetInstance().GetUserDataManager().GetApartmentLocationString());
        params.put("item_name", itemName);
        params.put("item_type", itemType);
        params.put("parent_id", parentId);
        params.put("item_description", itemDescription);
        params.put("item_count", itemCount + "");
        params.put("item_size", itemSize);
        params.put("item_price", itemPrice + "");
        params.put("closing_time", closingTime + "");
        params.put("pickup_time", pickupTime + "");
        params.put("is_liked", "false");
        params.put("order_ready","false");
        params.put("is_veg", isVeg + "");
        params.put("is_sale", isSale + "");
        params.put("is_private", isPrivate + "");
        params.put("is_pickup", isPickup + "");
        params.put("byov", byov + "");
        params.put("gpay_accepted", gPayAccepted + "");
        params.put("comments", emptyComments.toString());
        params.put("item_image",imageData);
        params.put("like_count", "0");

        // The reply must contain "response". If that key is missing, the JSONException path treats
        // it like a failed post, as does any reply other than OK (in any letter case) and any
        // network error.
        CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/feed/post",params,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    String respStr = response.getString("response");

                    if(respStr.equalsIgnoreCase("OK"))
                    {
                        // This mirrors the server's feed shape so CAYFeedData can parse it without
                        // a refetch. It is inserted at index 0 so the new post shows first. The
                        // reply has no image name, so the image stays empty until the next fetch.
                        JSONObject feedJson = new JSONObject();
                        feedJson.put("id",response.getString("feed_id"));
                        feedJson.put("parent_id",parentId);
                        feedJson.put("item_image","");
                        feedJson.put("item_name",itemName);
                        feedJson.put("item_description",itemDescription);
                        feedJson.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
                        feedJson.put("user_name", CAYUtil.GetInstance().GetUserDataManager().GetName());
                        feedJson.put("user_address",CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
                        feedJson.put("closing_time",closingTime);
                        feedJson.put("pickup_time",pickupTime);
                        feedJson.put("item_count",itemCount);
                        feedJson.put("item_size",itemSize);
                        feedJson.put("created_at",ctime);
                        feedJson.put("item_price",itemPrice);
                        feedJson.put("item_type",itemType);
                        feedJson.put("is_liked",0);
                        feedJson.put("order_ready",0);
                        feedJson.put("is_veg",isVeg?1:0);
                        feedJson.put("is_sale",isSale?1:0);
                        feedJson.put("is_pickup",isPickup?1:0);
                        feedJson.put("byov",byov?1:0);
                        feedJson.put("gpay_accepted",gPayAccepted?1:0);
                        feedJson.put("like_count",0);
                        feedJson.put("comments",comments);
                        CAYFeedData feed = new CAYFeedData(feedJson);
                        CAYUtil.GetInstance().GetFeedData().add(0,feed);
                        // The orders key is added only after the feed entry has been built from
                        // the same object. The sale item is then parsed from that object with an
                        // empty order list.
                        if(isSale)
                        {
                            feedJson.put("orders",new JSONArray());
                            CAYSaleItemData item = new CAYSaleItemData(feedJson);
                            CAYUtil.GetInstance().GetSellsData().add(0,item);
                        }
                        CAYUtil.GetInstance().DismissActivityProgressAlert(true,"",PostFeedScreen.this);
                    }
                    else
                    {
                        OnPostFeedFailed();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    OnPostFeedFailed();
                }
            }
        },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                OnPostFeedFailed();
            }
        });
    }

    /**
     * Turns the post button back on so the user can retry, and closes the progress alert with a
     * retry message.
     */
    public void OnPostFeedFailed()
    {
        findViewById(R.id.post_btn).setEnabled(true);
        CAYUtil.GetInstance().DismissActivityProgressAlert(false,"Please Retry",null);
    }

    public void ExitScreen()
    {
        finish();
    }

    /**
     * 101 returns a camera photo, found through the path CAYUtil holds. 102 returns a gallery
     * pick, read from the intent. Both go to the cropper, whose result comes back here under the
     * cropper's request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK)
        {
            String mCurrentPhotoPath = CAYUtil.GetInstance().getCurrentPhotoPath();
            Uri uri = Uri.fromFile(new File(mCurrentPhotoPath));
            StartCropImageActivity(uri);
        }
        else if(requestCode == 102 && resultCode == RESULT_OK)
        {
            mCropImageUri = CropImage.getPickImageResultUri(this, data);
            StartCropImageActivity(mCropImageUri);
        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // A cropper result without data is treated as a cancel. With data, only success and
            // the cropper's error code are handled, and other result codes are ignored.
            if (data != null)
            {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK)
                {
                    SetFeedImage(result.getUri());
                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                {
                    Toast.makeText(this, "Error:" + result.getError(), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(this, "Canceled:User canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Code 0 restarts the crop of the saved gallery image once permission is granted.
     * PERMISSION_ALL opens the picker only if all three results, taken in PERMISSIONS order, are
     * granted, and otherwise shows a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 0)
        {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                StartCropImageActivity(mCropImageUri);
            }
            else
            {
                Toast.makeText(this, "Canceled:Permission not granted", Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == PERMISSION_ALL)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED )
            {
                CAYUtil.GetInstance().selectImage(getPackageManager(), PostFeedScreen.this);
            }
            else
            {
                Snackbar snackbar = Snackbar.make(relativeLayout,
                        "Camera and Storage permission required", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    /**
     * Shows the cropped image centre-cropped with 5-pixel rounded corners, then encodes it on the
     * calling thread. If encoding throws, imageData keeps whatever it held before.
     */
    private void SetFeedImage(Uri imageUri)
    {
        if(imageUri!=null)
        {
            ImageView imageView = (ImageView) findViewById(R.id.item_image);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this).asBitmap().load(imageUri)
                    .apply(new RequestOptions().transform(new CenterCrop(),new RoundedCorners(5)))
                    .into(imageView);
            try {
                imageData = CAYUtil.GetInstance().GetStringImage(imageUri,PostFeedScreen.this);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this,"Error:Image not found",Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Forces a square 1:1 crop with guidelines and multi-touch. The result returns through
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void StartCropImageActivity(Uri imageUri)
    {
        CropImage.activity(imageUri)
                .setAspectRatio(1,1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .setActivityMenuIconColor(Color.BLACK)
                .setCropMenuCropButtonTitle(Html.fromHtml("<font color='#000000'>CROP</font>"))
                .start(this);
    }

    /**
     * The system home item closes the screen the same way the custom back button does. Other items
     * go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any dialog that reports its dismissal to this activity closes the screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        ExitScreen();
    }
}
