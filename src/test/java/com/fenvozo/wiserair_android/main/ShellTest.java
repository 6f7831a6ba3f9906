/*
 * Drives MainActivity under Robolectric through its start paths, push notifications, the
 * navigation drawer and account loading. The checks cover both what is on screen and what ends up
 * in the Comms and Account singletons. Each test first prepares those singletons or the saved
 * credentials through AppTest, then launches the activity. Because the loading runs in background
 * network tasks, the tests wait on conditions rather than asserting at once. Account is shared
 * through getInstance, so several tests clear it with setInstance(null) before a launch whose
 * loading they want to watch. The two helpers at the end flatten view texts and read drawer items
 * so that assertions can work on labels.
 */
package com.fenvozo.wiserair_android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.login.LogInActivity;
import com.fenvozo.wiserair_android.main.navigationDrawer.NavigationDrawerItem;
import com.fenvozo.wiserair_android.main.settings.SettingsFragment;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start and shell: the launcher's two starts, a push notification, the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startWithoutSessionOpensTheLoginScreen() {
        // A launch with no session makes the login screen the first started activity, and
        // getNextStartedActivity returns that intent without running it.
        MainActivity main = AppTest.launchLoggedOut();

        assertEquals(LogInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithSavedSessionShowsHomeOfTheAccountsSite() throws Exception {
        // The account is dropped before launching, so MainActivity has to rebuild it from the
        // credentials saved below.
        AppTest.cloud();
        Account.setInstance(null);
        // An earlier login saved the session; the app starts again with it only in its preferences.
        Comms comms = Comms.getObjInstance();
        // A real login against the cloud supplies valid tokens. Its access token, id, refresh
        // token and expiry are copied into Comms so that saveCredentials stores a usable session.
        JSONObject login = new JSONObject(comms.login(AppTest.EMAIL, AppTest.PASSWORD).getResponse());
        comms.setSessionToken(login.getString("access_token"));
        comms.setCustomerId(login.getString("id"));
        comms.setSilentLoginToken(login.getString("refresh_token"));
        comms.setExpiration(login.getString(".expires"));
        comms.saveCredentials();
        // Clearing the in-memory token after saving means the launch can only succeed by reading
        // the session back from preferences.
        comms.setSessionToken(null);

        MainActivity main = AppTest.launch(null);
        // The account loads asynchronously, so the test waits up to the 10000 limit for a current
        // site to exist before checking the UI.
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000));
        AppTest.settle(100);

        // Nothing was started, which means the saved session was accepted and the login screen was
        // skipped.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("site-2001", Account.getInstance().getCurrentSite().getId());
        // Home, with the site's weather (88° now at 78701).
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof MainFragment);
        // texts ends every TextView's text with '|', and here the first view's text is also
        // preceded by an earlier one's '|'. The pattern "|88°|" therefore matches a view whose
        // whole text is 88°, not a longer text that merely contains it.
        assertTrue(texts(home.getView()).contains("|88°|"));
        assertEquals(main.getString(R.string.home), main.getActionBar().getTitle().toString());
        // Drawer position 2 carries the current site's name in upper case, so a site named Home
        // shows as HOME.
        assertEquals("HOME", drawerItem(main, 2).getLabel());
        // The site's colours come from its theme, its utility's; its background photo and the
        // photo's credit from the photo search by the address's YahooWoeId.
        Site site = Account.getInstance().getCurrentSite();
        assertEquals(0xFF1F6FB2, site.getPrimaryColor());
        // The photo and its credit arrive after the site itself has loaded, so they are waited for
        // separately from the site check above.
        assertTrue(AppTest.waitFor(() -> site.getImage() != null && "Marisol Vega".equals(site.getPhotoCredit()), 10000));
        assertTrue(texts(home.getView()).contains("Marisol Vega"));
    }

    @Test
    public void pushNotificationTapOpensItsSite() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        // addSite returns the new site's id, which the push extras and the final check use.
        String cabin = AppTest.addSite("Cabin", "55401");

        // A push for the open site comes first: each notification keeps its own site.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "Home is cooling.").putExtra("siteId", "site-2001"));
        // Two pushes for two different sites. The count check below shows that the second push
        // adds a notification rather than replacing the first.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "A Peak Payback event has started.").putExtra("siteId", cabin));
        AppTest.settle(100);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // The notification is picked by its text. If no notification matches, notification stays
        // null and reading its contentIntent below throws.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("A Peak Payback event has started.".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                notification = n;
            }
        }
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // getSavedIntent unwraps the PendingIntent that the tap would fire, and backToMain
        // delivers it to the main screen.
        AppTest.backToMain(shadowOf(notification.contentIntent).getSavedIntent());
        // The null check comes first because the current site may be unset while the account
        // reloads.
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null
                && cabin.equals(Account.getInstance().getCurrentSite().getId()), 10000));
    }

    @Test
    public void drawerSwitchesSiteAndSection() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        String cabin = AppTest.addSite("Cabin", "55401");
        // Home's only thermostat runs Eco IQ from now on.
        LogicalDevice.HMI ecoIQ = new LogicalDevice.HMI();
        ecoIQ.setEcoIQState(new Attribute("ENABLED", null, null, true));
        // Index 0 is the current site's only logical device. Enabling Eco IQ on it in the cloud is
        // what removes Schedule from Home's drawer after the refresh.
        Comms.getObjInstance().putLogicalDeviceHmi(ecoIQ, Account.getInstance().getCurrentSite().getLogicalDevices().get(0).getId());
        // Refresh from the action bar reloads the rollup, which now has both sites.
        main.onOptionsItemSelected(main.getRefresh());
        // The rollup now includes the site added above, so the count reaches 2.
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getNumSites() == 2, 10000));
        // The reload's photo and logo outlive the Home that it replaces.
        Site home = Account.getInstance().getCurrentSite();
        // The Home object is captured before the wait, so the check is on that same instance even
        // after the site list is rebuilt.
        assertTrue(AppTest.waitFor(() -> home.getImage() != null && home.getBrandLogo() != null, 10000));
        // Every device of Home runs Eco IQ: no Schedule.
        assertEquals(main.getString(R.string.drawer_activity), drawerItem(main, 4).getLabel());

        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Row 1 is built straight from the adapter rather than taken from the ListView's visible
        // children, so it exists whatever is scrolled into view.
        View sites = drawer.getAdapter().getView(1, null, drawer);
        // Radio button ids are the sites' indexes.
        ((RadioButton) sites.findViewById(1)).performClick();
        AppTest.settle(100);
        assertEquals(cabin, Account.getInstance().getCurrentSite().getId());
        // After the switch, drawer position 2 takes the new site's name in upper case.
        assertEquals("CABIN", drawerItem(main, 2).getLabel());
        Site cabinSite = Account.getInstance().getCurrentSite();
        assertTrue(AppTest.waitFor(() -> cabinSite.getImage() != null, 10000));

        // Cabin has no device running Eco IQ, so Schedule is back; it has no utility, so Peak
        // Paybacks is left out and Settings follows Activity.
        assertEquals(main.getString(R.string.drawer_schedule), drawerItem(main, 4).getLabel());
        assertEquals(main.getString(R.string.drawer_activity), drawerItem(main, 5).getLabel());
        assertEquals(main.getString(R.string.drawer_settings), drawerItem(main, 6).getLabel());
        // performItemClick passes position 6 and id 6 to the item-click listener, which is the
        // same call a tap on the Settings row makes.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        AppTest.settle(100);
        assertEquals(main.getString(R.string.drawer_settings), main.getActionBar().getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void drawerRowsBuiltBeforeTheAccountLoadedShowTheUnreadBadge() {
        MainActivity main = AppTest.launchLoggedIn();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The count is read from the loaded site, and the check below guards against an empty
        // count, which would make the badge test meaningless.
        int unread = Account.getInstance().getCurrentSite().getBadgeCount();
        assertTrue(unread > 0);

        // Activity, after Home and Schedule: the row on screen, reused since the login.
        TextView badge = (TextView) drawer.getChildAt(5 - drawer.getFirstVisiblePosition()).findViewById(R.id.badge);
        // A ListView child index is the adapter position minus the first visible position. For
        // position 5 with nothing scrolled, that is child 5.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(String.valueOf(unread), badge.getText().toString());
    }

    @Test
    public void savedSessionThatTheServiceRefusesIsClearedForTheLoginScreen() {
        AppTest.cloud();
        Account.setInstance(null);
        Comms comms = Comms.getObjInstance();
        // The stored token is one the service does not accept, so the launch's account load is
        // refused.
        comms.setSessionToken("revoked-token");
        comms.saveCredentials();
        comms.setSessionToken(null);

        MainActivity main = AppTest.launch(null);

        assertEquals(LogInActivity.class.getName(), AppTest.waitForStart(main).getComponent().getClassName());
        // After the refusal the token is gone from memory, and loadCredentials returning false
        // shows no saved session is left either.
        assertNull(comms.getSessionToken());
        assertFalse(comms.loadCredentials(main));
    }

    @Test
    public void backOnTheWizardOfAnAccountWithNoLocationReturnsToTheLoginScreen() {
        Activity login = AppTest.startNext(AppTest.launchLoggedOut());
        AppTest.signIn(login, "sam@vendor.example", AppTest.PASSWORD);
        // This account has no location, so after login MainActivity starts the create-account
        // wizard, which startNext then runs.
        MainActivity main = AppTest.backToMain(AppTest.waitForStart(login));
        Activity create = AppTest.startNext(main);

        create.onBackPressed();
        // The main screen is returned to with no result intent, as happens after a plain back
        // press.
        AppTest.backToMain(null);

        assertEquals(LogInActivity.class.getName(), AppTest.waitForStart(main).getComponent().getClassName());
    }

    @Test
    public void leavingWhileTheAccountLoadsOpensNothingAfterwards() throws Exception {
        AppTest.cloud();
        Account.setInstance(null);
        Comms comms = Comms.getObjInstance();
        // Only the in-memory token is set, without saveCredentials, so this run alone decides what
        // MainActivity does.
        comms.setSessionToken(new JSONObject(comms.login("sam@vendor.example", AppTest.PASSWORD).getResponse()).getString("access_token"));
        // Only create() is run. The first entry in tasks is the network task that onCreate queued,
        // which the test takes to be the rollup load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        NetworkTask rollup = controller.get().tasks.get(0);

        // The app is left before the account has loaded.
        controller.get().finish();
        // Finishing and destroying happen before the task completes, so its result arrives at a
        // destroyed activity.
        controller.destroy();

        // Waiting for FINISHED means the task's completion has run before the check for a started
        // activity.
        assertTrue(AppTest.waitFor(() -> rollup.getStatus() == AsyncTask.Status.FINISHED, 10000));
        AppTest.settle(100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** The texts of the view's text views, each followed by '|'. */
    private static String texts(View view) {
        // The view's own text comes first, followed by its children depth-first. Non-groups fail
        // the loop condition at once. For a layout holding TextViews 88° and Sunny the result is
        // 88°|Sunny|, because the layout itself adds nothing.
        StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    private static NavigationDrawerItem drawerItem(MainActivity main, int position) {
        // Positions count every adapter row, including the sites row at position 1.
        return (NavigationDrawerItem) ((ListView) main.findViewById(R.id.drawer_list)).getAdapter().getItem(position);
    }
}
