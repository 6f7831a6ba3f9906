package com.fenvozo.wiserair_android.comms;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue, made on the application context so it outlives the
 * activity that first asked for it.
 */
public class VolleyComms {

    private static VolleyComms instance = null;

    private final RequestQueue requestQueue;

    private VolleyComms(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyComms getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyComms(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
