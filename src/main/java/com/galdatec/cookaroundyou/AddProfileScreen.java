/*
 * Profile-completion screen: the user types a name and may attach a cropped square picture, and
 * the result is posted with the stored phone and apartment details to "user/set-data". Choosing a
 * picture goes through a permission check, CAYUtil.selectImage, the camera or chooser result, then
 * the crop activity, and ends in SetProfileImage filling imageData. After registration the screen
 * loads feeds and opens MainScreen. An unclear server answer is followed by a user-data lookup,
 * and registration or feed failures end in a dialog that lets the user retry. The hidden add
 * button marks a registration in flight and is shown again only from the retry dialog.
 */
package com.galdatec.cookaroundyou;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProfileScreen extends AppCompatActivity implements CAYUtil.CAYFeedDataListener, CAYUtil.CAYUserDataListener {

    /**
     * Source image picked through the chooser; also reused when a permission result with request
     * code 0 arrives.
     */
    private Uri mCropImageUri = null;
    /**
     * Id handed in by the launching screen through the "user_id" extra; sent with the profile and
     * stored once the server accepts it.
     */
    private String user_id = "";
    /**
     * Encoded picture from GetStringImage, sent as "user_image"; stays empty if no picture is
     * chosen.
     */
    private String imageData = "";
    private Button add_profile_btn = null;
    /**
     * Must match the requestCode == PERMISSION_ALL branch in onRequestPermissionsResult.
     */
    int PERMISSION_ALL = 1;
    /**
     * Order matters: the PERMISSION_ALL branch reads grantResults[0], [1] and [2] as these three
     * in turn.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    RelativeLayout relativeLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile_screen);

        relativeLayout = (RelativeLayout) findViewById(R.id.parent_add);


        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setVisibility(View.GONE);
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Food Around Us");


        user_id = getIntent().getStringExtra("user_id");

        TextView apartmentName = (TextView)findViewById(R.id.apartment);
        apartmentName.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartment());
        TextView phoneNumber = (TextView)findViewById(R.id.phone);
        phoneNumber.setText(CAYUtil.GetInstance().GetUserDataManager().GetPhoneNumber());

        findViewById(R.id.upload_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any missing permission requests all three; the picker then opens from
                // onRequestPermissionsResult once all are granted.
                if (!AddProfileScreen.hasPermissions(AddProfileScreen.this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(AddProfileScreen.this, PERMISSIONS, PERMISSION_ALL);
                    Log.e("permissions granted", "0");
                } else {
                    Log.e("permissions granted", "1");
                    CAYUtil.GetInstance().selectImage(getPackageManager(),AddProfileScreen.this);
                }

            }
        });

        add_profile_btn = (Button)findViewById(R.id.add_profile_btn);
        add_profile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckAndAddProfile();
            }
        });



               final EditText editName = (EditText) findViewById(R.id.edit_name);

        editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard hides it and submits the same way the add button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The hidden button means a registration is under way already.
                    if (add_profile_btn.getVisibility() == View.VISIBLE)
                        CheckAndAddProfile();
                    return true;
                }
                return false;
            }
        });


    }
    /**
     * Returns false at the first permission not granted; a null context or array, or an empty
     * array, counts as granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void CheckAndAddProfile()
    {
        EditText editName = (EditText) findViewById(R.id.edit_name);

        // Trimmed, so a name made only of spaces counts as empty.
        final String userName = editName.getText().toString().trim();

        if (userName.length() <= 0) {
            Toast.makeText(AddProfileScreen.this, "Required fields cannot be empty", Toast.LENGTH_LONG).show();
        }
        else{
            // Hidden while the request runs so it cannot be sent twice; only the retry dialog
            // shows it again.
            add_profile_btn.setVisibility(View.INVISIBLE);
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id",user_id);
            params.put("user_name", userName);
            params.put("phone", CAYUtil.GetInstance().GetUserDataManager().GetPhoneNumber());
            // Concatenation with an empty string turns the double into text, e.g. 12.97 becomes
            // "12.97".
            params.put("lat", "" + CAYUtil.GetInstance().GetUserDataManager().GetApartmentLocation().latitude);
            params.put("lng", "" + CAYUtil.GetInstance().GetUserDataManager().GetApartmentLocation().longitude);
            params.put("apartment_name", CAYUtil.GetInstance().GetUserDataManager().GetApartmentName());
            params.put("apartment_number", CAYUtil.GetInstance().GetUserDataManager().GetApartmentNumber());
            params.put("apartment_id",CAYUtil.GetInstance().GetUserDataManager().GetApartmentID());
            params.put("user_image",imageData);

            CAYRestCallManager.PostRequestWithUserParams(getApplicationContext(), "user/set-data", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a "response" of OK, in any letter case, counts as success; anything
                        // else, or a JSON error, asks the server for the user's data through
                        // GetUserData, whose callbacks below decide between loading feeds and
                        // retrying.
                        if (response.getString("response").equalsIgnoreCase("OK")) {
                            CAYUtil.GetInstance().GetUserDataManager().SetUserID(user_id);
                            CAYUtil.GetInstance().GetUserDataManager().SetName(userName);
                            // Reads "user_image" from the response; if it is missing, the JSON
                            // error path runs after the id and name were already stored.
                            CAYUtil.GetInstance().setProfilePicPref(getApplicationContext(),"userProImg",response.getString("user_image"));
                            GetFeedData();
                        } else {
                            CAYUtil.GetInstance().GetUserData(AddProfileScreen.this, AddProfileScreen.this, user_id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CAYUtil.GetInstance().GetUserData(AddProfileScreen.this, AddProfileScreen.this, user_id);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RetryUserRegistration("Unable to reach our servers. Please check your network connection and Retry.");
                }
            });
        }

    }

    public void GetFeedData()
    {
        CAYUtil.GetInstance().GetFeeds(AddProfileScreen.this, this);
    }



    public void RetryUserRegistration(String message)
    {
        // One action shows the add button again so the user can edit and resubmit by hand; the
        // other calls CheckAndAddProfile at once, which hides the button again.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(AddProfileScreen.this, "Check", "Retry", "Error", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                add_profile_btn.setVisibility(View.VISIBLE);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckAndAddProfile();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is handled as a camera capture: the photo is read back from the path CAYUtil
        // recorded, then cropped.
        if ((requestCode == 101) &&
                (resultCode == RESULT_OK)) {

            File imgFile = new File(CAYUtil.GetInstance().getCurrentPhotoPath());
            Uri imgUri = Uri.fromFile(imgFile);
            StartCropImageActivity(imgUri);
        }
        // handle result of pick image chooser
        else if ((requestCode == 102) &&
                (resultCode == RESULT_OK)) {
            mCropImageUri = CropImage.getPickImageResultUri(this, data);

            StartCropImageActivity(mCropImageUri);
        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // A null result intent is reported as a user cancel; otherwise the crop result decides
            // between setting the image and showing its error.
            if (data != null){
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK)
                    SetProfileImage(result.getUri());
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                    Toast.makeText(this, "Error:" + result.getError(), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, "Canceled:User canceled", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 reuses mCropImageUri and needs it set and the first grant result positive.
        if (requestCode == 0)
        {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Canceled:Permission not granted", Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == PERMISSION_ALL)
        {
            // The picker opens only when the first three results are all granted; otherwise a
            // snackbar on the root layout asks for them.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
            {
                CAYUtil.GetInstance().selectImage(getPackageManager(),AddProfileScreen.this);
            }
            else
                Snackbar.make(relativeLayout, "Camera and Storage permission required", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Null URIs are ignored. Glide shows the picture cropped to a circle, while imageData gets the
     * encoded file; on IOException imageData keeps its previous value and a toast reports the
     * error.
     */
    private void SetProfileImage(Uri imageUri)
    {
        if(imageUri != null)
        {
            ImageView image = (ImageView)AddProfileScreen.this.findViewById(R.id.profile_pic);
            image.setVisibility(View.VISIBLE);
            Glide.with(AddProfileScreen.this)
                    .asBitmap()
                    .load(imageUri)
                    .apply(RequestOptions.circleCropTransform()).into(image);
            try {
                imageData = CAYUtil.GetInstance().GetStringImage(imageUri,AddProfileScreen.this);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(AddProfileScreen.this,"Error:Image not found",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Square 1:1 crop with guidelines; the result comes back to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void StartCropImageActivity(Uri imageUri) {

        CropImage.activity(imageUri)
                .setAspectRatio(1,1)
                .setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).setBackgroundColor(getResources().getColor(R.color.colorPrimary)).setActivityMenuIconColor(Color.BLACK).setCropMenuCropButtonTitle(Html.fromHtml("<font color='#000000'>CROP</font>"))
                .start(this);



    }

    @Override
    public void onBackPressed() {
        // Super is not called, so Back never closes the screen directly; CAYUtil's exit alert
        // handles it.
        CAYUtil.GetInstance().ShowExitAlert(AddProfileScreen.this);
    }

    @Override
    public void GetFeedDataSuccess(JSONObject response) {
        // MainScreen opens with "sells" set to 0 and this screen finishes, so Back from MainScreen
        // does not return here.
        Intent j = new Intent(this, MainScreen.class);
        j.putExtra("sells",0);
        startActivity(j);
        finish();
    }

    @Override
    public void GetFeedDataFailed() {
        // One action repeats the feed request; the other goes through onBackPressed and so to the
        // exit alert.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(AddProfileScreen.this, "Retry", "Quit", "Error", "Unable to reach our servers. Please Retry.", new DialogInterface.OnClickListener() {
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



    @Override
    public void GetUserDataSuccess(JSONObject response) {
        // A null reply is treated as a failed registration; any other reply continues to the feed
        // download.
        if(response == null)
            RetryUserRegistration("Registration failed. Please retry");
        else
            GetFeedData();
    }

    @Override
    public void GetUserDataFailed() {
        RetryUserRegistration("Registration failed. Please retry");
    }
}
