package com.fenvozo.wiserair_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.navigationDrawer.NavigationDrawerItem;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wisercloud.CloudServer;

/**
 * Shared test support: the cloud replacement, started once per test JVM and pointed at by the
 * wiser.url setting, and waiting for work that runs on background threads (AsyncTask, Volley)
 * and posts back to the main looper.
 */
public final class AppTest {

    private static CloudServer server;

    /** The seeded account that launchLoggedIn signs in. */
    public static final String EMAIL = "demo@vendor.example";
    public static final String PASSWORD = "Passw0rd";

    /** The running launcher activity, MainActivity, of the last launch. */
    private static ActivityController<MainActivity> main;

    private AppTest() {
    }

    /** The running cloud replacement, reset to its seed. */
    public static synchronized CloudServer cloud() {
        if (server == null) {
            server = CloudServer.start(0);
            System.setProperty("wiser.url", server.url());
        }
        server.reset();
        return server;
    }

    /** The mails the cloud replacement sent since its last reset, oldest first. */
    public static List<CloudServer.Mail> outbox() {
        return server.outbox();
    }

    /** Runs the main looper until the condition holds; false if it does not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Starts the app from its launcher activity (MainActivity) with no saved session, against the
     * cloud replacement reset to its seed. MainActivity has started the login screen:
     * startNext(main) opens it.
     */
    public static MainActivity launchLoggedOut() {
        cloud();
        Comms.getObjInstance().clearComms();
        Account.setInstance(null);
        return launch(null);
    }

    /**
     * Starts the app's launcher activity with this intent (a link, a notification's), or with the
     * launcher's intent when null, keeping the cloud replacement and any saved session as they
     * are.
     */
    public static MainActivity launch(Intent intent) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (!MainActivity.class.getName().equals(launcher.getComponent().getClassName())) {
            throw new AssertionError("The launcher activity is " + launcher.getComponent());
        }
        main = Robolectric.buildActivity(MainActivity.class,
                intent == null ? launcher : new Intent(intent).setComponent(launcher.getComponent())).setup();
        return main.get();
    }

    /**
     * Signs the seeded account in through the login screen and returns the running MainActivity
     * once it has loaded the account and shows Home (the first-login tutorial dismissed).
     */
    public static MainActivity launchLoggedIn() {
        Activity login = startNext(launchLoggedOut());
        signIn(login, EMAIL, PASSWORD);
        MainActivity activity = backToMain(waitForStart(login));
        waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000);
        settle(200);
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Constants.TUTORIAL);
        if (tutorial != null) {
            tutorial.dismiss();
            settle(50);
        }
        return activity;
    }

    /**
     * Starts the activity that this one starts next, waiting for it (when it is MainActivity's,
     * MainActivity is paused and stopped first, as the new screen covers it), and returns it,
     * resumed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) {
        Intent intent = waitForStart(from);
        if (main != null && from == main.get()) {
            main.pause().stop();
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent waitForStart(Activity from) {
        if (!waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000)) {
            throw new AssertionError(from + " started no activity");
        }
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Brings MainActivity back to the front, as its single-task launch does when a screen above it
     * (or a notification) starts it: the intent goes to onNewIntent; or when the screen above it
     * finishes (intent null).
     */
    public static MainActivity backToMain(Intent intent) {
        if (main.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            main.pause().stop();
        }
        if (intent != null) {
            if (!MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                throw new AssertionError("Started " + intent.getComponent() + ", not MainActivity");
            }
            main.newIntent(intent);
        }
        main.restart().resume();
        return main.get();
    }

    /** Signs in on the login screen with email and password, as a user types them. */
    public static void signIn(Activity login, String email, String password) {
        login.findViewById(R.id.email_login_button).performClick();
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
    }

    /** Taps the drawer's section of that name. */
    public static void openSection(MainActivity main, int name) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof NavigationDrawerItem && main.getString(name).equals(((NavigationDrawerItem) item).getLabel())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                settle(100);
                return;
            }
        }
        throw new AssertionError("No " + main.getString(name) + " in the drawer");
    }

    /** Adds a site to the signed-in account through the service, as the create-location flow does. */
    public static String addSite(String name, String postalCode) throws Exception {
        Site site = new Site();
        site.setSiteName(name);
        site.getSiteAddress().setAddressLine1("1 Main St");
        site.getSiteAddress().setPostalCode(postalCode);
        return new JSONObject(Comms.getObjInstance().aboutHome(site).getResponse()).getString("id");
    }

    /**
     * Adds a second site through the service, refreshes from the action bar so the app loads it,
     * and picks it in the drawer, as a user does; returns its id once it is the current site.
     */
    public static String openNewSite(MainActivity main, String name) throws Exception {
        String id = addSite(name, "55401");
        main.onOptionsItemSelected(main.getRefresh());
        if (!waitFor(() -> Account.getInstance().getNumSites() == 2, 10000)) {
            throw new AssertionError(name + " not loaded");
        }
        settle(100);
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        ((RadioButton) drawer.getAdapter().getView(1, null, drawer).findViewById(1)).performClick();
        if (!waitFor(() -> id.equals(Account.getInstance().getCurrentSite().getId()), 5000)) {
            throw new AssertionError(name + " not opened");
        }
        return id;
    }

    /** Recreates the running MainActivity, as a screen rotation does, and returns the new one. */
    public static MainActivity recreate() {
        main.recreate();
        settle(100);
        return main.get();
    }

    /** Lets background work and the main looper run for a while. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }
}
