/*
 * Holds the signed-in user's data in memory and keeps the user id, push key and show-case flag in
 * the private SharedUser preferences. SetupSharedPreferences opens that file and reloads those
 * three values. It, or InitSharedPreferences, must run before any setter that persists, because
 * those setters write through editor. Phone number, name and apartment data are set and read in
 * memory only, so every new instance starts with them empty and the location null.
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class CAYUserDataManager {

    private static final String PREFS_NAME = "SharedUser";
    private String push_key = "", u_id = "", phone_number = "", apartment_name = "", apartment_number = "", apartment_id = "";
    private LatLng apartment_location = null;
    private String name = "";
    private boolean showCase = false;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    public void SetupSharedPreferences(Context context) {
        InitSharedPreferences(context);
        ReadSavedUserData();
    }

    public void InitSharedPreferences(Context context) {
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor is kept and reused for every write; each persisting setter commits at once,
        // and commit writes synchronously.
        editor = sharedPref.edit();
    }

    public void ReadSavedUserData() {
        // Missing keys read as empty or false, so a fresh install counts as unregistered.
        u_id = sharedPref.getString("u_id", "");
        push_key = sharedPref.getString("push_key", "");
        showCase = sharedPref.getBoolean("show_case", false);
    }

    public boolean IsRegistered() {
        // Registration means only that the stored user id is non-empty.
        return u_id.isEmpty() == false;
    }

    public void SetPushKey(String pushkey) {
        push_key = pushkey;
        editor.putString("push_key", push_key);
        editor.commit();
    }

    public String GetPushKey() {
        return push_key;
    }

    public void SetUserID(String userID) {
        u_id = userID;
        editor.putString("u_id", u_id);
        editor.commit();
    }

    public void SetShowCase(Boolean show_case) {
        showCase = show_case;
        editor.putBoolean("show_case", showCase);
        editor.commit();
    }

    public String GetUserID() {
        return u_id;
    }

    public void SetPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }

    public String GetPhoneNumber() {
        return phone_number;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public String GetName() {
        return name;
    }

    public void SetApartmentData(String id, String name, LatLng location, String number) {
        apartment_id = id;
        apartment_name = name;
        apartment_location = location;
        apartment_number = number;
    }

    public String GetApartmentName() {
        return apartment_name;
    }

    public LatLng GetApartmentLocation() {
        return apartment_location;
    }

    public String GetApartmentLocationString() {
        // Needs SetApartmentData with a non-null location first; latitude 1.5 and longitude 2.25
        // give 1.5,2.25.
        return apartment_location.latitude + "," + apartment_location.longitude;
    }

    public String GetApartmentID() {
        return apartment_id;
    }

    public String GetApartment() {
        // Number first, then name, so 12 and Oak Tower give 12, Oak Tower.
        return apartment_number + ", " + apartment_name;
    }

    public String GetApartmentNumber() {
        return apartment_number;
    }

    public boolean isShowCase() { return showCase; }
}
