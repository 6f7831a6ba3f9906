// Stand-in for Google Maps' MapView (play-services-maps; no served build still has getMap()):
// a plain view that shows, as text on a solid background, the position of the marker placed on
// its map. The lifecycle calls are accepted and do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class MapView extends TextView {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
        setGravity(Gravity.CENTER);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    void showPosition(LatLng position) {
        setText(String.format(Locale.US, "\u25C9 %.5f, %.5f", position.latitude, position.longitude));
    }
}
