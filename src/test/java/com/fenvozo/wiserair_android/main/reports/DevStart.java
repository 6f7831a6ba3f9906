package com.fenvozo.wiserair_android.main.reports;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.models.Account;

import android.support.v4.app.DialogFragment;
import org.json.JSONObject;

/** TEMPORARY: saved-session start until LogInActivity compiles. */
public class DevStart {
    public static MainActivity launch() {
        try {
            AppTest.cloud();
            Account.setInstance(null);
            Comms comms = Comms.getObjInstance();
            JSONObject login = new JSONObject(comms.login(AppTest.EMAIL, AppTest.PASSWORD).getResponse());
            comms.setSessionToken(login.getString("access_token"));
            comms.setCustomerId(login.getString("id"));
            comms.setSilentLoginToken(login.getString("refresh_token"));
            comms.setExpiration(login.getString(".expires"));
            comms.saveCredentials();
            MainActivity main = AppTest.launch(null);
            AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000);
            AppTest.settle(200);
            DialogFragment tutorial = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.TUTORIAL);
            if (tutorial != null) { tutorial.dismiss(); AppTest.settle(50); }
            return main;
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
