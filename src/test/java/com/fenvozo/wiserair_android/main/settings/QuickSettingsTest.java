/*
 * Drives two controls of the first Settings page and checks their effect outside the view. Card
 * 1's system mode dialog must make its Cooling choice show up in the device's HMI data read back
 * through Comms. Card 2's log out must start LogInActivity and clear the session token, the
 * current site and the saved credentials.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.login.LogInActivity;
import com.fenvozo.wiserair_android.models.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Quick settings, the first page of Settings: a device card's system mode and
 * the account card's log out.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    @Test
    public void systemModeCoolingReachesTheService() throws Exception {
        SettingsFragment settings = SettingsSection.open();
        // Read before the change so the mode of this logical device can be looked up afterwards.
        String logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(0).getId();

        SettingsSection.card(settings, 1).findViewById(R.id.system_mode_button).performClick();
        SettingsDialogFragment dialog = SettingsSection.dialog(settings, "System Mode");
        dialog.getDialog().findViewById(R.id.cooling_button).performClick();

        assertTrue(AppTest.waitFor(() -> "Cooling".equals(mode(logicalDeviceId)), 5000));
    }

    @Test
    public void logOutReturnsToTheLoginScreenWithTheSessionCleared() {
        SettingsFragment settings = SettingsSection.open();
        View account = SettingsSection.card(settings, 2);
        android.app.Activity main = settings.getActivity();

        account.findViewById(R.id.log_out_button).performClick();

        // getNextStartedActivity gives the Intent the activity launched, checked here by class
        // name.
        assertEquals(LogInActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTest.waitFor(() -> Comms.getObjInstance().getSessionToken() == null, 5000));
        assertNull(Account.getInstance().getCurrentSite());
        assertFalse(Comms.getObjInstance().loadCredentials(main));
    }

    /**
     * Returns Mode.Value from the device's HMI reply, or null while it cannot be read, which keeps
     * the wait polling.
     */
    private static String mode(String logicalDeviceId) {
        try {
            return SettingsSection.json(Comms.getObjInstance().loadDeviceHmi(logicalDeviceId)).getJSONObject("Mode").getString("Value");
        } catch (Exception e) {
            return null;
        }
    }
}
