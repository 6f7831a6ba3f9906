// Stand-in for Google Maps' GoogleMap: the map of a stand-in MapView, which shows the marked
// position as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        view.showPosition(options.getPosition());
        return new Marker(options.getPosition());
    }

    /** The plain view always shows the marked position, so there is no camera to move. */
    public void animateCamera(CameraUpdate update) {
    }
}
