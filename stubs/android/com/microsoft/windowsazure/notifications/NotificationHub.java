// Stand-in for the Azure notification hub: there is no push service here, so register and
// unregister only record the hub's tags (preferences file "NotificationHub", key = hub path).
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationHub {

    private final String notificationHubPath;
    private final SharedPreferences prefs;

    public NotificationHub(String notificationHubPath, Context context) {
        this.notificationHubPath = notificationHubPath;
        this.prefs = context.getApplicationContext().getSharedPreferences("NotificationHub", Context.MODE_PRIVATE);
    }

    public void register(String... tags) {
        Log.i("NotificationHub", notificationHubPath + " register " + Arrays.toString(tags));
        prefs.edit().putStringSet(notificationHubPath, new HashSet<>(Arrays.asList(tags))).apply();
    }

    public void unregister() {
        Log.i("NotificationHub", notificationHubPath + " unregister");
        prefs.edit().remove(notificationHubPath).apply();
    }
}
