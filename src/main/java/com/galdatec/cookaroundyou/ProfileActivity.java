/*
 * Shows the signed-in user's name, phone, apartment, profile picture and apartment location on a
 * map, and lets the user change the name, the picture and the apartment. Picture changes run as a
 * chain: a permission check, then the picker from CAYUtil.selectImage, then camera or gallery
 * results in HandleActivityResult, then the crop screen, then SetProfileImage, which shows the
 * image and uploads it through UpdateProfileImage. Name changes go from showNameEditDialog to
 * UpdateProfileName, with the trimmed text carried in the name field. The apartment switch happens
 * in FindApartmentScreen, and onResume redraws the apartment text and the map marker when the user
 * returns.
 */
package com.galdatec.cookaroundyou;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Root layout of the screen, used only as the anchor for the Snackbar shown when permissions
     * are refused.
     */
    RelativeLayout relativeLayout;

    /**
     * Holds the gallery pick Uri from HandleActivityResult; the requestCode 0 branch of
     * onRequestPermissionsResult reads it again.
     */
    private Uri mCropImageUri = null;
    /**
     * Encoded image from GetStringImage; UpdateProfileImage always posts this field, so a Retry
     * resends the last cropped image without encoding it again.
     */
    private String imageData = "";
    private ImageView profile_image = null;
    private TextView profile_name = null;
    private TextView profile_phone = null;
    private TextView profile_apartment = null;
    /**
     * Stays null until onMapReady runs, which lets UpdateApartment skip the map before it exists.
     */
    private GoogleMap map = null;
    /**
     * Kept so UpdateApartment can remove the old pin before onMapReady adds one at the new
     * location.
     */
    private Marker marker = null;
    private FloatingActionButton edit_image = null;
    private Button switch_btn = null;
    private LinearLayout linear_editname;
    /**
     * Request code for the permission prompt; onRequestPermissionsResult handles it in its
     * requestCode == PERMISSION_ALL branch.
     */
    int PERMISSION_ALL = 1;
    /**
     * The order matters: onRequestPermissionsResult checks grantResults[0], [1] and [2] against
     * these three entries in this order.
     */
    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * Trimmed name from the edit dialog; UpdateProfileName posts it and its success callback
     * stores and displays it.
     */
    private String name = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.profile_panel);

        relativeLayout = findViewById(R.id.pro_parent);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // If the custom view or its title is missing, the NullPointerException is caught and the
        // screen opens without the title text.
        try {
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            title.setText("Profile");
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        profile_image=findViewById(R.id.profile_image);
        profile_name = findViewById(R.id.profile_name);
        edit_image=findViewById(R.id.edit_image);
        profile_phone = findViewById(R.id.profile_phone);
        profile_apartment = findViewById(R.id.profile_apartment);
        switch_btn = findViewById(R.id.switch_btn);
        linear_editname = findViewById(R.id.linear_editname);
        profile_name.setText(CAYUtil.GetInstance().GetUserDataManager().GetName());
        profile_phone.setText(CAYUtil.GetInstance().GetUserDataManager().GetPhoneNumber());
        profile_apartment.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartment());
        // Reads the picture stored under "userProImg", the same key UpdateProfileImage writes
        // after a successful upload.
        String proPic = CAYUtil.GetInstance().getProfilePicPref(this, "userProImg");
        String imageUrl=CAYUtil.GetInstance().GetImageForUser(proPic);
        // Disk caching is off, so each opening loads the picture again rather than a saved copy;
        // the placeholder drawable also covers a failed load.
        Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions.circleCropTransform().error(R.drawable.user_placeholder)
                        .placeholder(R.drawable.user_placeholder))
                .into(profile_image);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, on its own schedule; until then map is null and onResume only
        // refreshes the apartment text.
        mapFragment.getMapAsync(this);

        edit_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any of the three permissions is missing, all are requested and
                // onRequestPermissionsResult opens the picker once all are granted; otherwise the
                // picker opens at once.
                if (!hasPermissions(ProfileActivity.this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(ProfileActivity.this, PERMISSIONS, PERMISSION_ALL);
                    Log.e("permissions granted","0");
                } else {
                    Log.e("permissions granted","1");
                    CAYUtil.GetInstance().selectImage(getPackageManager(),ProfileActivity.this);
                }
            }
        });

        linear_editname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEditDialog();
            }
        });

        switch_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwitchApartment();
            }
        });

    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * array all return true.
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

    private void SwitchApartment() {
        // Passes the user id and a change_apartment flag; when the user comes back, onResume calls
        // UpdateApartment to show the new choice.
        Intent i = new Intent(this, FindApartmentScreen.class);
        i.putExtra("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        i.putExtra("change_apartment",true);
        startActivity(i);
    }

    /**
     * Reuses onMapReady to place the new pin, so the marker and camera logic lives in one place;
     * the old marker is removed first so two pins never show.
     */
    private void UpdateApartment(){
        profile_apartment.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartment());
        if(map != null){
            if(marker != null){
                marker.remove();
            }
            onMapReady(map);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate, when map is usually still null, so only the text is set
        // on first display.
        UpdateApartment();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the marker for later removal, moves the camera to the apartment, caps zoom-out at
        // level 17, and saves the map last.
        LatLng locationMarker = CAYUtil.GetInstance().GetUserDataManager().GetApartmentLocation();
        marker = googleMap.addMarker(new MarkerOptions()
                .position(locationMarker)
                .title(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(locationMarker));
        googleMap.setMinZoomPreference(17);
        map = googleMap;
    }

    public void showNameEditDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through Cancel or a valid Update.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_name_edit);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final EditText edit_name = dialog.findViewById(R.id.edit_name);
        TextView edit_cancel = dialog.findViewById(R.id.edit_cancel);
        Button edit_update = dialog.findViewById(R.id.edit_update);
        edit_name.setText(CAYUtil.GetInstance().GetUserDataManager().GetName());

        edit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        edit_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns an all-space entry into "", which shows the toast and leaves the
                // dialog open.
                name=edit_name.getText().toString().trim();
                if(name.length()>0) {
                    // The dialog closes before the server answers; the result is reported only by
                    // toast.
                    UpdateProfileName();
                    dialog.cancel();
                }else {
                    Toast.makeText(ProfileActivity.this, "Name cannot be empty", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();

    }

    public void UpdateProfileName()
    {

        Map<String, String> postParams = new HashMap<>();
        postParams.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        postParams.put("user_name", name);
        CAYRestCallManager.PostRequestWithUserParams(this, "user/set-data", postParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a "response" of "OK" (any case) updates the stored name and the label;
                    // any other value, or a missing key caught as JSONException, keeps the old
                    // name and shows a retry toast.
                    if (response.getString("response").equalsIgnoreCase("OK"))
                    {  Log.e("name",response.toString());
                        CAYUtil.GetInstance().GetUserDataManager().SetName(name);
                        profile_name.setText(name);
                        Toast.makeText(ProfileActivity.this, "Successfully Updated", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(ProfileActivity.this, "Please Try again later", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ProfileActivity.this, "Please Try again later", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ProfileActivity.this, "Please Try again later", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A null Uri does nothing; otherwise the cropped picture shows at once, and the upload starts
     * only after encoding succeeds, while an IOException shows a toast and skips the upload.
     */
    private void SetProfileImage(Uri imageUri)
    {
        if(imageUri != null)
        {
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.user_circle_placeholder)
                            .placeholder(R.drawable.user_circle_placeholder))
                    .into(profile_image);
            try {
                imageData = CAYUtil.GetInstance().GetStringImage(imageUri,this);
                UpdateProfileImage();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error:Image not found", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void UpdateProfileImage()
    {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("user_id", CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        postParams.put("user_image", imageData);
        CAYRestCallManager.PostRequestWithUserParams(this, "user/set-profile-pic", postParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On "OK" the server's user_image value replaces the "userProImg" preference,
                    // which onCreate loads on the next opening.
                    if (response.getString("response").equalsIgnoreCase("OK"))
                    {
                        CAYUtil.GetInstance().setProfilePicPref(ProfileActivity.this,"userProImg", response.getString("user_image"));
                    }else {
                        // A non-OK reply offers Retry with the server's message; if "message" is
                        // missing, the JSONException path shows the fixed text instead.
                        RetryProfileImageUpdate(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    RetryProfileImageUpdate("Unable to reach our servers. Please Retry.");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RetryProfileImageUpdate("Unable to reach our servers. Please check your network connection and Retry.");
            }
        });
    }

    public void RetryProfileImageUpdate(String desc){

        // Retry calls UpdateProfileImage again with the same imageData; Cancel has no listener and
        // only closes the dialog.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Cancel", "Error", desc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateProfileImage();
            }
        },null);
    }

    private void StartCropImageActivity(Uri imageUri)
    {
        // Forces a square 1:1 crop; the result returns through onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setAspectRatio(1,1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .setActivityMenuIconColor(Color.BLACK)
                .setCropMenuCropButtonTitle(Html.fromHtml("<font color='#000000'>" + "CROP" + "</font>"))
                .start( ProfileActivity.this);
    }

    public void HandleActivityResult(int requestCode, int resultCode, Intent data){
        // 101: camera capture, 102: gallery pick, 203: crop result
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // The camera result ignores the data intent and reads the photo from the path CAYUtil
            // recorded for the capture.
            Uri imageUri = Uri.fromFile(new File(CAYUtil.GetInstance().getCurrentPhotoPath()));
            StartCropImageActivity(imageUri);

        } else if (requestCode == 102 && resultCode == RESULT_OK) {

            // The gallery Uri is also stored in mCropImageUri before cropping starts.
            mCropImageUri = CropImage.getPickImageResultUri(this, data);
            StartCropImageActivity(mCropImageUri);

        }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // A null intent counts as a cancel; a non-OK result that is not the crop error code
            // shows nothing.
            if (data != null) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    SetProfileImage(resultUri);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Error:"+ result.getError(), Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "Canceled:User canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All result handling goes through HandleActivityResult, so every request code is dealt
        // with in one place.
        HandleActivityResult(requestCode,resultCode,data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 restarts cropping of the stored gallery Uri only if a Uri exists and the
        // first result is granted.
        if (requestCode == 0) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Canceled:Permission not granted", Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == PERMISSION_ALL){

            // All three results must be granted before the picker opens; any refusal shows the
            // Snackbar and the picker stays closed.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                CAYUtil.GetInstance().selectImage(getPackageManager(),ProfileActivity.this);

            } else {
                Snackbar.make(relativeLayout, "Camera and Storage permission required", Snackbar.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
