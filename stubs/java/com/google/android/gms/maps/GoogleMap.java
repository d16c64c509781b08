// Stand-in for Google Maps' GoogleMap (the renderer needs Play services): keeps its markers and
// camera and shows them as plain text in the map fragment's TextView.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap implements Marker.Owner {
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float zoom = 2;
    private TextView view;

    GoogleMap() {
    }

    void setView(TextView view) {
        this.view = view;
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        render();
        return marker;
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        render();
    }

    public void clear() {
        markers.clear();
        render();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        render();
    }

    /**
     * The Maps SDK keeps this value as a lower bound for later camera moves; this stub only raises
     * the zoom already shown to it, and moveCamera never changes zoom.
     */
    public void setMinZoomPreference(float minZoom) {
        zoom = Math.max(zoom, minZoom);
        render();
    }

    private static String format(LatLng p) {
        return p == null ? "-" : String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude);
    }

    private void render() {
        if (view == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (Marker m : markers)
            sb.append("Marker: ").append(m.getTitle()).append(" (").append(format(m.getPosition())).append(")\n");
        sb.append("Camera: ").append(format(cameraTarget)).append(", zoom ").append(zoom);
        view.setText(sb.toString());
    }
}
