/*
 * Exercises the users of a location. An invitation is created either from the location's users
 * page or straight through Comms. It is accepted while Comms is signed in as the invited account,
 * and that account's device role is then changed in the Device Permissions dialog. acceptAsSam
 * swaps the shared Comms session token and puts it back, so the rest of each test runs as the
 * signed-in owner. Results are checked in rendered list rows read through rows, or in access
 * records read through deviceRole, polling with AppTest.waitFor. One test also recreates the
 * activity, once with the account kept and once with it cleared.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The users of a location: an invitation sent from the invitations
 * page and accepted, and a user's access to a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUsersTest {

    /**
     * The invited account's email; acceptAsSam signs in with it and deviceRole looks it up.
     */
    private static final String SAM = "sam@vendor.example";

    @Test
    public void invitedUserWhoAcceptsAppearsInTheUsersList() throws Exception {
        SettingsFragment settings = SettingsSection.open();
        SettingsSection.card(settings, 0).findViewById(R.id.edit_location_button).performClick();
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 6);
        SiteInvitesAndPermissionsFragment users = SettingsSection.page(settings, SiteInvitesAndPermissionsFragment.class);
        ListView list = users.getPermissionsList();
        // The last row of the permissions list opens the Invite dialog.
        SettingsSection.tapRow(users, list.getAdapter().getCount() - 1);
        SettingsDialogFragment invite = SettingsSection.dialog(settings, "Invite");
        ((EditText) invite.getDialog().findViewById(R.id.first_name)).setText("Sam");
        ((EditText) invite.getDialog().findViewById(R.id.last_name)).setText("Patel");
        ((EditText) invite.getDialog().findViewById(R.id.email)).setText(SAM);
        SettingsSection.confirm(invite);

        // The invitation email must have been sent before its link can be parsed, and the pending
        // invite must show in the list under its email.
        assertTrue(AppTest.waitFor(() -> !AppTest.outbox().isEmpty(), 5000));
        assertTrue(AppTest.waitFor(() -> rows(users.getPermissionsList()).contains(SAM), 5000));
        String link = AppTest.outbox().get(AppTest.outbox().size() - 1).body;
        // Takes the text between invId= and the next ampersand; for a link containing
        // invId=abc&t=1 that is abc.
        acceptAsSam(link.substring(link.indexOf("invId=") + 6, link.indexOf('&', link.indexOf("invId="))));

        // Back to the location page, and its users again.
        settings.getActivity().onBackPressed();
        settings.getActivity().onBackPressed();
        // Reopening the users row rebuilds the list, which should now show the accepted user's
        // full name rather than the email.
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 6);
        assertTrue(AppTest.waitFor(() -> rows(SettingsSection.page(settings, SiteInvitesAndPermissionsFragment.class)
                .getPermissionsList()).contains("Sam Patel"), 5000));
    }

    @Test
    public void deviceAccessOfAUserSetToViewOnly() throws Exception {
        SettingsFragment settings = DeviceSettingsTest.openDevice();
        // The invitation is made directly through Comms, skipping the UI, and its id is read from
        // the JSON reply.
        Site.Invite invite = new Site.Invite();
        invite.setEmail(SAM);
        invite.setSiteId("site-2001");
        acceptAsSam(SettingsSection.json(Comms.getObjInstance().addInvite(invite, "Sam", "Patel")).getString("id"));
        // The first device of the current site, whose role for the invited user is checked at the
        // end.
        String deviceId = Account.getInstance().getCurrentSite().getDevices().get(0).getId();

        SettingsSection.tapRow(SettingsSection.page(settings, DeviceSettingsFragment.class), 11);
        DevicePermissionsDialogFragment dialog = SettingsSection.dialog(settings, "Device Permissions");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);
        // Full access: the owner, then Sam; Sam moves down to view only.
        View sam = list.getAdapter().getView(2, null, list);
        assertEquals("Sam Patel", ((TextView) sam.findViewById(R.id.listItemLeft)).getText().toString());
        // The down arrow moves the user one level, from full access to view only, which the access
        // record stores as RO.
        sam.findViewById(R.id.down_arrow).performClick();
        SettingsSection.confirm(dialog);

        assertTrue(AppTest.waitFor(() -> "RO".equals(deviceRole(SAM, deviceId)), 5000));
    }

    @Test
    public void devicePermissionsStayShownWhenTheScreenIsRecreated() throws Exception {
        SettingsFragment settings = DeviceSettingsTest.openDevice();
        SettingsSection.tapRow(SettingsSection.page(settings, DeviceSettingsFragment.class), 11);
        SettingsSection.dialog(settings, "Device Permissions");

        // Recreating keeps the dialog and its rows, with the owner expected at position 1.
        SettingsFragment recreated = SettingsSection.settings(AppTest.recreate());
        DevicePermissionsDialogFragment dialog = SettingsSection.dialog(recreated, "Device Permissions");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);
        assertEquals("Dana Rivera", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.listItemLeft)).getText().toString());

        // Restored with the process, the account not loaded yet: the dialog closes, the account loads.
        Account.setInstance(null);
        // With the Account singleton cleared, recreation must reload it with one site and must not
        // bring back the dialog under its tag.
        SettingsFragment restored = SettingsSection.settings(AppTest.recreate());
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getNumSites() == 1, 10000));
        assertNull(restored.getChildFragmentManager().findFragmentByTag("Device Permissions"));
    }

    @Test
    public void usersOfALocationWithoutDevicesAreListed() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        // A fresh location named Cabin has no devices yet, so the users page must still list the
        // owner without any device data.
        AppTest.openNewSite(main, "Cabin");

        SettingsFragment settings = SettingsSection.open(main);
        SettingsSection.card(settings, 0).findViewById(R.id.edit_location_button).performClick();
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 6);
        SiteInvitesAndPermissionsFragment users = SettingsSection.page(settings, SiteInvitesAndPermissionsFragment.class);
        assertTrue(AppTest.waitFor(() -> rows(users.getPermissionsList()).contains("Dana Rivera"), 5000));
    }

    /** Sam, a seeded account, accepts the invitation signed in on his own phone. */
    private static void acceptAsSam(String inviteId) throws Exception {
        Comms comms = Comms.getObjInstance();
        // The current token is kept so the finally block can restore it even when the assertion
        // fails.
        String session = comms.getSessionToken();
        comms.setSessionToken(SettingsSection.json(comms.login(SAM, AppTest.PASSWORD)).getString("access_token"));
        try {
            // The accept reply must mention site-2001, the seeded location the invite was for.
            assertTrue(comms.acceptInvite(inviteId).getResponse().contains("site-2001"));
        } finally {
            comms.setSessionToken(session);
        }
    }

    /** The texts of the list's rows. */
    private static String rows(ListView list) {
        // Builds every row from the adapter and puts each listItemLeft text on its own line, so
        // callers can use contains to find a name or email anywhere in the list.
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.append(((TextView) row.findViewById(R.id.listItemLeft)).getText()).append('\n');
        }
        return texts.toString();
    }

    private static String deviceRole(String email, String deviceId) {
        try {
            // Finds the access entry whose CurrentEmail matches and returns its role under
            // DeviceRoles for deviceId; a parse error, a missing key or no match gives null, so
            // waitFor tries again.
            JSONArray access = new JSONArray(Comms.getObjInstance().loadAccess("site-2001").getResponse());
            for (int i = 0; i < access.length(); i++) {
                JSONObject token = access.getJSONObject(i);
                if (email.equals(token.getString("CurrentEmail"))) return token.getJSONObject("DeviceRoles").getString(deviceId);
            }
        } catch (Exception e) {
            // not readable yet
        }
        return null;
    }
}
