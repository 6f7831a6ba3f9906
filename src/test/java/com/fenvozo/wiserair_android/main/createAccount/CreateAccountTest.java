/*
 * Walks CreateAccountActivity page by page as a user would, filling its fields and pressing its
 * single next button. Each step checks the page title, the dialogs, and the data that reaches the
 * cloud replacement and Account. The private helpers build on one another: signUp reaches the
 * verification page, verifiedNewUser enters the mailed code and waits for the account to reload,
 * and withSite picks an address candidate and lands on the device page. Pages are recognised by
 * their title text through titleIs, and dialogs are DialogFragments found by tag. Verification
 * codes are pulled by regular expression from the replacement's outbox of mails.
 */
package com.fenvozo.wiserair_android.main.createAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.main.settings.SettingsFragment;
import com.fenvozo.wiserair_android.main.settings.SettingsSection;
import com.fenvozo.wiserair_android.models.Account;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wisercloud.CloudServer;

/**
 * The create-account wizard, from the login screen's sign-up against the cloud
 * replacement: sign-up and verification, an existing email, the address, a device, Eco IQ.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    /**
     * The address of the user created in these tests. mailedCode asserts that the last mail went
     * to it, so any test that reads codes has to sign up with this address.
     */
    private static final String EMAIL = "new.user@vendor.example";

    @Test
    public void signUpIsVerifiedByTheMailedCode() {
        CreateAccountActivity create = signUp(EMAIL);
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.account_verification), 10000));
        // Exactly one mail is sent by the sign-up itself.
        assertEquals(1, AppTest.outbox().size());

        // Next with no code resends the mail, with a new code.
        create.next.performClick();
        // The outbox now holds two mails, and mailedCode reads the newest one.
        assertTrue(AppTest.waitFor(() -> AppTest.outbox().size() == 2, 10000));
        // A wrong code is refused.
        ((TextView) create.findViewById(R.id.verification_code)).setText("000000");
        create.next.performClick();
        // The failure dialog's positive button closes it so the correct code can be entered.
        waitForDialog(create, "Verification Failed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((TextView) create.findViewById(R.id.verification_code)).setText(mailedCode());
        create.next.performClick();

        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.about_your_home), 10000));
    }

    @Test
    public void verificationPageMovesOnOnceTheAccountIsVerified() {
        CreateAccountActivity create = signUp(EMAIL);
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.account_verification), 10000));
        // The page polls the account every 2 s; the cloud refuses it while unverified.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of clock covers one poll. The title stays unchanged because the account is
        // still unverified.
        AppTest.settle(500);
        assertTrue(titleIs(create, R.string.account_verification));

        // The account is verified directly through Comms, outside the UI, so only the page's own
        // poll can move it on.
        assertEquals("200", Comms.getObjInstance().verifyEmail(mailedCode()).getResponse());
        assertTrue(AppTest.waitFor(() -> {
            // Each try advances the main looper by another 2 seconds so that the next poll runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return titleIs(create, R.string.about_your_home);
        }, 10000));
    }

    @Test
    public void existingEmailReturnsToLoginWithIt() {
        Activity login = AppTest.startNext(AppTest.launchLoggedOut());
        // AppTest.EMAIL already has an account, so the sign-up is turned down.
        CreateAccountActivity create = signUp(login, AppTest.EMAIL);

        // The wizard finishing is the sign of being returned to login.
        assertTrue(AppTest.waitFor(create::isFinishing, 10000));
        // The login screen comes back to the front.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(login);
        assertEquals(AppTest.EMAIL, ((TextView) login.findViewById(R.id.login_email)).getText().toString());
        assertEquals(login.getString(R.string.account_exists), ((TextView) login.findViewById(R.id.errorLogIn)).getText().toString());
    }

    @Test
    public void addressWithoutCandidatesSaysSoAndAPickedCandidateCreatesTheSite() {
        CreateAccountActivity create = verifiedNewUser();

        fillAddress(create, "100 Congress Ave", "99999");
        create.next.performClick();
        // A zip of 99999 yields no candidates, so the No Address Found dialog is expected instead
        // of a list.
        assertNotNull(waitForDialog(create, "No Address Found"));

        fillAddress(create, "100 Congress Ave", "78701");
        create.next.performClick();
        AlertDialog pick = waitForDialog(create, "Pick Address");
        ListView candidates = (ListView) pick.findViewById(R.id.listView);
        // Exactly one candidate is offered for this address.
        assertEquals(1, candidates.getAdapter().getCount());
        // The row view is built from the adapter and clicked, which is what picking it in the
        // dialog does.
        candidates.getAdapter().getView(0, null, candidates).performClick();

        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.detect_devices), 10000));
        // The picked candidate becomes the account's first site.
        assertEquals("100 Congress Ave", Account.getInstance().getSites().get(0).getSiteAddress().getAddressLine1());
    }

    @Test
    public void deviceAddedByTypedCodeLeadsToTheEcoIQChoiceThenHome() {
        CreateAccountActivity create = withSite();

        Intent choice = addDevice(create, "WA100002");
        // The intent started after Add Device opens the Eco IQ choice, and the setup extra marks
        // it as part of the wizard.
        assertEquals(EcoIQChoiceActivity.class.getName(), choice.getComponent().getClassName());
        assertTrue(choice.getBooleanExtra("setup", false));

        // Back from the setup screens: Next (both fields cleared) → Setup Complete → Done → Home.
        assertEquals(create.getString(R.string.next), create.next.getText().toString());
        // This first Next leads to Setup Complete, and the second acts as Done and starts
        // MainActivity.
        create.next.performClick();
        assertTrue(titleIs(create, R.string.setup_complete));
        create.next.performClick();
        assertEquals(MainActivity.class.getName(), AppTest.waitForStart(create).getComponent().getClassName());
    }

    @Test
    public void signUpAfterAddLocationIsAFullWizard() {
        // Settings > Add Location opens the wizard in its add-site mode; then, signed out, a new user signs up.
        SettingsFragment settings = SettingsSection.open();
        // Card 2 is the settings card that holds the Add Location button.
        SettingsSection.card(settings, 2).findViewById(R.id.add_site_button).performClick();
        AppTest.startNext(settings.getActivity());

        // withSite begins from a fresh logged-out launch, so a new user signs up after the
        // add-site wizard was opened.
        CreateAccountActivity create = withSite();
        // Next with no device: Setup Complete.
        create.next.performClick();
        assertTrue(titleIs(create, R.string.setup_complete));
    }

    @Test
    public void disablingEcoIQSendsTheStateAndOpensReadyModes() throws Exception {
        CreateAccountActivity create = withSite();
        Intent intent = addDevice(create, "WA100002");
        String ldId = intent.getStringExtra("logicalDeviceId");
        // The thermostat runs Eco IQ in the cloud, so the choice has something to change.
        assertEquals(200, put("/api/LogicalDevice/" + ldId + "/HMI", "{\"EcoIQState\":{\"Value\":\"ENABLED\"}}"));

        // The choice screen is built from the captured intent so it gets the same logicalDeviceId
        // extra.
        EcoIQChoiceActivity choice = Robolectric.buildActivity(EcoIQChoiceActivity.class, intent).setup().get();
        choice.findViewById(R.id.choice_disable_eco_iq).performClick();

        assertEquals(ReadyModesActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        // The cloud is polled until the state that the choice sent has been stored.
        assertTrue(AppTest.waitFor(() -> "DISABLED".equals(cloudEcoIQState(ldId)), 10000));
    }

    @Test
    public void accountWithNoLocationCreatesOneThenShowsItsHome() {
        Activity login = AppTest.startNext(AppTest.launchLoggedOut());
        AppTest.signIn(login, "sam@vendor.example", AppTest.PASSWORD);
        MainActivity main = AppTest.backToMain(AppTest.waitForStart(login));

        CreateAccountActivity create = AppTest.startNext(main);
        assertTrue(titleIs(create, R.string.about_your_home));
        // An account with no sites opens the wizard straight on the address page, with the
        // no-sites message shown.
        assertEquals(create.getString(R.string.no_sites), ((TextView) create.findViewById(R.id.location_message)).getText().toString());
        fillAddress(create, "100 Congress Ave", "78701");
        create.next.performClick();
        ListView candidates = (ListView) waitForDialog(create, "Pick Address").findViewById(R.id.listView);
        candidates.getAdapter().getView(0, null, candidates).performClick();
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.detect_devices), 10000));
        // Two Nexts: the first skips adding a device and the second is Done on Setup Complete,
        // which starts MainActivity.
        create.next.performClick();
        create.next.performClick();
        AppTest.backToMain(AppTest.waitForStart(create));

        assertTrue(AppTest.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment, 10000));
        assertEquals("Home", Account.getInstance().getCurrentSite().getSiteName());
    }

    // ---- The wizard's steps, as a user takes them ----

    /** Login screen → Create account → basic info with this email → terms accepted. */
    private static CreateAccountActivity signUp(String email) {
        // A fresh logged-out launch, whose first started activity is the login screen.
        return signUp(AppTest.startNext(AppTest.launchLoggedOut()), email);
    }

    private static CreateAccountActivity signUp(Activity login, String email) {
        login.findViewById(R.id.create_account_button).performClick();
        CreateAccountActivity create = AppTest.startNext(login);
        // A short settle lets the wizard's first page lay out before its fields are filled.
        AppTest.settle(50);

        ((TextView) create.findViewById(R.id.first_name)).setText("Nora");
        ((TextView) create.findViewById(R.id.last_name)).setText("Quinn");
        ((TextView) create.findViewById(R.id.create_email)).setText(email);
        ((TextView) create.findViewById(R.id.conf_email)).setText(email);
        ((TextView) create.findViewById(R.id.create_pass)).setText("Secr3tPass");
        ((TextView) create.findViewById(R.id.conf_pass)).setText("Secr3tPass");
        create.next.performClick();
        // Accepting the terms with the positive button is what submits the sign-up.
        waitForDialog(create, "Terms and Conditions").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return create;
    }

    /** A new user signed up and verified by the mailed code: the About Your Home page. */
    private static CreateAccountActivity verifiedNewUser() {
        CreateAccountActivity create = signUp(EMAIL);
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.account_verification), 10000));
        // The Account instance from before verification is kept so that a later identity check can
        // tell when it has been replaced.
        Account signedUp = Account.getInstance();
        ((TextView) create.findViewById(R.id.verification_code)).setText(mailedCode());
        create.next.performClick();
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.about_your_home), 10000));
        // The page's poll, due within 2 s, then reloads the verified account, as before a user
        // has typed an address.
        assertTrue(AppTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The reload installs a new Account object, so a different reference means the poll
            // has run.
            return Account.getInstance() != signedUp;
        }, 10000));
        AppTest.settle(50);
        return create;
    }

    /** A verified new user whose home is created: the device page. */
    private static CreateAccountActivity withSite() {
        CreateAccountActivity create = verifiedNewUser();
        fillAddress(create, "100 Congress Ave", "78701");
        create.next.performClick();
        ListView candidates = (ListView) waitForDialog(create, "Pick Address").findViewById(R.id.listView);
        candidates.getAdapter().getView(0, null, candidates).performClick();
        // Picking the candidate creates the site and moves the wizard on to the device page.
        assertTrue(AppTest.waitFor(() -> titleIs(create, R.string.detect_devices), 10000));
        AppTest.settle(50);
        return create;
    }

    /** Types a device name and Wiser code, taps Add Device and returns the setup screen it opens. */
    private static Intent addDevice(CreateAccountActivity create, String wiserCode) {
        ((TextView) create.findViewById(R.id.device_name)).setText("Den");
        ((TextView) create.findViewById(R.id.wiser_code)).setText(wiserCode);
        // The button reads Add Device only once a name and a code are filled in, so this check
        // confirms the page is ready to add one.
        assertEquals(create.getString(R.string.add_dev), create.next.getText().toString());
        create.next.performClick();
        // The intent of the setup screen that the added device opened.
        return AppTest.waitForStart(create);
    }

    private static void fillAddress(CreateAccountActivity create, String line1, String zip) {
        ((TextView) create.findViewById(R.id.location)).setText("Home");
        ((TextView) create.findViewById(R.id.address_1)).setText(line1);
        ((TextView) create.findViewById(R.id.city)).setText("Austin");
        ((TextView) create.findViewById(R.id.zip)).setText(zip);
        // State and country are spinners, so they are chosen by the position of their text in the
        // resource arrays.
        select(create, R.id.state, R.array.states, R.string.Texas);
        select(create, R.id.country, R.array.countries, R.string.United_States);
    }

    private static void select(Activity activity, int spinner, int array, int item) {
        // The position is looked up by comparing strings, so it follows the array's order rather
        // than a fixed index.
        int position = Arrays.asList(activity.getResources().getStringArray(array)).indexOf(activity.getString(item));
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        AppTest.settle(20);
    }

    private static boolean titleIs(CreateAccountActivity create, int title) {
        // Pages share one title view, so its text is how the current page is identified.
        return create.title.getText().toString().equals(create.getString(title));
    }

    private static AlertDialog waitForDialog(FragmentActivity activity, String tag) {
        // The tag is passed as the assertion message so that a timeout names the dialog that never
        // appeared.
        assertTrue(tag, AppTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000));
        AppTest.settle(20);
        // The DialogFragment's dialog is cast to AlertDialog so the caller can reach its buttons
        // and views.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The code of the last verification mail. */
    private static String mailedCode() {
        CloudServer.Mail mail = AppTest.outbox().get(AppTest.outbox().size() - 1);
        assertEquals(EMAIL, mail.to);
        // \w+ stops at the first non-word character, so a body ending in "code is 123456." yields
        // 123456 without the period.
        Matcher code = Pattern.compile("code is (\\w+)").matcher(mail.body);
        // The body is the failure message, so a mail with no code shows its text.
        assertTrue(mail.body, code.find());
        return code.group(1);
    }

    private static String cloudEcoIQState(String ldId) {
        try {
            return new JSONObject(Comms.getObjInstance().loadDeviceHmi(ldId).getResponse())
                    .getJSONObject("EcoIQState").getString("Value");
        } catch (Exception e) {
            // Any failure returns null, which lets waitFor keep polling until the cloud has the
            // value.
            return null;
        }
    }

    /** A PUT to the cloud replacement in the signed-in user's session; the HTTP status. */
    private static int put(String path, String json) throws Exception {
        // A raw request with the signed-in user's bearer token, which writes to the cloud directly
        // without going through the app.
        HttpURLConnection c = (HttpURLConnection) new URL(Comms.getObjInstance().getDataURL() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + Comms.getObjInstance().getSessionToken());
        c.getOutputStream().write(json.getBytes("UTF-8"));
        // getResponseCode sends the request and returns the HTTP status, which is 200 for the call
        // above.
        return c.getResponseCode();
    }
}
