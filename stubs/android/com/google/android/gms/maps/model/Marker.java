// Stand-in for Google Maps' Marker: a marked position on a stand-in map, which has no info
// windows.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
    }
}
