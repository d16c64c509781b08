// Stand-in for the Places SDK's AutocompleteSupportFragment (Google's place search server can't be
// had): the user types the place and confirms (Done/Enter); the Place is derived from that text:
// name = text before the first comma, address = the rest (or the whole text), id and position
// from a SHA-256 hash of the normalized text.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.R;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutocompleteSupportFragment extends Fragment {
    private List<Place.Field> fields = new ArrayList<>();
    private PlaceSelectionListener listener;

    public AutocompleteSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setHint("Search");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    select(v);
                    return true;
                }
                return false;
            }
        });
        // Wrapped, as the <fragment> tag's id replaces the root view's id.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(input);
        return root;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        this.fields = new ArrayList<>(fields);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void select(TextView input) {
        String text = input.getText().toString().trim().replaceAll("\\s+", " ");
        if (listener == null || text.isEmpty())
            return;
        if (!Places.isInitialized()) {
            listener.onError(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized"));
            return;
        }
        ByteBuffer hash;
        try {
            hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The id is "place-" plus the first 8 hash bytes as 16 hex digits, and the next two ints
        // give a latitude from -55 to 65 and a longitude from -180 to 180. The Places SDK returns
        // Google's own place ID and the place's real coordinates.
        String id = String.format(Locale.ROOT, "place-%016x", hash.getLong());
        double lat = (hash.getInt() & 0x7fffffff) / (double) Integer.MAX_VALUE * 120 - 55;
        double lng = (hash.getInt() & 0x7fffffff) / (double) Integer.MAX_VALUE * 360 - 180;
        int comma = text.indexOf(',');
        String name = comma > 0 ? text.substring(0, comma).trim() : text;
        String address = comma > 0 && comma < text.length() - 1 ? text.substring(comma + 1).trim() : text;
        Place place = new Place(fields.contains(Place.Field.ID) ? id : null,
                fields.contains(Place.Field.NAME) ? name : null,
                fields.contains(Place.Field.ADDRESS) ? address : null,
                fields.contains(Place.Field.LAT_LNG) ? new LatLng(lat, lng) : null);
        listener.onPlaceSelected(place);
    }
}
