/*
 * Robolectric tests for the account page of Settings. Each test opens Settings with
 * SettingsSection.open, presses Edit on card 2 and taps a row of the AccountSettingsFragment page
 * by index. It then fills the dialog that SettingsSection.dialog finds by title and confirms it.
 * The outcome is checked by polling the server through Comms or by reading the app's preferences;
 * the private helpers return null or false on any exception, so a failed request only makes the
 * poll keep trying.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.widgets.NotificationsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account page of Settings, opened from the account card's Edit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void firstNameChangeIsStored() throws Exception {
        SettingsFragment settings = openAccount();
        // Row 1 on the account page opens the "First Name" dialog.
        SettingsSection.tapRow(SettingsSection.page(settings, AccountSettingsFragment.class), 1);
        SettingsDialogFragment dialog = SettingsSection.dialog(settings, "First Name");
        ((EditText) dialog.getDialog().findViewById(R.id.input)).setText("Danielle");
        SettingsSection.confirm(dialog);

        // Polls the account that the server returns until it shows the new first name.
        assertTrue(AppTest.waitFor(() -> "Danielle".equals(firstName()), 5000));
    }

    @Test
    public void passwordChangeThenLoginWithIt() throws Exception {
        SettingsFragment settings = openAccount();
        // Row 5 opens the Password dialog, whose three fields are current password, new password
        // and its repeat.
        SettingsSection.tapRow(SettingsSection.page(settings, AccountSettingsFragment.class), 5);
        SettingsDialogFragment dialog = SettingsSection.dialog(settings, "Password");
        ((EditText) dialog.getDialog().findViewById(R.id.input)).setText(AppTest.PASSWORD);
        ((EditText) dialog.getDialog().findViewById(R.id.input_two)).setText("N3wSecret");
        ((EditText) dialog.getDialog().findViewById(R.id.input_three)).setText("N3wSecret");
        SettingsSection.confirm(dialog);

        // Logging in with the new password has to succeed.
        assertTrue(AppTest.waitFor(() -> loginWorks("N3wSecret"), 5000));
        // The old password no longer logs in.
        assertEquals(false, loginWorks(AppTest.PASSWORD));
    }

    @Test
    public void chosenNotificationTopicRegistersItsTags() {
        SettingsFragment settings = openAccount();
        // Row 7 opens the Notifications dialog, which lists four topics after its reply arrives.
        SettingsSection.tapRow(SettingsSection.page(settings, AccountSettingsFragment.class), 7);
        NotificationsDialogFragment dialog = SettingsSection.dialog(settings, "Notifications");
        ListView topics = (ListView) dialog.getDialog().findViewById(R.id.listView);
        assertTrue(AppTest.waitFor(() -> topics.getAdapter().getCount() == 4, 5000));
        // Position 1 is the Peak Paybacks topic; its checkbox is ticked before the dialog is
        // confirmed.
        View peak = topics.getAdapter().getView(1, null, topics);
        assertEquals("Peak Paybacks", ((TextView) peak.findViewById(R.id.listItemLeft)).getText().toString());
        ((CheckBox) peak.findViewById(R.id.temp_check)).setChecked(true);
        SettingsSection.confirm(dialog);

        SharedPreferences hub = settings.getActivity().getSharedPreferences("NotificationHub", Context.MODE_PRIVATE);
        // The "NotificationHub" preferences now name a site tag and an account tag; the test
        // checks the text of all entries, not one key.
        assertTrue(AppTest.waitFor(() -> hub.getAll().toString().contains("peak-site-2001"), 5000));
        assertTrue(hub.getAll().toString().contains("account-acct-1001"));
    }

    private static SettingsFragment openAccount() {
        SettingsFragment settings = SettingsSection.open();
        // Card 2 holds the account's Edit button.
        SettingsSection.card(settings, 2).findViewById(R.id.edit_account_button).performClick();
        return settings;
    }

    private static String firstName() {
        try {
            // Reads FirstName from the JSON of the account reply.
            return SettingsSection.json(Comms.getObjInstance().loadAccount()).getString("FirstName");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean loginWorks(String password) {
        try {
            // A login counts as working when its reply carries an access_token.
            return SettingsSection.json(Comms.getObjInstance().login(AppTest.EMAIL, password)).has("access_token");
        } catch (Exception e) {
            return false;
        }
    }
}
