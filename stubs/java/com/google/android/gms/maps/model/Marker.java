// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.removeMarker(this);
    }
}
