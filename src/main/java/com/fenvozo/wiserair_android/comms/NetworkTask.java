package com.fenvozo.wiserair_android.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Subclasses supply the background work and both UI callbacks; arguments are Objects, progress
 * values and the result are Strings.
 */
public abstract class NetworkTask extends AsyncTask<Object, String, String> {

    /**
     * Context used by subclasses in some instances
     */
    protected Context currentContext;

    /**
     * Constructor for the NetworkTask abstract class.
     * The subclasses must call super before initialization
     *
     * @param context (Context)
     */
    public NetworkTask(Context context) {
        this.currentContext = context;
    }

    /**
     * Checks if the device can access network
     *
     * @param context (Context)
     * @return true or false depending on the network connection status
     */
    public boolean checkNetworkConnection(Context context) {
        boolean check = true;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Only a null active network counts as unavailable.
        if (networkInfo == null) {
            String message = "No network available. Please check your network settings and try again.";
            // A toast must be shown from the UI thread, so call this check from onPreExecute or UI
            // code, not from doInBackground.
            Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
            check = false;
        }

        return check;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected abstract String doInBackground(Object... args);

    @Override
    protected abstract void onProgressUpdate(String... values);

    @Override
    protected abstract void onPostExecute(String s);
}
