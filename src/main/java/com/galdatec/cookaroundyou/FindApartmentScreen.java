/*
 * Lets the user pick an apartment with Places autocomplete, registers it with the server, then
 * shows a second panel with the address, a map marker, the user's join position and an
 * apartment-number field. Picking a place sets the apartment_* fields, and every later request and
 * the map read those fields. The confirm button serves both panels, and its click listener is
 * swapped between registering and confirming. Confirming either saves the apartment locally and
 * opens AddProfileScreen (first-time setup) or posts a change request, refreshes the feeds and
 * closes (switch mode).
 */
package com.galdatec.cookaroundyou;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindApartmentScreen extends AppCompatActivity implements OnMapReadyCallback, CAYUtil.CAYFeedDataListener {

    /**
     * Hidden and disabled while a request is in flight; OnApartmentRegistered and
     * ReSelectApartment replace its click listener.
     */
    private Button confirm = null;
    /**
     * Read from the launching intent; sent with the change request and passed on to the profile
     * screen.
     */
    private String user_id = "";
    /**
     * The label shown on the second panel, built from the place's name followed by its address.
     */
    private String apartment_address = "";
    private String apartment_name = "";
    private String apartment_id = "";

    ScrollView scrollView;

    /**
     * Null until a place is picked; RegisterApartment checks it to refuse sending before any
     * selection.
     */
    private LatLng apartment_location = null;

    /**
     * Chooses between first-time setup and switch mode: the action bar title, the back button and
     * what OnApartmentConfirmed does.
     */
    private boolean change_apartment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_apartment_screen);

        user_id = getIntent().getStringExtra("user_id");
        change_apartment = getIntent().getBooleanExtra("change_apartment", false);
        scrollView = findViewById(R.id.scroll_part2);

        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // In switch mode the back button just closes the screen; in setup it is hidden, so setup
        // can't be left that way.
        if(change_apartment) {
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Switch Apartment");
        } else {
            getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back).setVisibility(View.GONE);
            ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).setText("Food Around Us");
        }

        // Places has to be initialized before the autocomplete fragment below can search; the key
        // comes from a string resource.
        Places.initialize(getApplicationContext(), getResources().getString(R.string.api_key));
        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Only these four fields are requested, and onPlaceSelected reads no others.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
        autocompleteFragment.setPlaceFields(fields);

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                apartment_id = place.getId();
                apartment_name = place.getName();
                apartment_location = place.getLatLng();

                apartment_address = place.getName() + ", " + place.getAddress();
                // Choosing a place registers it at once, without waiting for the confirm button.
                RegisterApartment();
            }


            @Override
            public void onError(Status status) {
                Toast.makeText(getApplicationContext(), "Error:"+status.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Looks up the search field inside the library fragment's own view by its id to set a
        // smaller text size (15sp).
        EditText searchEditText = autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        searchEditText.setTextSize(15.0f);

        // Autosizing is only available from Android O, so older devices keep the fixed 15sp size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EditText editText = autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_input);
            editText.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        // In the first panel confirm resends the current selection, which also works after a
        // failed attempt.
        confirm = findViewById(R.id.confirm_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterApartment();
            }
        });
    }

    /**
     * Posts the selected place's id, name and coordinates to "apartment/add"; a reply of "OK"
     * leads to OnApartmentRegistered, and anything else leads to RetryApartmentRegistration.
     */
    public void RegisterApartment() {
        if(apartment_location == null) {
            Toast.makeText(getApplicationContext(), "Select your Apartment", Toast.LENGTH_SHORT).show();
            return;
        }

        // Hiding confirm until the reply arrives keeps a second tap from sending a duplicate
        // registration.
        confirm.setEnabled(false);
        confirm.setVisibility(View.INVISIBLE);

        Map<String, String> user_details = new HashMap<>();

        user_details.put("apartment_id", apartment_id);
        user_details.put("apartment_name", apartment_name);
        // The string concatenation gives Java's Double.toString form of the coordinate.
        user_details.put("lat", ""+apartment_location.latitude);
        user_details.put("lng", ""+apartment_location.longitude);

        CAYRestCallManager.PostRequestWithUserParams( getApplicationContext(), "apartment/add",
                user_details,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The "response" value is compared ignoring case, and the server's
                            // "apartment_strength" count is passed on.
                            if(response.getString("response").equalsIgnoreCase("OK")) {
                                OnApartmentRegistered(response.getInt("apartment_strength"));
                            } else {
                                RetryApartmentRegistration(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            RetryApartmentRegistration("Unable to reach our servers. Please Retry.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RetryApartmentRegistration("Unable to reach our servers. Please check your network connection and Retry.");
                    }
                });

    }

    /**
     * Switches from the first panel to the second, fills in the address, map, position and number
     * field, and rebinds confirm to submit the apartment number.
     */
    public void OnApartmentRegistered(int apartment_strength) {
        findViewById(R.id.part1).setVisibility(View.GONE);
        findViewById(R.id.part2).setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.address)).setText(apartment_address);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The marker is drawn in onMapReady once the map is loaded, using the apartment_location
        // already set.
        mapFragment.getMapAsync(this);

        // The incremented count is shown as this user's position: a reply of 2 becomes 3 and reads
        // "3rd".
        apartment_strength++;

        ((TextView)findViewById(R.id.strength_count)).setText(""+apartment_strength+" ");
        ((TextView)findViewById(R.id.strength_text)).setText("You are the " + GetOrdial(apartment_strength) + " foodie to join this apartment");

        confirm.setEnabled(true);
        confirm.setVisibility(View.VISIBLE);
        // From now on confirm submits the apartment number instead of registering again.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnApartmentConfirmed();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReSelectApartment();
            }
        });

        ((EditText)findViewById(R.id.edit_apartment)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    OnApartmentConfirmed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Takes the suffix from the last digit, except that values ending in 11–13 take "th". For
     * example, 1 gives "1st", 12 gives "12th", 23 gives "23rd" and 111 gives "111th".
     */
    public static String GetOrdial(int value) {
        String[] suffix = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        int m = value % 100;
        return (value + ((m < 11 || m > 13) ? suffix[value % 10] : "th"));
    }

    public void RetryApartmentRegistration(String message) {
        // Confirm is shown again, so "Check" leaves the selected place ready to resend.
        confirm.setEnabled(true);
        confirm.setVisibility(View.VISIBLE);
        // The first action has no listener; the second resends the same selection through
        // RegisterApartment.
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Check", "Retry", "Error", message, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                RegisterApartment();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A place chosen again replaces the earlier one's marker.
        googleMap.clear();
        // setMinZoomPreference(17) stops the user zooming out below level 17, so the view stays
        // close around the marker.
        googleMap.addMarker(new MarkerOptions().position(apartment_location).title(apartment_name));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(apartment_location));
        googleMap.setMinZoomPreference(17);
    }

    /**
     * A number made only of spaces is trimmed to empty and rejected. Switch mode goes to the
     * server, while setup only stores the data locally and moves on.
     */
    public void OnApartmentConfirmed() {
        String apartment_number = ((EditText)findViewById(R.id.edit_apartment)).getText().toString().trim();
        if(apartment_number.length() <= 0) {
            Toast.makeText(getApplicationContext(), "Apartment number is required!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(change_apartment) {
            RequestApartmentChange(apartment_number);
            return;
        }

        // No request is sent here; the apartment is only saved in the user data manager before the
        // profile screen opens.
        CAYUtil.GetInstance().GetUserDataManager().SetApartmentData(apartment_id, apartment_name, apartment_location, apartment_number);
        GoToProfileScreen();
    }

    /**
     * Posts the user id, the coordinates, the apartment name, the number and the place id to
     * "user/change-apartment". The number is final so that the response callbacks and any retry
     * send the same value.
     */
    public void RequestApartmentChange(final String apartment_number) {
        confirm.setEnabled(false);
        confirm.setVisibility(View.INVISIBLE);

        Map<String, String> user_details = new HashMap<>();

        user_details.put("user_id", user_id);
        user_details.put("lat", ""+apartment_location.latitude);
        user_details.put("lng", ""+apartment_location.longitude);
        user_details.put("apartment_name", apartment_name);
        user_details.put("apartment_number", apartment_number);
        user_details.put("apartment_id", apartment_id);

        CAYRestCallManager.PostRequestWithUserParams( getApplicationContext(), "user/change-apartment",
                user_details,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if(response.getString("response").equalsIgnoreCase("OK")) {
                                RequestApartmentChangeSuccess(apartment_number);
                            } else {
                                RequestApartmentChangeFailed(apartment_number);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            RequestApartmentChangeFailed(apartment_number);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RequestApartmentChangeFailed(apartment_number);
                    }
                });
    }

    /**
     * Shows confirm again and offers a retry that resends the same apartment number; the second
     * action has no listener.
     */
    public void RequestApartmentChangeFailed(final String apartment_number) {
        confirm.setEnabled(true);
        confirm.setVisibility(View.VISIBLE);
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Unable to reach our servers. Please check your network connection and Retry.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                RequestApartmentChange(apartment_number);
            }
        }, null);
    }

    /**
     * Saves the new apartment locally, then refetches the feeds with this screen as the listener,
     * which closes the screen once they arrive.
     */
    public void RequestApartmentChangeSuccess(String apartment_number) {
        CAYUtil.GetInstance().GetUserDataManager().SetApartmentData(apartment_id, apartment_name, apartment_location, apartment_number);
        CAYUtil.GetInstance().GetFeeds(this, this);
    }

    public void GoToProfileScreen() {
        Intent intent = new Intent(this, AddProfileScreen.class);
        intent.putExtra("user_id", user_id);
        startActivity(intent);
        // Finishing keeps Back from returning to apartment selection after the profile screen
        // opens.
        finish();
    }

    /**
     * Returns to the first panel and restores the register listener. The earlier selection is
     * kept, so confirm resends it unless a new place is picked.
     */
    public void ReSelectApartment() {
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterApartment();
            }
        });
        findViewById(R.id.part2).setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        findViewById(R.id.part1).setVisibility(View.VISIBLE);
    }

    @Override
    public void GetFeedDataSuccess(JSONObject response) {
        // Feeds for the new apartment are loaded, so switch mode ends here.
        finish();
    }

    @Override
    public void GetFeedDataFailed() {
        CAYUtil.GetInstance().ShowDualActionAlertDialogue(this, "Retry", "Quit", "Error", "Unable to reach our servers. Please check your network connection and Retry.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retries only the feed fetch, because the apartment change has already been
                // accepted at this point.
                CAYUtil.GetInstance().GetFeeds(FindApartmentScreen.this, FindApartmentScreen.this);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }
}
