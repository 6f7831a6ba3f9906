// Stand-in for the Azure notifications manager: remembers which handler class gets the pushes
// (in the app's preferences, so a push that starts the process still finds it).
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {

    private static final String PREFS = "com.microsoft.windowsazure.notifications";
    private static final String HANDLER_CLASS = "handlerClass";

    public static void handleNotifications(Context context, Class<? extends NotificationsHandler> notificationsHandlerClass) {
        prefs(context).edit().putString(HANDLER_CLASS, notificationsHandlerClass.getName()).apply();
    }

    static NotificationsHandler getHandler(Context context) {
        String name = prefs(context).getString(HANDLER_CLASS, null);
        if (name == null) {
            return null;
        }
        try {
            return (NotificationsHandler) Class.forName(name).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
