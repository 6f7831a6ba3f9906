/*
 * Edits the location page of Settings, opened from card 0, through its rows and dialogs, and
 * checks the site record that Comms returns. Form fields are filled directly, spinners are set
 * through select, and each dialog is closed with SettingsSection.confirm. site then reads the
 * stored site until the expected value appears or the wait runs out. The address test also walks
 * the candidate list that a confirmed address form opens. The utility test waits for the rate
 * plans that a chosen provider brings.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The location page of Settings, opened from the location card's Edit.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    @Test
    public void addressPickedFromTwoCandidatesIsStored() {
        SettingsFragment settings = openLocation();
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 2);
        SettingsDialogFragment form = SettingsSection.dialog(settings, "Address");
        // Any field of the dialog leads to its root view, from which all the form's fields are
        // found.
        View v = form.getDialog().findViewById(R.id.address_1).getRootView();
        ((EditText) v.findViewById(R.id.address_1)).setText("100 Bee Cave Road");
        ((EditText) v.findViewById(R.id.city)).setText("Austin");
        ((EditText) v.findViewById(R.id.zip)).setText("78746");
        // The names are the app's localized strings, so the test follows the device language;
        // select fails at once if the spinner does not offer them.
        select((Spinner) v.findViewById(R.id.country), settings.getString(R.string.United_States));
        select((Spinner) v.findViewById(R.id.state), settings.getString(R.string.Texas));
        SettingsSection.confirm(form);

        // Both places of the postal code are offered, each row with its own address.
        DialogFragment pick = SettingsSection.dialog(settings, "Pick Address");
        ListView rows = (ListView) pick.getDialog().findViewById(R.id.listView);
        // Rows are built straight from the adapter rather than read from the laid-out list, so
        // both rows exist whether or not they are on screen.
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertTrue(((TextView) first.findViewById(R.id.listItemLeft)).getText().toString().contains("West Lake Hills"));
        assertTrue(((TextView) second.findViewById(R.id.listItemLeft)).getText().toString().contains("100 Bee Cave Rd\nRollingwood"));
        // Choosing the second candidate should store its city, Rollingwood, rather than the first
        // one's.
        second.performClick();

        assertTrue(AppTest.waitFor(() -> "Rollingwood".equals(site().optJSONObject("SiteAddress").optString("City")), 5000));
    }

    @Test
    public void squareFootageIsStored() {
        SettingsFragment settings = openLocation();
        // Read before anything is sent; optInt gives 0 if the site is not readable.
        int before = site().optInt("SquareFootage");
        // An emptied field sends nothing.
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 3);
        SettingsDialogFragment empty = SettingsSection.dialog(settings, "Square Footage");
        ((EditText) empty.getDialog().findViewById(R.id.input)).setText("");
        SettingsSection.confirm(empty);
        // No change can be awaited for the empty field, so a fixed pause is used before comparing
        // with the earlier value.
        AppTest.settle(300);
        assertEquals(before, site().optInt("SquareFootage"));

        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 3);
        SettingsDialogFragment dialog = SettingsSection.dialog(settings, "Square Footage");
        ((EditText) dialog.getDialog().findViewById(R.id.input)).setText("2500");
        SettingsSection.confirm(dialog);

        assertTrue(AppTest.waitFor(() -> site().optInt("SquareFootage") == 2500, 5000));
    }

    @Test
    public void utilityProviderAndRatePlanAreSaved() {
        SettingsFragment settings = openLocation();
        SettingsSection.tapRow(SettingsSection.page(settings, SiteSettingsFragment.class), 4);
        UtilityProvidersDialogFragment dialog = SettingsSection.dialog(settings, "Utility Providers");
        select((Spinner) dialog.getDialog().findViewById(R.id.utility_providers), "North Star Energy");
        Spinner plans = (Spinner) dialog.getDialog().findViewById(R.id.rate_plans);
        // The rate plans arrive after the provider is picked, so the spinner is polled until its
        // adapter holds three entries.
        assertTrue(AppTest.waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 3, 5000));
        select(plans, "Winter Peak Saver");
        SettingsSection.confirm(dialog);

        // Both the provider id and the rate plan id nested under it must match.
        assertTrue(AppTest.waitFor(() -> "util-nse".equals(site().optJSONObject("Utility").optString("id"))
                && "plan-nse-peak".equals(site().optJSONObject("Utility").optJSONObject("UtilityRatePlan").optString("id")), 5000));
    }

    private static SettingsFragment openLocation() {
        SettingsFragment settings = SettingsSection.open();
        SettingsSection.card(settings, 0).findViewById(R.id.edit_location_button).performClick();
        return settings;
    }

    /** Picks the spinner's entry with this text, as a user does from its list. */
    private static void select(Spinner spinner, String text) {
        // Compares text with each adapter item by equals, so items must be Strings that match
        // exactly; the settle lets the selection's listeners run before the caller goes on.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                AppTest.settle(100);
                return;
            }
        }
        // Failing here names the missing entry rather than letting a later assertion fail on an
        // unrelated value.
        throw new AssertionError(text + " not offered");
    }

    /** The seeded location as the cloud replacement holds it. */
    private static JSONObject site() {
        // Any parse error, or no site with id site-2001, falls through to an empty JSONObject
        // whose opt lookups return defaults, so waiting callers simply try again.
        try {
            JSONArray sites = new JSONArray(Comms.getObjInstance().loadAllSites().getResponse());
            for (int i = 0; i < sites.length(); i++) {
                if ("site-2001".equals(sites.getJSONObject(i).getString("id"))) return sites.getJSONObject(i);
            }
        } catch (Exception e) {
            // not readable yet
        }
        return new JSONObject();
    }
}
