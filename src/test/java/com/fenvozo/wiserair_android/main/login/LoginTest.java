/*
 * Drives the app's sign-in flows end to end under Robolectric: email login with its errors and the
 * first-run tutorial, the forgot and reset password round trip, invitations, and Facebook sign-in.
 * Each test starts from an AppTest launcher, follows each new screen with startNext or
 * waitForStart, and checks both the views and the shared Account and Comms singletons. Links are
 * read from the last mail in the cloud replacement's outbox by mailedLink, so a test must first
 * cause the mail it reads. Results that arrive from the service are polled with waitFor under a
 * 10000 limit.
 */
package com.fenvozo.wiserair_android.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wisercloud.CloudServer;

/**
 * Login: email and Facebook sign-in, forgot and reset password, invitations.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emailLoginShowsItsErrorsThenOpensHome() {
        LogInActivity login = AppTest.startNext(AppTest.launchLoggedOut());
        TextView error = (TextView) login.findViewById(R.id.errorLogIn);

        // Both of the next two attempts are rejected with invalid_login, which the test checks
        // right away without waiting: the first is given a name with no @ sign, the second an
        // empty password.
        AppTest.signIn(login, "demo.vendor.example", AppTest.PASSWORD);
        assertEquals(login.getString(R.string.invalid_login), error.getText().toString());
        AppTest.signIn(login, AppTest.EMAIL, "");
        assertEquals(login.getString(R.string.invalid_login), error.getText().toString());
        // A well-formed but wrong password needs the service's answer, so the message is polled
        // for rather than read at once.
        AppTest.signIn(login, AppTest.EMAIL, "Wrong1pass");
        assertTrue(AppTest.waitFor(() -> login.getString(R.string.password_incorrect).equals(error.getText().toString()), 10000));

        // The keyboard's Done signs in too.
        EditText password = (EditText) login.findViewById(R.id.login_password);
        password.setText(AppTest.PASSWORD);
        password.requestFocus();
        // The shadow activity is told the field is focused as well, so the activity's current
        // focus and the view's focus agree before the Done action fires.
        shadowOf(login).setCurrentFocus(password);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MainActivity main = AppTest.backToMain(AppTest.waitForStart(login));
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000));
        // site-2001 is the site the cloud replacement holds for AppTest.EMAIL, and a non-null
        // session token shows the login reached Comms.
        assertEquals("site-2001", Account.getInstance().getCurrentSite().getId());
        assertNotNull(Comms.getObjInstance().getSessionToken());
        // The first login of the account shows the tutorial; its last page turns Skip into Done.
        AppTest.settle(100);
        // Recreated, as on a rotation, the pages still show their own titles.
        main = AppTest.recreate();
        DialogFragment tutorial = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Tutorial");
        ViewPager pages = (ViewPager) tutorial.getView().findViewById(R.id.tutorial_pager);
        StringBuilder titles = new StringBuilder();
        // Only the pages the pager has created as children are read; the joined titles become the
        // assertion's message, so a failure prints what was shown.
        for (int i = 0; i < pages.getChildCount(); i++) {
            titles.append(((TextView) pages.getChildAt(i).findViewById(R.id.tutorial_title)).getText()).append('\n');
        }
        assertTrue(titles.toString(), titles.toString().contains(main.getString(R.string.tutorial_title_2)));
        // Moving to the last page (count minus one) is what relabels the skip button to Done.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        TextView skip = (TextView) tutorial.getView().findViewById(R.id.skip_tutorial_button);
        assertEquals(main.getString(R.string.done), skip.getText().toString());
        skip.performClick();
        AppTest.settle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Tutorial"));
    }

    @Test
    public void forgotThenResetWithTheMailedLinkThenLoginWithTheNewPassword() {
        LogInActivity login = AppTest.startNext(AppTest.launchLoggedOut());
        login.findViewById(R.id.email_login_button).performClick();
        login.findViewById(R.id.forgot_password_button).performClick();
        ForgotPasswordActivity forgot = AppTest.startNext(login);
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText(AppTest.EMAIL);
        forgot.findViewById(R.id.forgot_send).performClick();
        LogInActivity sent = AppTest.startNext(forgot);
        // Sending the reset request returns to a LogInActivity, which shows the
        // reset_password_link text in an alert.
        assertEquals(sent.getString(R.string.reset_password_link), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The mailed link opens the app, which opens the reset screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("static/forgotPassword")));
        // The package manager resolves the mailed link to MainActivity, so the link reaches the
        // reset screen through the main activity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        ResetPasswordActivity reset = AppTest.startNext(AppTest.launch(link));
        TextView message = (TextView) reset.findViewById(R.id.reset_password_message);
        // Three attempts in turn: differing entries give password_mismatch; matching lower-case
        // letters with no digit give password_help; only the third pair, with a capital and a
        // digit, is sent to the service.
        setPasswords(reset, "N3wSecret", "N3wSecreT");
        assertEquals(reset.getString(R.string.password_mismatch), message.getText().toString());
        setPasswords(reset, "newsecret", "newsecret");
        assertEquals(reset.getString(R.string.password_help), message.getText().toString());
        setPasswords(reset, "N3wSecret", "N3wSecret");
        assertTrue(AppTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && reset.getString(R.string.password_reset_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LogInActivity again = AppTest.startNext(reset);
        AppTest.signIn(again, AppTest.EMAIL, "N3wSecret");
        assertEquals(MainActivity.class.getName(), AppTest.waitForStart(again).getComponent().getClassName());
    }

    @Test
    public void invitationIsAcceptedAfterLogin() throws Exception {
        AppTest.cloud();
        Comms comms = Comms.getObjInstance();
        // The invitation is created through the API as the main account, using the access_token
        // field of the login response as the session.
        comms.setSessionToken(new JSONObject(comms.login(AppTest.EMAIL, AppTest.PASSWORD).getResponse()).getString("access_token"));
        Site.Invite invite = new Site.Invite();
        invite.setEmail("sam@vendor.example");
        invite.setSiteId("site-2001");
        comms.addInvite(invite, "Sam", "Patel");
        // Comms and Account are reset so the app then starts signed out, with no cached account,
        // before the invited person follows the link.
        comms.clearComms();
        Account.setInstance(null);

        LogInActivity login = AppTest.startNext(AppTest.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("static/invitation")))));
        AppTest.signIn(login, "sam@vendor.example", "Passw0rd");
        AppTest.backToMain(AppTest.waitForStart(login));
        // Sam's sign-in accepts the pending invitation, shown by a toast, and site-2001 then joins
        // Sam's sites.
        assertEquals(login.getString(R.string.invite_accepted), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getSiteById("site-2001") != null, 10000));
    }

    @Test
    public void invitationOpenedWhileSignedInShowsItsSiteOnceAccepted() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        Comms comms = Comms.getObjInstance();
        // The signed-in session is saved so it can be put back after acting as Sam.
        String session = comms.getSessionToken();
        // Sam invites the signed-in account to Sam's own new location.
        comms.setSessionToken(new JSONObject(comms.login("sam@vendor.example", "Passw0rd").getResponse()).getString("access_token"));
        String lakeId = AppTest.addSite("Lake", "55401");
        Site.Invite invite = new Site.Invite();
        invite.setEmail(AppTest.EMAIL);
        invite.setSiteId(lakeId);
        comms.addInvite(invite, "Dana", "Rivera");
        // Restoring the saved token leaves the app signed in as AppTest.EMAIL again before the
        // link is opened.
        comms.setSessionToken(session);

        AppTest.backToMain(new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("static/invitation")), main, MainActivity.class));
        // Even while signed in, opening the invitation link leads from main to a login screen, and
        // signing in there accepts the invite.
        LogInActivity login = AppTest.startNext(main);
        AppTest.signIn(login, AppTest.EMAIL, AppTest.PASSWORD);
        AppTest.backToMain(AppTest.waitForStart(login));

        assertTrue(AppTest.waitFor(() -> Account.getInstance().getSiteById(lakeId) != null, 10000));
    }

    @Test
    public void facebookCallbackWithSeededTokenSignsIn() throws Exception {
        LogInActivity login = AppTest.startNext(AppTest.launchLoggedOut());
        signInWithFacebook(login);

        // Finishing the login screen marks a successful Facebook sign-in; the account then loaded
        // must be AppTest.EMAIL's, the one the test's comment calls seeded for this token.
        assertTrue(AppTest.waitFor(login::isFinishing, 10000));
        AppTest.backToMain(null);
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000));
        assertEquals(AppTest.EMAIL, Account.getInstance().getCurrentEmail());
    }

    @Test
    public void facebookSignInAfterLeavingAMailedResetLinkLoadsTheAccount() throws Exception {
        AppTest.cloud();
        Comms.getObjInstance().clearComms();
        Account.setInstance(null);
        // The reset mail is requested straight through Comms so mailedLink has a forgotPassword
        // link to read.
        Comms.getObjInstance().forgotPassword(AppTest.EMAIL);
        ResetPasswordActivity reset = AppTest.startNext(AppTest.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink("static/forgotPassword")))));
        // Backing out of the reset screen, then reaching login from main, checks that the
        // abandoned reset leaves Facebook sign-in able to load the account.
        reset.onBackPressed();
        LogInActivity login = AppTest.startNext(AppTest.backToMain(null));
        signInWithFacebook(login);

        assertTrue(AppTest.waitFor(login::isFinishing, 10000));
        AppTest.backToMain(null);
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000));
    }

    private static void setPasswords(ResetPasswordActivity reset, String password, String confirmation) {
        ((EditText) reset.findViewById(R.id.password)).setText(password);
        ((EditText) reset.findViewById(R.id.password_conf)).setText(confirmation);
        reset.findViewById(R.id.change).performClick();
    }

    /** The link of this path in the last mail of the cloud replacement's outbox. */
    private static String mailedLink(String path) {
        List<CloudServer.Mail> outbox = AppTest.outbox();
        // The path is used as a regex fragment, unescaped, and matches the first URL token in the
        // body that contains it; a mail without one fails the test at the assertion.
        Matcher m = Pattern.compile("http\\S*/" + path + "\\S*").matcher(outbox.get(outbox.size() - 1).body);
        assertTrue(m.find());
        return m.group();
    }

    /**
     * Hands the login screen what Facebook's sign-in activity returns for the seeded token, through
     * the login button's registered callback.
     */
    private static void signInWithFacebook(LogInActivity login) throws Exception {
        // The token's application id is taken from the app's own facebook_app_id resource; its
        // other arguments are the token text, a user id, the granted permissions, and nulls or
        // fixed values for the rest.
        AccessToken token = new AccessToken("fb-token-dana", login.getString(R.string.facebook_app_id), "fb-user-1",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The request code comes from the Facebook SDK's Login offset, so the callback manager
        // registered by the login button receives this result.
        login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, facebookResult(token));
    }

    /** The intent that Facebook's login activity returns for a granted token. */
    private static Intent facebookResult(AccessToken token) throws Exception {
        // LoginClient.Request and LoginClient.Result are not public, so the request is built
        // through its private constructor and the result through createTokenResult by reflection.
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> newRequest = request.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class,
                String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object loginRequest = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(token.getPermissions()),
                DefaultAudience.FRIENDS, "rerequest", token.getApplicationId(), "auth-1");
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request, AccessToken.class);
        result.setAccessible(true);
        // The result is stored under the extra key the SDK reads from a login activity's reply,
        // cast to Parcelable for putExtra.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, loginRequest, token));
    }
}
