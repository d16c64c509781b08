/*
 * Shows the user's apartment: its name, a map marker at its stored location, and a member count
 * fetched through CAYUtil. onCreate sets up the action bar, requests the map asynchronously and
 * wires the relocate and member-details buttons. onResume calls UpdateApartment, which rereads the
 * name, asks for the count again and, once the map exists, replaces the marker. A change made in
 * FindApartmentScreen therefore shows when the user returns. Member replies arrive in
 * GetMemberDetails or GetMemberFailed.
 */
package com.galdatec.cookaroundyou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApartment extends AppCompatActivity implements OnMapReadyCallback, CAYUtil.CAYAppartmentListener{

    TextView apartment_name;
    Button relocate_btn;
    private TextView memCount;
    private TextView memLabel;
    private Button detBtn;

    /**
     * Both stay null until onMapReady runs. UpdateApartment uses a null map to skip redrawing a
     * map that is not ready.
     */
    private GoogleMap map = null;
    private Marker marker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_apartment);
        apartment_name = findViewById(R.id.apartment_name);
        relocate_btn = findViewById(R.id.relocate_btn);
        memCount = findViewById(R.id.memCount);
        memLabel = findViewById(R.id.memLabel);
        detBtn = findViewById(R.id.detBtn);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApartment.this.onBackPressed();
            }
        });
        // If the custom bar has no title view, the NullPointerException is caught and the title is
        // simply left unset.
        try {
            TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            title.setText("My Apartment");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_apartment);
        // onMapReady runs later, when the map is ready, and adds the first marker.
        mapFragment.getMapAsync(this);
        apartment_name.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartment());

        relocate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchApartment();
            }
        });

        detBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(MyApartment.this, AppartmentUsersActivity.class);
                startActivity(in);
            }
        });
        AP_MemberCount();
    }

    private void AP_MemberCount(){
        CAYUtil.GetInstance().GetMemberList(this,this);
    }

    /**
     * Opens FindApartmentScreen in change mode with the current user id. The result is picked up
     * by UpdateApartment in onResume.
     */
    private void SwitchApartment()
    {
        Intent intent = new Intent(MyApartment.this, FindApartmentScreen.class);
        intent.putExtra("user_id",CAYUtil.GetInstance().GetUserDataManager().GetUserID());
        intent.putExtra("change_apartment",true);
        startActivity(intent);
    }

    private void UpdateApartment()
    {
        apartment_name.setText(CAYUtil.GetInstance().GetUserDataManager().GetApartment());
        AP_MemberCount();
        if(map != null)
        {
            // The old marker is removed first because onMapReady adds a new one at the stored
            // location and moves the camera there.
            if(marker != null)
                marker.remove();
            onMapReady(map);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateApartment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The member count is the length of "user_data". Any count above 1 gets "Members", so 3 shows
     * "3 Members", while 1 and 0 show "Member".
     */
    @Override
    public void GetMemberDetails(JSONObject jsonData) {
        try {
            int count = jsonData.getJSONArray("user_data").length();
            memCount.setText(String.valueOf(count));
            if(count>1)
                memLabel.setText("Members");
            else
                memLabel.setText("Member");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetMemberFailed() {
        // On failure the count reads "0 Members".
        memCount.setText("0");
        memLabel.setText("Members");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng apt_location = CAYUtil.GetInstance().GetUserDataManager().GetApartmentLocation();
        marker = googleMap.addMarker(new MarkerOptions().
                position(apt_location).
                title(CAYUtil.GetInstance().GetUserDataManager().GetApartmentName()));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(apt_location));
        // Zoom is limited to level 17 or closer, so the user cannot zoom out past the area around
        // the apartment.
        googleMap.setMinZoomPreference(17);
        map = googleMap;
    }
}
