// Stand-in for the Azure notifications handler (com.microsoft.windowsazure.notifications), which is
// not served here: the app's handler extends it and gets the extras of each incoming push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
