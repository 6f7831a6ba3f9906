/*
 * Drives the device page of Settings through its rows and dialogs under Robolectric, and checks
 * the result in the data Comms returns rather than on screen. Each test opens the page with
 * openDevice, taps a row by its index and confirms the dialog that row opens. It then polls for up
 * to five seconds until the stored device data matches.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device page of Settings, opened from a device card's Edit.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    @Test
    public void renameReachesTheDeviceAndItsLogicalDevice() {
        SettingsFragment settings = openDevice();
        SettingsSection.tapRow(SettingsSection.page(settings, DeviceSettingsFragment.class), 1);
        SettingsDialogFragment dialog = SettingsSection.dialog(settings, "Device Name");
        ((EditText) dialog.getDialog().findViewById(R.id.input)).setText("Living Room");
        SettingsSection.confirm(dialog);

        // first returns null until the reply parses, so the condition stays false and waitFor
        // keeps polling; both the device's DeviceName and the logical device's Name must take the
        // new text.
        assertTrue(AppTest.waitFor(() -> "Living Room".equals(first(Comms.getObjInstance().loadAllDevices("site-2001"), "DeviceName"))
                && "Living Room".equals(first(Comms.getObjInstance().loadAllLogicalDevices("site-2001"), "Name")), 5000));
    }

    @Test
    public void deleteRemovesTheDevice() {
        SettingsFragment settings = openDevice();
        SettingsSection.tapRow(SettingsSection.page(settings, DeviceSettingsFragment.class), 13);
        SettingsSection.confirm(SettingsSection.dialog(settings, "Delete Device"));

        // The device list must read exactly as an empty JSON array, with nothing else in the
        // reply.
        assertTrue(AppTest.waitFor(() -> "[]".equals(Comms.getObjInstance().loadAllDevices("site-2001").getResponse()), 5000));
    }

    /**
     * Card 1 is the one carrying edit_device_button; this is package-visible so LocationUsersTest
     * can start from the same page.
     */
    static SettingsFragment openDevice() {
        SettingsFragment settings = SettingsSection.open();
        SettingsSection.card(settings, 1).findViewById(R.id.edit_device_button).performClick();
        return settings;
    }

    /**
     * Reads key from element 0 of the reply's JSON array; any exception, such as an empty array or
     * a missing key, gives null.
     */
    private static String first(Comms.Response response, String key) {
        try {
            return new JSONArray(response.getResponse()).getJSONObject(0).getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
