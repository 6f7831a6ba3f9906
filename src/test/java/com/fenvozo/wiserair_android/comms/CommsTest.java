/*
 * Each network test first resets the cloud replacement through AppTest.cloud, then calls Comms
 * directly and checks the raw responses, either JSON bodies or status codes held as strings. Comms
 * is one shared instance, so a session token set by signIn is used by the later calls of the same
 * test.
 */
package com.fenvozo.wiserair_android.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wisercloud.CloudServer;

/**
 * The rules the jobs rest on, through Comms against the cloud replacement (reached through the
 * wiser.url setting).
 */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {

    private final Comms comms = Comms.getObjInstance();

    /**
     * Stores the access token on the shared Comms so the later calls in the test are signed in.
     */
    private JSONObject signIn(String email, String password) throws Exception {
        JSONObject login = new JSONObject(comms.login(email, password).getResponse());
        comms.setSessionToken(login.getString("access_token"));
        return login;
    }

    @Test
    public void loginGivesASessionAndAWrongPasswordItsErrorDescription() throws Exception {
        AppTest.cloud();

        JSONObject login = new JSONObject(comms.login("demo@vendor.example", "Passw0rd").getResponse());
        // The wrong password differs only in the case of one letter, so this also checks that
        // passwords are compared case-sensitively.
        JSONObject wrong = new JSONObject(comms.login("demo@vendor.example", "passw0rd").getResponse());

        assertTrue(login.getString("access_token").length() > 0);
        assertEquals("true", login.getString("AccountActivationStatus"));
        assertFalse(login.has("error_description"));
        assertEquals("The user name or password is incorrect.", wrong.getString("error_description"));
    }

    @Test
    public void registeringTheSameEmailTwiceGives201Then409() {
        AppTest.cloud();

        assertEquals("201", comms.register("Ann", "Lee", "ann@vendor.example", "ann@vendor.example",
                "Secret12A", "Secret12A", "", false, null).getResponse());
        // The second try changes only the case of the email, so the 409 shows that emails match
        // regardless of case.
        assertEquals("409", comms.register("Ann", "Lee", "ANN@vendor.example", "ANN@vendor.example",
                "Secret12A", "Secret12A", "", false, null).getResponse());
    }

    @Test
    public void onlyTheMailedCodeVerifiesTheEmail() throws Exception {
        CloudServer cloud = AppTest.cloud();
        comms.register("Ann", "Lee", "ann@vendor.example", "ann@vendor.example", "Secret12A", "Secret12A", "", false, null);
        // Signing in works before verification, and the login reply gives the status as the string
        // false.
        assertEquals("false", signIn("ann@vendor.example", "Secret12A").getString("AccountActivationStatus"));
        // The reset empties the outbox, so the first mail is the one sent by the registration
        // above.
        Matcher code = Pattern.compile("code is (\\d{6})").matcher(cloud.outbox().get(0).body);
        assertTrue(code.find());

        assertEquals("400", comms.verifyEmail("123").getResponse());
        assertEquals("200", comms.verifyEmail(code.group(1)).getResponse());
        // loadAccount gives the status as a JSON boolean, unlike the string in the login reply.
        assertTrue(new JSONObject(comms.loadAccount().getResponse()).getBoolean("AccountActivationStatus"));
    }

    @Test
    public void aPutSetpointIsReadBackAsAManualHold() throws Exception {
        AppTest.cloud();
        signIn("demo@vendor.example", "Passw0rd");
        // The first logical device of the seeded account's first site.
        String id = new JSONObject(comms.loadAccountRollup().getResponse()).getJSONArray("Sites").getJSONObject(0)
                .getJSONArray("LogicalDevices").getJSONObject(0).getString("id");
        Gson gson = new Gson();
        LogicalDevice.HMI hmi = gson.fromJson(comms.loadDeviceHmi(id).getResponse(), LogicalDevice.HMI.class);
        Attribute heat = hmi.getHeatingSetpoint();
        // Only the value changes; timestamp, unit and writability are copied from the setpoint
        // just read.
        hmi.setHeatingSetpoint(new Attribute("66", heat.getTimestamp(), heat.getUnit(), heat.isWritable()));

        comms.putLogicalDeviceHmi(hmi, id);
        LogicalDevice.HMI read = gson.fromJson(comms.loadDeviceHmi(id).getResponse(), LogicalDevice.HMI.class);

        assertEquals("66", read.getHeatingSetpoint().getValue());
        // Writing a setpoint also turns the device's Now attribute to Manual.
        assertEquals("Manual", read.getNow().getValue());
    }

    @Test
    public void theSavedSessionIsReadBackUntilCleared() {
        // No network is used here, so the cloud replacement is not reset.
        comms.setSessionToken("token-1");
        comms.setCustomerId("acct-1");
        comms.setSilentLoginToken("refresh-1");
        comms.setExpiration("Thu, 01 Jan 2037 00:00:00 GMT");
        comms.saveCredentials();
        // Changed after saving so the assertion below proves the token came back from saved
        // storage.
        comms.setSessionToken("other");

        assertTrue(comms.loadCredentials(TrackApplication.getAppContext()));
        assertEquals("token-1", comms.getSessionToken());

        // clearComms also removes the saved copy, so loading then fails and the token is null.
        comms.clearComms();
        assertFalse(comms.loadCredentials(TrackApplication.getAppContext()));
        assertNull(comms.getSessionToken());
    }
}
