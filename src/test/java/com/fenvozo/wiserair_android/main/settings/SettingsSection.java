package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;

import org.json.JSONObject;

/**
 * Test support: the Settings section opened from the drawer of the running app, its pages and
 * dialogs, as a user reaches them.
 */
public final class SettingsSection {

    private SettingsSection() {
    }

    /** Signs the seeded account in and opens Settings from the drawer. */
    public static SettingsFragment open() {
        return open(AppTest.launchLoggedIn());
    }

    /** Opens Settings from the drawer of the running app. */
    static SettingsFragment open(MainActivity main) {
        AppTest.openSection(main, R.string.drawer_settings);
        assertTrue(AppTest.waitFor(() -> settings(main) != null && page(settings(main), QuickSettingsFragment.class) != null, 5000));
        AppTest.settle(300);
        return settings(main);
    }

    static SettingsFragment settings(MainActivity main) {
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.SETTINGS_FRAGMENT);
    }

    /** The shown page of this type, waited for. */
    static <T extends Fragment> T page(SettingsFragment settings, Class<T> type) {
        AppTest.waitFor(() -> find(settings, type) != null, 3000);
        return find(settings, type);
    }

    private static <T extends Fragment> T find(SettingsFragment settings, Class<T> type) {
        for (Fragment f : settings.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The card of the quick settings list at this position (0 the location, then the devices, then the account). */
    public static View card(SettingsFragment settings, int position) {
        QuickSettingsFragment quick = page(settings, QuickSettingsFragment.class);
        return quick.getAdapter().getView(position, null, (ListView) quick.getView().findViewById(R.id.listView));
    }

    /** Taps a row of a page's list and lets what it starts run. */
    static void tapRow(Fragment page, int position) {
        ListView list = (ListView) page.getView().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppTest.settle(300);
    }

    /** The dialog shown under this tag, waited for. */
    static <T extends DialogFragment> T dialog(SettingsFragment settings, String tag) {
        assertTrue(tag + " not shown", AppTest.waitFor(() -> settings.getChildFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag(tag)).getDialog() != null, 5000));
        @SuppressWarnings("unchecked")
        T dialog = (T) settings.getChildFragmentManager().findFragmentByTag(tag);
        return dialog;
    }

    /** Presses the dialog's positive button (Save, Send, Yes). */
    static void confirm(DialogFragment dialog) {
        View button = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(button);
        button.performClick();
        AppTest.settle(100);
    }

    /** A JSON object the cloud replacement holds, read with the app's session. */
    static JSONObject json(Comms.Response response) throws Exception {
        return new JSONObject(response.getResponse());
    }
}
