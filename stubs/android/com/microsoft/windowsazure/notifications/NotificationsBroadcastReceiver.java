// Stand-in for the Azure notifications receiver: hands the extras of an incoming push to the
// handler registered with NotificationsManager.handleNotifications.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsHandler handler = NotificationsManager.getHandler(context);
        if (handler != null && intent.getExtras() != null) {
            handler.onReceive(context, intent.getExtras());
        }
    }
}
