/*
 * Runs a five-page account setup wizard in a pager that moves only through goToPage. The pages are
 * basic info, email verification, home address, device pairing and a completion page. The Next
 * button reads the title text to tell which page is showing, checks that page's fields, and starts
 * a background network task. That task's onPostExecute changes the page, title, progress dots and
 * button label. Registration chains into login and then into site loading, while the verification,
 * site and device steps each start from their own Next press. Static flags set from the launch
 * extras pick shorter modes and change what Next and Back do, and results go into the Account and
 * Comms singletons.
 */
package com.fenvozo.wiserair_android.main.createAccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.fragments.AboutYourHomeFragment;
import com.fenvozo.wiserair_android.main.createAccount.fragments.AddressValidationDialogFragment;
import com.fenvozo.wiserair_android.main.createAccount.fragments.BasicInfoFragment;
import com.fenvozo.wiserair_android.main.createAccount.fragments.SetupCompleteFragment;
import com.fenvozo.wiserair_android.main.createAccount.fragments.SyncDevicesFragment;
import com.fenvozo.wiserair_android.main.createAccount.fragments.VerificationFragment;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.AccountExists;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.NoAddressDialogFragment;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;
import com.fenvozo.wiserair_android.widgets.TermsDialogFragment;
import com.fenvozo.wiserair_android.widgets.VerificationDialogFragment;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives both dialog callbacks: accepting the terms dialog starts registration, and the
 * verification dialog's negative button resends the email.
 */
public class CreateAccountActivity extends FragmentActivity implements TermsDialogFragment.TermsDialogListener, VerificationDialogFragment.VerificationDialogListener {
    /**
     * Log tag for the failure messages of the logical-device load and the logout request.
     */
    private static final String TAG = "CreateAccountActivity";
    /**
     * These flags are static, so they outlive this instance and are shared by every instance in
     * the process. onCreate clears them and sets those its extras ask for; verify is also cleared
     * in networkTask_loadSites. Next, Back and the task callbacks all branch on them.
     */
    public static boolean verify = false;
    /**
     * Set by the no_sites extra; together with verify it makes Back sign the user out and close
     * instead of stepping back.
     */
    public static boolean siteless = false;
    /**
     * Set by the add_site extra; an empty device form then makes Next finish the activity instead
     * of showing setup complete, and Back skips the quit prompt.
     */
    public static boolean addSite = false;
    /**
     * Set by the add_device extra, which also supplies siteId; like addSite, it makes the device
     * step end by finishing the activity.
     */
    public static boolean addDevice = false;
    /**
     * Set when the extras carry the invite flag plus both invite strings; registration itself
     * sends inviteId, not this flag.
     */
    public static boolean acceptInvite = false;

    /**
     * Reports a fixed count of five pages; goToPage checks each requested index against that
     * count.
     */
    private CreateAccountAdapter adapter;
    /**
     * Every field read or written in this class is found by tag on this pager, so a lookup only
     * finds views of pages currently attached to it.
     */
    private NonSwipePager viewPager;
    /**
     * Replaced by networkTask_loadSites through setSites; its size decides whether the wizard
     * skips ahead to setup complete.
     */
    private ArrayList<Site> sites = new ArrayList<Site>( );
    /**
     * Display names of the chosen state and country; this class only reads them, comparing them
     * with the hint strings on Next and turning them into codes in networkTask_aboutHome.
     */
    public String stateName = null;
    public String countryName = null;
    /**
     * Filled from the extras in invite mode only; registration passes it to the server, and a
     * non-empty value adds an invite analytics event.
     */
    public String inviteId = null;
    public String inviteEmail = null;
    /**
     * Used by Next to hide the soft keyboard before any validation runs.
     */
    public InputMethodManager imm = null;

    public TextView title;
    public TextView next;
    /**
     * Copied from the basic info page once every check passes, then read later by
     * networkTask_createAccount and networkTask_login; phone stays null when no number was typed.
     * siteId comes from the add_device extra or from networkTask_addLocation and is what
     * networkTask_detectDevice sends.
     */
    public String first_name, last_name, eMail, passWord, phone, siteId;
    /**
     * page1 to page5 are the progress dots: each step marks its own dot with selected_circle and
     * clears the one before. refresh is the spinner shown in place of Next while a request runs.
     */
    public ImageView page1, page2, page3, page4, page5, refresh;
    /**
     * Loaded once in onCreate from bundled font assets and applied to the title and Next.
     */
    public Typeface boldFont, regFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boldFont = Typeface.createFromAsset(getAssets(),"fonts/Lato-Black.ttf");
        regFont = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");

        // A resource boolean, which can differ per device configuration, decides whether the
        // screen is locked to portrait.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.create_account);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        viewPager = (NonSwipePager) findViewById(R.id.create_pager);
		this.viewPager.setOffscreenPageLimit(0);
        title = (TextView) findViewById(R.id.create_account_title);
        // The title doubles as the wizard state: Next compares it with page string resources to
        // pick a branch. Every page change must therefore also set the matching title, or Next
        // will act for the wrong page.
        title.setText(getText(R.string.basic_info));
        title.setTypeface(boldFont);

        LinearLayout layout = (LinearLayout) findViewById(R.id.create_top_bar);
        page1 = (ImageView) findViewById(R.id.create_page_one);
        // Starts with the first dot selected, matching the basic info page the pager opens on.
        page1.setImageResource(R.drawable.selected_circle);
        page2 = (ImageView) findViewById(R.id.create_page_two);
        page2.setImageResource(R.drawable.unselected_circle);
        page3 = (ImageView) findViewById(R.id.create_page_three);
        page3.setImageResource(R.drawable.unselected_circle);
        page4 = (ImageView) findViewById(R.id.create_page_four);
        page4.setImageResource(R.drawable.unselected_circle);
        page5 = (ImageView) findViewById(R.id.create_page_five);
        page5.setImageResource(R.drawable.unselected_circle);

        adapter = new CreateAccountAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        refresh = (ImageView) findViewById(R.id.activity_spinner);

        next = (TextView) findViewById(R.id.create_next);
        next.setTypeface(regFont);

        // For a Spanish locale the Next text is shrunk to 75% of its pixel size, for example 32px
        // becomes 24px; the language code is compared ignoring case.
        if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ES")){
            next.setTextSize(TypedValue.COMPLEX_UNIT_PX, next.getTextSize() * 0.75F);
        }

        // One listener serves every page, branching on the title text; a title matching none of
        // the five strings makes a tap do nothing beyond hiding the keyboard.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // All six required fields must be non-empty before any format check runs; phone is
                // optional. Messages go to the view tagged welcome_tv in red.
                if(title.getText().equals(getText(R.string.basic_info))){
                    TextView welcome = (TextView) viewPager.findViewWithTag("welcome_tv");
                    if(((TextView) viewPager.findViewWithTag("first_name_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("last_name_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("email_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("conf_email_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("pw_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("conf_pw_tv")).getText().length() != 0
                    ) {
                        // Checks run in a fixed order and stop at the first failure: email form,
                        // email match ignoring case, password form, exact password match, then
                        // phone form.
                        if (!correctEmailForm( ((TextView) viewPager.findViewWithTag("email_tv")).getText().toString() )) {
                            welcome.setText(R.string.incorrect_form);
                            welcome.setTextColor( getResources().getColor(R.color.red) );
                        } else if (!( ((TextView) viewPager.findViewWithTag("email_tv")).getText().toString() ).equalsIgnoreCase( ((TextView) viewPager.findViewWithTag("conf_email_tv")).getText().toString() )) {
                            welcome.setText(R.string.email_unmatch);
                            welcome.setTextColor( getResources().getColor(R.color.red) );
                        } else if (!correctPasswordForm( ((TextView) viewPager.findViewWithTag("pw_tv")).getText().toString() )) {
                            welcome.setText(R.string.pw_form);
                            welcome.setTextColor( getResources().getColor(R.color.red) );
                        } else if (!( ((TextView) viewPager.findViewWithTag("pw_tv")).getText().toString() ).equals( ((TextView) viewPager.findViewWithTag("conf_pw_tv")).getText().toString() )) {
                            welcome.setText( R.string.pw_unmatch );
                            welcome.setTextColor( getResources().getColor(R.color.red) );
                        } else if(((TextView) viewPager.findViewWithTag("phone_tv")).getText().length() > 0
                                && !correctPhoneForm(( ((TextView) viewPager.findViewWithTag("phone_tv")).getText().toString().replaceAll("\\W", "") ))
                                && !correctPhoneForm( "1" + (( ((TextView) viewPager.findViewWithTag("phone_tv")).getText().toString().replaceAll("\\W", "") ))) ) {
                            welcome.setText( R.string.wrong_phone_form );
                            welcome.setTextColor( getResources().getColor(R.color.red) );
                        } else{
                            // Every check has passed here; the values are copied into fields
                            // because registration runs later, after the terms dialog, and reads
                            // them from there.
                            first_name = ((TextView) viewPager.findViewWithTag("first_name_tv")).getText().toString();
                            last_name = ((TextView) viewPager.findViewWithTag("last_name_tv")).getText().toString();
                            eMail = ((TextView) viewPager.findViewWithTag("email_tv")).getText().toString();
                            passWord = ((TextView) viewPager.findViewWithTag("pw_tv")).getText().toString();
                            // Reset so a number from an earlier attempt is not reused when the
                            // phone field is now empty.
                            phone = null;

                            // A non-empty phone has its non-word characters removed and is kept as
                            // is when it passes correctPhoneForm, otherwise with a leading 1. The
                            // branch above has already rejected numbers that fail both ways. For
                            // example (555) 123-4567 strips to ten digits, which fail, so phone
                            // becomes 15551234567.
                            if(((TextView) viewPager.findViewWithTag("phone_tv")).getText().length() > 0){
                                if(correctPhoneForm(( ((TextView) viewPager.findViewWithTag("phone_tv")).getText().toString().replaceAll("\\W", "") ))){
                                    phone = ( ((TextView) viewPager.findViewWithTag("phone_tv")).getText().toString().replaceAll("\\W", "") );
                                }
                                else{
                                    phone =  "1" + (( ((TextView) viewPager.findViewWithTag("phone_tv")).getText().toString().replaceAll("\\W", "") ));
                                }
                            }

                            // Registration does not start here but in onDialogPositiveClick once
                            // the terms are accepted; declining leaves the user on this page with
                            // the values already stored.
                            TermsDialogFragment dialog = new TermsDialogFragment();
                            dialog.show(getSupportFragmentManager(), "Terms and Conditions");
                        }
                    } else {
                        // Shown when any of the six required fields is empty, before any format
                        // check.
                        welcome.setText(R.string.incomplete_form);
                        welcome.setTextColor( getResources().getColor(R.color.red) );
                    }
                } else if(title.getText().equals(getText(R.string.account_verification))){
                    // A typed code is sent for verification, while an empty field makes Next
                    // resend the email, which matches the resend_email label this page gives the
                    // button.
                    String code = ((TextView) viewPager.findViewWithTag("verification_tv")).getText().toString();
                    if(code.length() > 0) networkTask_verifyEmail(code);
                    else networkTask_resendVerEmail();
                } else if(title.getText().equals(getText(R.string.about_your_home))){
                    // Needs name, address line one, city and zip, plus a state and country other
                    // than the hint text; address line two and square footage may stay empty.
                    if(((TextView) viewPager.findViewWithTag("location_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("add_1_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("city_tv")).getText().length() != 0 &&
                            !stateName.equals(getString((R.string.state_hint))) &&
                            !countryName.equals( getString(R.string.country_hint) ) &&
                            ((TextView) viewPager.findViewWithTag("zip_tv")).getText().length() != 0){
                        // A zip that fails correctZipForm stops here with a red message, and no
                        // request is sent.
                        if (!correctZipForm( ((TextView) viewPager.findViewWithTag("zip_tv")).getText().toString() ) ) {
                            ((TextView) viewPager.findViewWithTag("location_message_tv")).setText( R.string.incorrect_zip );
                            ((TextView) viewPager.findViewWithTag("location_message_tv")).setTextColor( getResources().getColor(R.color.red) );
                        } else{
                            // Next stays disabled until networkTask_aboutHome's onPostExecute
                            // enables it, so a second tap cannot start a second lookup.
                            v.setEnabled(false);
                            networkTask_aboutHome( ((TextView) viewPager.findViewWithTag("location_tv")).getText().toString(),
                                    ((TextView) viewPager.findViewWithTag("add_1_tv")).getText().toString(),
                                    ((TextView) viewPager.findViewWithTag("add_2_tv")).getText().toString(),
                                    ((TextView) viewPager.findViewWithTag("city_tv")).getText().toString(),
                                    ((TextView) viewPager.findViewWithTag("zip_tv")).getText().toString(),
                                    ((TextView) viewPager.findViewWithTag("sq_ftg_tv")).getText().toString() );
                        }
                    } else{
                        ((TextView) viewPager.findViewWithTag("location_message_tv")).setText(R.string.incomplete_form);
                        ((TextView) viewPager.findViewWithTag("location_message_tv")).setTextColor( getResources().getColor(R.color.red) );
                    }
                } else if(title.getText().equals(getText(R.string.detect_devices))){
                    // With both code and name filled, Next pairs a device; with either one empty,
                    // it ends this step instead.
                    if(((TextView) viewPager.findViewWithTag("dev_name_tv")).getText().length() != 0 &&
                            ((TextView) viewPager.findViewWithTag("wiser_code_tv")).getText().length() != 0){
                        // Left non-clickable until the detect task's onPostExecute restores it in
                        // every outcome.
                        next.setClickable(false);
                        networkTask_detectDevice( ((TextView) viewPager.findViewWithTag("wiser_code_tv")).getText().toString(),
                                ((TextView) viewPager.findViewWithTag("dev_name_tv")).getText().toString() );
                    } else{
                        // The add modes simply close the activity, while the full wizard moves on
                        // to the completion page and dot five.
                        if(addDevice || addSite){
                            finish();
                        }
                        else {
                            goToPage(Constants.SETUP_COMPLETE_INDEX);
                            title.setText(R.string.setup_complete);
                            next.setText(R.string.done);
                            page4.setImageResource(R.drawable.unselected_circle);
                            page5.setImageResource(R.drawable.selected_circle);
                        }
                    }
                } else if(title.getText().equals(getText(R.string.setup_complete))){
                    // CLEAR_TOP removes any activities above an existing MainActivity in the task;
                    // this activity then finishes as well.
                    Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        verify = siteless = addSite = addDevice = acceptInvite = false;
        Bundle b = getIntent().getExtras();
        // Invite mode needs the flag and both strings, and when it applies, every other extra is
        // ignored.
        if(b != null && b.getBoolean("accept_invite") && b.getString("inviteId") != null
                && b.getString("inviteEmail") != null ){

            inviteId = b.getString("inviteId");
            inviteEmail = b.getString("inviteEmail");
            // Basic info is already the page shown, so this keeps the first dot selected and only
            // records the invite.
            goToPage(Constants.BASIC_INFO_INDEX);
            acceptInvite = true;
        }
        else{
            // The remaining extras are each checked on their own, so more than one can apply, and
            // a later branch overwrites the title and page set by an earlier one. Each branch
            // hides the dots because these modes skip parts of the sequence.
            if(b != null && b.getBoolean("verify") ){
                page1.setVisibility(View.INVISIBLE);
                page2.setVisibility(View.INVISIBLE);
                page3.setVisibility(View.INVISIBLE);
                page4.setVisibility(View.INVISIBLE);
                page5.setVisibility(View.INVISIBLE);
                title.setText(R.string.account_verification);
                next.setText(R.string.resend_email);
                verify = true;
                // The site load decides what shows next: on success it shows the verification page
                // and clears verify, then jumps to setup complete if any site exists; on failure
                // it shows the home page.
                networkTask_loadSites();
            }

            if(b != null && b.getBoolean("no_sites")){
                page1.setVisibility(View.INVISIBLE);
                page2.setVisibility(View.INVISIBLE);
                page3.setVisibility(View.INVISIBLE);
                page4.setVisibility(View.INVISIBLE);
                page5.setVisibility(View.INVISIBLE);
                title.setText(R.string.about_your_home);
                goToPage(Constants.SITE_INFO_INDEX);
                siteless = true;
            }

            if(b != null && b.getBoolean("add_site")){
                page1.setVisibility(View.INVISIBLE);
                page2.setVisibility(View.INVISIBLE);
                page3.setVisibility(View.INVISIBLE);
                page4.setVisibility(View.INVISIBLE);
                page5.setVisibility(View.INVISIBLE);
                title.setText(R.string.about_your_home);
                goToPage(Constants.SITE_INFO_INDEX);
                addSite = true;
            }

            if(b != null && b.getBoolean("add_device")) {
                page1.setVisibility(View.INVISIBLE);
                page2.setVisibility(View.INVISIBLE);
                page3.setVisibility(View.INVISIBLE);
                page4.setVisibility(View.INVISIBLE);
                page5.setVisibility(View.INVISIBLE);
                // This id is what the device page sends with each pairing request in add-device
                // mode.
                siteId = b.getString("siteId");
                title.setText(R.string.detect_devices);
                goToPage(Constants.DEVICE_INFO_INDEX);
                // With the Done label, an empty device form finishes the activity in this mode.
                next.setText(R.string.done);
                addDevice = true;
            }
        }
    }

    /**
     * Read in networkTask_loadSites' onPostExecute to choose between the verification page and
     * setup complete.
     */
    public ArrayList<Site> getSites() {
        return sites;
    }

    /**
     * Swaps the list reference; networkTask_loadSites calls it from its background thread.
     */
    public void setSites(ArrayList<Site> sites) {
        this.sites = sites;
    }

    /**
     * Paired with onPause so the app-events logger sees this screen's activation and deactivation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Sends one chosen site to the server and, on success, stores the server's copy in Account and
     * moves to the device page with dot four selected. The returned id also goes into siteId,
     * which networkTask_detectDevice sends next. An error_description in the reply or any
     * exception instead shows a red message on the home page.
     */
    public void networkTask_addLocation(final Site s){
        NetworkTask task = new NetworkTask(this) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                //send address
                s.getSiteAddress();
                JSONObject jsonObj;
                String regResult;

                try {
                    // The reply must parse as a JSON object; a parse failure lands in the catch
                    // and reports processing_error.
                    regResult = comms.aboutHome(s).getResponse();
                    jsonObj = new JSONObject(regResult);
                    if(jsonObj.has("error_description")){
                        return getString(R.string.set_up_error);
                    } else{
                        // Written on the background thread and read later by the detect task when
                        // the user taps Next on the device page.
                        siteId = jsonObj.getString("id");
                        Gson gson = new Gson();
                        // The reply is parsed again as a Site, so Account holds the server's
                        // version with its id, not the object passed in.
                        Site site = gson.fromJson(jsonObj.toString(), Site.class);
                        Account.getInstance().addSite(site);
                        Account.getInstance().addSiteId(site.getId());
                    }
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }


                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            // A null result means success, and the dots move from page three to page four.
            protected void onPostExecute(String result) {
                if(result == null) {
                    goToPage(Constants.DEVICE_INFO_INDEX);
                    title.setText(R.string.detect_devices);
                    page3.setImageResource(R.drawable.unselected_circle);
                    page4.setImageResource(R.drawable.selected_circle);
                } else {
                    ((TextView) viewPager.findViewWithTag("location_message_tv")).setText(result);
                    ((TextView) viewPager.findViewWithTag("location_message_tv")).setTextColor( getResources().getColor(R.color.red) );
                }
            }
        };

        task.execute(this);
    }

    /**
     * Builds a map from each state or province display name to its code, both taken from string
     * resources, so the keys match the localized names the user picks. A new table is built on
     * every call, here once per address lookup. A name with no entry gives null from get.
     */
    private Hashtable<String, String> getStateCodes(){
        Hashtable<String, String> stateCodes = new Hashtable<String, String>();
        // Provinces and territories are listed in the same table, so one lookup serves both
        // countries. The CA resource serves as a code here and as the Canada country code in
        // networkTask_aboutHome.
        stateCodes.put( getString(R.string.Alabama), getString(R.string.AL) );
        stateCodes.put( getString(R.string.Alaska), getString(R.string.AK) );
        stateCodes.put( getString(R.string.Alberta), getString(R.string.AB) );
        stateCodes.put( getString(R.string.Arizona), getString(R.string.AZ) );
        stateCodes.put( getString(R.string.Arkansas), getString(R.string.AR) );
        stateCodes.put( getString(R.string.British_Columbia), getString(R.string.BC) );
        stateCodes.put( getString(R.string.California), getString(R.string.CA) );
        stateCodes.put( getString(R.string.Colorado), getString(R.string.CO) );
        stateCodes.put( getString(R.string.Connecticut), getString(R.string.CT) );
        stateCodes.put( getString(R.string.Deleware), getString(R.string.DE) );
        stateCodes.put( getString(R.string.District_Of_Columbia), getString(R.string.DC) );
        stateCodes.put( getString(R.string.Florida), getString(R.string.FL) );
        stateCodes.put( getString(R.string.Georgia), getString(R.string.GA) );
        stateCodes.put( getString(R.string.Hawaii), getString(R.string.HI) );
        stateCodes.put( getString(R.string.Idaho), getString(R.string.ID) );
        stateCodes.put( getString(R.string.Illinois), getString(R.string.IL) );
        stateCodes.put( getString(R.string.Indiana), getString(R.string.IN) );
        stateCodes.put( getString(R.string.Iowa), getString(R.string.IA) );
        stateCodes.put( getString(R.string.Kansas), getString(R.string.KS) );
        stateCodes.put( getString(R.string.Kentucky), getString(R.string.KY) );
        stateCodes.put( getString(R.string.Louisiana), getString(R.string.LA) );
        stateCodes.put( getString(R.string.Maine), getString(R.string.ME) );
        stateCodes.put( getString(R.string.Manitoba), getString(R.string.MB) );
        stateCodes.put( getString(R.string.Maryland), getString(R.string.MD) );
        stateCodes.put( getString(R.string.Massachusetts), getString(R.string.MA) );
        stateCodes.put( getString(R.string.Michigan), getString(R.string.MI) );
        stateCodes.put( getString(R.string.Minnesota), getString(R.string.MN) );
        stateCodes.put( getString(R.string.Mississippi), getString(R.string.MS) );
        stateCodes.put( getString(R.string.Missouri), getString(R.string.MO) );
        stateCodes.put( getString(R.string.Montana), getString(R.string.MT) );
        stateCodes.put( getString(R.string.Nebraska), getString(R.string.NE) );
        stateCodes.put( getString(R.string.Nevada), getString(R.string.NV) );
        stateCodes.put( getString(R.string.New_Brunswick), getString(R.string.NB) );
        stateCodes.put( getString(R.string.New_Hampshire), getString(R.string.NH) );
        stateCodes.put( getString(R.string.New_Jersey), getString(R.string.NJ) );
        stateCodes.put( getString(R.string.New_Mexico), getString(R.string.NM) );
        stateCodes.put( getString(R.string.New_York), getString(R.string.NY) );
        stateCodes.put( getString(R.string.Newfoundland), getString(R.string.NF) );
        stateCodes.put( getString(R.string.North_Carolina), getString(R.string.NC) );
        stateCodes.put( getString(R.string.North_Dakota), getString(R.string.ND) );
        stateCodes.put( getString(R.string.Northwest_Territories), getString(R.string.NT) );
        stateCodes.put( getString(R.string.Nova_Scotia), getString(R.string.NS) );
        stateCodes.put( getString(R.string.Nunavut), getString(R.string.NU) );
        stateCodes.put( getString(R.string.Ohio), getString(R.string.OH) );
        stateCodes.put( getString(R.string.Oklahoma), getString(R.string.OK) );
        stateCodes.put( getString(R.string.Ontario), getString(R.string.ON) );
        stateCodes.put( getString(R.string.Oregon), getString(R.string.OR) );
        stateCodes.put( getString(R.string.Pennsylvania), getString(R.string.PA) );
        stateCodes.put( getString(R.string.Prince_Edward_Island), getString(R.string.PE) );
        stateCodes.put( getString(R.string.Quebec), getString(R.string.QC) );
        stateCodes.put( getString(R.string.Rhode_Island), getString(R.string.RI) );
        stateCodes.put( getString(R.string.Saskatchewan), getString(R.string.SK) );
        stateCodes.put( getString(R.string.South_Carolina), getString(R.string.SC) );
        stateCodes.put( getString(R.string.South_Dakota), getString(R.string.SD) );
        stateCodes.put( getString(R.string.Tennessee), getString(R.string.TN) );
        stateCodes.put( getString(R.string.Texas), getString(R.string.TX) );
        stateCodes.put( getString(R.string.Utah), getString(R.string.UT) );
        stateCodes.put( getString(R.string.Vermont), getString(R.string.VT) );
        stateCodes.put( getString(R.string.Virginia), getString(R.string.VA) );
        stateCodes.put( getString(R.string.Washington), getString(R.string.WA) );
        stateCodes.put( getString(R.string.West_Virginia), getString(R.string.WV) );
        stateCodes.put( getString(R.string.Wisconsin), getString(R.string.WI) );
        stateCodes.put( getString(R.string.Wyoming), getString(R.string.WY) );
        stateCodes.put( getString(R.string.Yukon), getString(R.string.YT) );

        return stateCodes;
    }
    
    /**
     * Sends the typed address for normalization and turns each candidate in the reply into a Site
     * carrying the typed name and square footage. On success the candidates go to
     * AddressValidationDialogFragment for the user to choose from. An empty reply opens
     * NoAddressDialogFragment, and other failures show in red on the home page. In every outcome
     * Next is enabled again.
     */
    private void networkTask_aboutHome(final String name, final String add1, final String add2, final String city, final String zip, final String sqFtg){
        // Swaps Next for the spinning refresh icon; killRefreshAnimation in onPostExecute swaps
        // them back.
        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {

            // Filled on the background thread and handed to the dialog in onPostExecute; AsyncTask
            // runs onPostExecute only after doInBackground has returned, so the list is complete
            // by then.
            final ArrayList<Site> sites = new ArrayList<Site>();

            // Runs on the UI thread before the lookup and records a site-add analytics event
            // through the app's shared tracker.
            @Override
            protected void onPreExecute() {
                //Get the app's shared tracker instance.
                Tracker t = ((TrackApplication) getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Site").setAction("Add").setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                Hashtable<String, String> stateCodes = getStateCodes();
                // Country stays an empty string when countryName matches neither of the two
                // country names.
                String country = "";

                if(countryName.equals(getString(R.string.Canada)))
                    country = getString(R.string.CA);
                else if(countryName.equals(getString(R.string.United_States)))
                    country = getString(R.string.US);

                //send address
                JSONArray jsonArray;
                JSONObject addObj;
                String regResult;
                // The display name picked by the user is turned into its code here; an unknown
                // name gives null, which is passed on as the state.
                String st = stateCodes.get(stateName);

                try {
                    // The reply must be a JSON array of candidate address objects; anything else
                    // throws and ends in processing_error.
                    regResult = comms.normalizeAddress(add1, add2, city, st, zip, country).getResponse();
                    jsonArray = new JSONArray(regResult);
                    // An empty array is the not-found case. It is reported with the locating_error
                    // text so that onPostExecute can recognise it by comparing strings.
                    if(jsonArray.length() == 0){
                        return getString(R.string.locating_error);
                    } else{
                        for ( int i = 0; i < jsonArray.length(); i++ ){
                            addObj = jsonArray.getJSONObject(i);

                            Site site = new Site();
                            site.setSiteName( name );
                            // Square footage is parsed as an int, so 1800 becomes 1800. A value
                            // such as 1,800 or one too large for int throws, and the catch reports
                            // processing_error for the whole lookup.
                            if(sqFtg != null && sqFtg.length() > 0)
                                site.setSqFoot(Integer.parseInt(sqFtg));

                            //populate address information here if message does not contain relavent info
                            Gson gson = new Gson();
                            // Gson fills the Address from the candidate's fields; fields absent
                            // from the JSON keep their default values, which the null checks below
                            // rely on.
                            Site.Address address = gson.fromJson(addObj.toString(), Site.Address.class);
                            // Only a single candidate gets its gaps filled from what the user
                            // typed, and each fill marks the address unnormalized. Several
                            // candidates are used as returned.
                            if(jsonArray.length() == 1){
                                // Line one is checked on the raw JSON, so a blank string counts as
                                // missing as well as a null. Line two is filled only when the user
                                // typed one and the server's value is blank or absent.
                                if (addObj.isNull("AddressLine1") || addObj.getString("AddressLine1").trim().length() == 0) {
                                    address.setAddressLine1(add1);
                                    address.setUnnormalized(true);
                                }
                                if(add2 != null && add2.length() > 0 && addObj.optString("AddressLine2").trim().length() == 0) {
                                    address.setAddressLine2(add2);
                                    address.setUnnormalized(true);
                                }
                                // The remaining fields are tested only for null after parsing, so
                                // an empty string from the server is kept as it is.
                                if (address.getPostalCode() == null) {
                                    address.setPostalCode(zip);
                                    address.setUnnormalized(true);
                                }
                                if (address.getCity() == null) {
                                    address.setCity(city);
                                    address.setUnnormalized(true);
                                }
                                if (address.getCountry() == null){
                                    // Country and state are filled with the display names the user
                                    // picked, not the codes sent in the request.
                                    address.setCountry(countryName);
                                    address.setUnnormalized(true);
                                }
                                if (address.getStateProvince() == null) {
                                    address.setStateProvince(stateName);
                                    address.setUnnormalized(true);
                                }
                            }

                            // Each candidate, filled in or not, becomes its own Site, so a reply
                            // of three addresses gives the dialog three choices.
                            site.setSiteAddress(address);
                            sites.add(site);
                        }

                        return null;
                    }
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                // Stops the spinner first, so Next is visible again whichever branch follows.
                killRefreshAnimation();

                if(result == null) {
                    DialogFragment dialog = new AddressValidationDialogFragment();
                    ((AddressValidationDialogFragment) dialog).setSites(sites);
                    ((AddressValidationDialogFragment) dialog).setNewSite(Boolean.TRUE);
                    dialog.show(getSupportFragmentManager(), "Pick Address");
                } else if(result.equalsIgnoreCase( getString(R.string.locating_error) )){
                    DialogFragment dialog = new NoAddressDialogFragment();
                    dialog.show(getSupportFragmentManager(), "No Address Found");
                } else {
                    ((TextView) viewPager.findViewWithTag("location_message_tv")).setText(result);
                    ((TextView) viewPager.findViewWithTag("location_message_tv")).setTextColor( getResources().getColor(R.color.red) );
                }

                // Undoes the setEnabled(false) from the Next handler after every outcome.
                next.setEnabled(true);
            }
        };

        task.execute(this);
    }

    /**
     * Pairs a device by its code and name with siteId, adds it to that site in Account, then
     * clears the form so another device can be added. A device whose type string is THERMOSTAT or
     * Mock Stat also starts networkTask_loadLogicalDevices, which opens mode setup. Next becomes
     * clickable again in every outcome.
     */
    private void networkTask_detectDevice(final String wiserCode, final String devName){
        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {

            @Override
            protected void onPreExecute() {
                //Get the app's shared tracker instance.
                Tracker t = ((TrackApplication) getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Device").setAction("Add").setLabel("Wiser Air").build());
            }

            // Set only on success; onPostExecute reads it only when result is null, which is
            // exactly that case.
            private Device d;

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String regResult;
                JSONObject jsonObj;

                try {
                    regResult = comms.detectDevice(siteId, wiserCode, devName).getResponse();
                    jsonObj = new JSONObject(regResult);
                    // Either key in the reply counts as failure and is shown as device_add_error.
                    if (jsonObj.has("error_description") || jsonObj.has("Message")) {
                        return getString(R.string.device_add_error);
                    } else {
                        Gson gson = new Gson();
                        // The whole reply is parsed as a Device, and its own site id picks the
                        // site in Account. If Account has no such site, the call throws and the
                        // catch reports processing_error.
                        Device dev = gson.fromJson(regResult, Device.class);
                        d = dev;

                        Account.getInstance().getSiteById(dev.getSiteId()).addDevice(dev);
                        Account.getInstance().getSiteById(dev.getSiteId()).addDeviceId(dev.getId());
                    }
                } catch(Exception e){
                    return getString(R.string.processing_error);
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                killRefreshAnimation();

                if(result == null) {
                    // Device types are compared exactly, case included; other types get no logical
                    // device setup.
                    if(d.getDeviceType().equals("THERMOSTAT")  || d.getDeviceType().equals("Mock Stat")){
                        networkTask_loadLogicalDevices(d);
                    }
                    ((TextView) viewPager.findViewWithTag("detect_message_tv")).setText(R.string.add_another);
                    ((TextView) viewPager.findViewWithTag("detect_message_tv")).setTextColor(getResources().getColor(R.color.white));

                    ((TextView) viewPager.findViewWithTag("wiser_code_tv")).setText("");
                    ((TextView) viewPager.findViewWithTag("dev_name_tv")).setText("");
                    // When Next currently reads add_dev, its text is scaled up by 1.66 before the
                    // label changes, for example 18px becomes about 29.9px.
                    if(next.getText().toString().equals(getString(R.string.add_dev))){
                        next.setTextSize(TypedValue.COMPLEX_UNIT_PX, next.getTextSize() * 1.66F);
                    }
                    // In the add modes Next becomes Done, so a tap on the now empty form finishes;
                    // in the wizard it becomes Next, which with an empty form moves to setup
                    // complete.
                    if(addDevice || addSite){
                        next.setText(R.string.done);
                        ((TextView) viewPager.findViewWithTag("detect_message_tv")).setText(R.string.add_another_done);
                    } else {
                        next.setText(R.string.next);
                    }
                } else {

                    // The message view is looked up before writing, so a failure after the page
                    // has gone leaves the screen unchanged.
                    if(viewPager != null && viewPager.findViewWithTag("detect_message_tv") != null){
                        ((TextView) viewPager.findViewWithTag("detect_message_tv")).setText(result);
                        ((TextView) viewPager.findViewWithTag("detect_message_tv")).setTextColor(getResources().getColor(R.color.red));
                    }
                }

                // Undoes the setClickable(false) from the Next handler whatever the result.
                next.setClickable(true);
            }
        };

        task.execute(this);
    }

    /**
     * Loads every logical device of the device's site, links each one to its device in Account and
     * to the passed device, then replaces the site's logical device list. On success it opens
     * EcoIQChoiceActivity when the last parsed logical device's profile reports EcoIQ, otherwise
     * ReadyModesActivity. Either one gets setup set to true, the site id and the passed device's
     * first logical device id. Failures are only logged.
     */
    private void networkTask_loadLogicalDevices(final Device device){

        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {

            // Holds the last element parsed; its profile decides which activity opens.
            LogicalDevice logicalDevice = null;

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                String loadResult;
                JSONObject jsonObj;
                JSONArray devices;
                // Taken from the device, not from the activity's siteId field, which this local
                // hides inside the task.
                String siteId = device.getSiteId();

                try {
                    ArrayList<LogicalDevice> lds = new ArrayList<LogicalDevice>();
                    loadResult = comms.loadAllLogicalDevices(siteId).getResponse();
                    devices = new JSONArray(loadResult);
                    for (int x = 0; x < devices.length(); x++) {
                        jsonObj = devices.getJSONObject(x);

                        // Checked for each element; an error entry returns a message naming the
                        // site before setLogicalDevices runs, so the site keeps its old list.
                        if(jsonObj.has("error_description")){
                            return "Devices for site " + siteId + " could not be loaded. Please try again.";
                        } else {
                            // Each entry's DeviceId must name a device Account already holds for
                            // that site; otherwise dev is null, and the exception text becomes the
                            // result.
                            Device dev = Account.getInstance().getSiteById( siteId ).getDeviceById( jsonObj.getString("DeviceId") );
                            Gson gson = new Gson();
                            logicalDevice = gson.fromJson(jsonObj.toString(), LogicalDevice.class);

                            dev.setSiteId( jsonObj.getString("SiteId") );
                            dev.addLogicalDeviceId(logicalDevice.getId());
                            // The passed device collects the ids as well, because onPostExecute
                            // takes its first one for the logicalDeviceId extra.
                            device.addLogicalDeviceId(logicalDevice.getId());
                            Account.getInstance().setDeviceById( siteId, dev );
                            lds.add( logicalDevice );

                        }
                    }
                    // Runs only after every element succeeded, so a failure part-way leaves the
                    // site's list unchanged.
                    Account.getInstance().getSiteById(siteId).setLogicalDevices(lds);
                } catch (Exception e) {
                    // The exception's own text becomes the result, and onPostExecute only logs it.
                    return e.toString();
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                killRefreshAnimation();

                if (result == null ) {
                    Intent intent;
                    if((logicalDevice != null) && (logicalDevice.getProfile() != null) && (logicalDevice.getProfile().getHasEcoIQ())){
                        intent = new Intent(CreateAccountActivity.this, EcoIQChoiceActivity.class);
                    } else {
                        intent = new Intent( CreateAccountActivity.this, ReadyModesActivity.class );
                    }

                    Bundle b = new Bundle();
                    b.putBoolean("setup", Boolean.TRUE);
                    b.putString("siteId", device.getSiteId());
                    b.putString( "logicalDeviceId", device.getLogicalDeviceIds().get(0) );

                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "EXCEPTION:  thrown in load Device... " + result);
                }
            }
        };

        // Runs on the thread pool, not on AsyncTask's default serial executor that execute uses,
        // so it does not wait behind other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Needs 8 to 30 characters with at least one digit, one lower-case and one upper-case letter.
     * For example Abcdefg1 passes and abcdefg1 fails. The pattern is compiled again on each call.
     */
    private boolean correctPasswordForm(String pw){
        Pattern p = Pattern.compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$");
        Matcher m = p.matcher(pw);
        return m.matches();
    }

    /**
     * Expects a 1- to 3-digit prefix, a 3-digit area code with optional brackets and separators,
     * then 3 and 4 digits. On the digits-only text Next passes in, that means 11 to 13 digits. So
     * 15551234567 passes while a bare 5551234567 does not, which is why Next retries with a
     * leading 1.
     */
    private boolean correctPhoneForm(String pn){
        Pattern p = Pattern.compile("^([0-9]{1}|[0-9]{2}|[0-9]{3}?)(-| ?)(\\()?([0-9]{3})(\\)|-| |\\)-|\\) )?([0-9]{3})(-| )?([0-9]{4}|[0-9]{4})$");
        Matcher m = p.matcher(pn);
        return m.matches();
    }

    /**
     * Accepts 3 to 5 digits with an optional -dddd suffix, a letter-digit-letter
     * digit-letter-digit code with optional spaces in the middle, or just an upper-case first
     * half. The first letter must come from the listed set. For example 12345-6789, A1B 2C3 and
     * A1B pass, while 1234567 and D1B fail.
     */
    private boolean correctZipForm(String zip){
        Pattern p = Pattern.compile("(^\\d{3,5}(-\\d{4})?$)|(^[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY]{1}\\d{1}[a-zA-Z]{1} *\\d{1}[a-zA-Z]{1}\\d{1}$)");
        Matcher m = p.matcher(zip);
        Pattern cn_pattern = Pattern.compile("[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1}");
        Matcher cn_matcher = cn_pattern.matcher(zip);
        return (m.matches() || cn_matcher.matches());
    }

    /**
     * Allows a local part of letters, digits and the listed symbols, then @ and dot-separated
     * labels of up to 63 characters that start and end with a letter or digit. No dot is needed
     * after @, so a@b passes, while a@-b.com fails.
     */
    private boolean correctEmailForm(String un){
        Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");
        Matcher m = p.matcher(un);
        return m.matches();
    }

    /**
     * Accepting the terms is the only path in this class into networkTask_createAccount.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        networkTask_createAccount();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // nothing
    }

    /**
     * Logs in with the just-registered email and password, stores the tokens in Comms and saves
     * them, and copies profile fields into Account with empty site lists. A verified account goes
     * on to load sites with the spinner still running. An unverified one stops the spinner and
     * shows the verification page. Errors show in red on the basic info page.
     */
    public void networkTask_login(){
        NetworkTask task = new NetworkTask(this) {

            boolean verificationStatus = false;

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                String loginResult;
                JSONObject jsonObj;

                try {
                    loginResult = comms.login(eMail, passWord).getResponse();
                    jsonObj = new JSONObject(loginResult);
                    if(jsonObj.has("error_description")){
                        return getString(R.string.register_error);
                    } else{
                        // getString throws if any of these four keys is missing, which ends in
                        // processing_error before saveCredentials runs.
                        comms.setSessionToken(jsonObj.getString("access_token"));
                        comms.setCustomerId(jsonObj.getString("id"));
                        comms.setSilentLoginToken( jsonObj.getString("refresh_token") );
                        comms.setExpiration(jsonObj.getString(".expires"));
                        comms.saveCredentials();

                        // optString gives an empty string for a missing key, so none of these
                        // profile fields can fail the login.
                        Account.getInstance().setCurrentEmail( jsonObj.optString("CurrentEmail") );
                        Account.getInstance().setId( jsonObj.optString("id") );
                        Account.getInstance().setFirstName( jsonObj.optString("FirstName") );
                        Account.getInstance().setLastName( jsonObj.optString("LastName") );
                        Account.getInstance().setAccountType( jsonObj.optString("AccountType") );
                        Account.getInstance().setPreferredLanguage( jsonObj.optString("PreferredLanguage") );
                        Account.getInstance().setMobilePhone( jsonObj.optString("MobilePhone") );
                        Account.getInstance().setTemperatureUnit( jsonObj.optString("TemperatureUnit") );
                        Account.getInstance().setLoginType(jsonObj.optString("LoginType"));

                        // Only the text true, in any case, counts as verified; a missing key gives
                        // an empty string and so false.
                        verificationStatus = (jsonObj.optString("AccountActivationStatus").toLowerCase().equals("true")) ? Boolean.TRUE : Boolean.FALSE;
                        Account.getInstance().setAccountVerificationStatus(verificationStatus);

                        // Both site lists start empty here and are filled later by
                        // networkTask_loadSites.
                        Account.getInstance().setSites( new ArrayList<Site>() );
                        Account.getInstance().setsites( new ArrayList<String>() );
                    }
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                if(result == null) {
                    if(verificationStatus) {
                        // The spinner keeps running here; networkTask_loadSites stops it in its
                        // own onPostExecute.
                        networkTask_loadSites();
                    } else{
                        killRefreshAnimation();
                        page1.setImageResource(R.drawable.unselected_circle);
                        page2.setImageResource(R.drawable.selected_circle);
                        title.setText(R.string.account_verification);
                        next.setText(R.string.resend_email);
                        goToPage(Constants.ACCT_VERIF_INDEX);
                    }
                } else {
                    killRefreshAnimation();
                    ((TextView) viewPager.findViewWithTag("welcome_tv")).setText(result);
                    ((TextView) viewPager.findViewWithTag("welcome_tv")).setTextColor( getResources().getColor(R.color.red) );
                }
            }
        };

        task.execute(this);
    }

    /**
     * Fetches all sites, parses each with a Gson that reads Date fields through
     * GsonDateDeserializer, and replaces the sites and site ids in Account and in this activity.
     * On success it shows the verification page once if verify is set, then jumps to setup
     * complete when any site exists. Any failure moves to the home page instead, so the user can
     * add a site.
     */
    public void networkTask_loadSites(){
        NetworkTask task = new NetworkTask(this) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String loadSitesResult;
                JSONArray sitesJsonArray;
                JSONObject siteJsonObj;
                ArrayList<Site> sitesList;

                try{
                    loadSitesResult = comms.loadAllSites().getResponse();

                    sitesJsonArray = new JSONArray(loadSitesResult);
                    sitesList = new ArrayList<>();
                    ArrayList<String> siteIds = new ArrayList<>();
                    // A new deserializer, and with it new date formats, is made for each load.
                    Gson g = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateDeserializer()).create();
                    for(int i=0; i<sitesJsonArray.length(); i++){
                        String string = sitesJsonArray.getString(i);
                        siteJsonObj = new JSONObject(string);
                        Site s = g.fromJson(siteJsonObj.toString(), Site.class);
                        sitesList.add( s );
                        siteIds.add(s.getId());
                    }

                    // Account gets both the parsed sites and their ids, built in the same order
                    // from one pass.
                    Account.getInstance().setSites(sitesList);
                    Account.getInstance().setsites(siteIds);
                    setSites(sitesList);
                } catch(Exception e){
                    return getString(R.string.processing_error);
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                killRefreshAnimation();

                if(result == null) {
                    // Clearing verify here means a later successful networkTask_verifyEmail goes
                    // by the site count instead of returning to MainActivity.
                    if(verify){
                        verify = false;
                        goToPage(Constants.ACCT_VERIF_INDEX);
                    }
                    // Runs after the verify step, so when both apply the second goToPage wins and
                    // setup complete is what shows.
                    if(getSites().size() > 0){
                        page1.setImageResource(R.drawable.unselected_circle);
                        page2.setImageResource(R.drawable.unselected_circle);
                        page3.setImageResource(R.drawable.unselected_circle);
                        page4.setImageResource(R.drawable.unselected_circle);
                        page5.setImageResource(R.drawable.selected_circle);
                        title.setText(R.string.setup_complete);
                        next.setText(R.string.done);
                        goToPage(Constants.SETUP_COMPLETE_INDEX);
                    }
                } else {
                    // On any failure the flow falls back to the home page with the third dot
                    // selected.
                    page1.setImageResource(R.drawable.unselected_circle);
                    page2.setImageResource(R.drawable.unselected_circle);
                    page3.setImageResource(R.drawable.selected_circle);
                    title.setText(R.string.about_your_home);
                    next.setText(R.string.next);
                    goToPage(Constants.SITE_INFO_INDEX);
                }
            }
        };

        task.execute(this);
    }

    /**
     * Asks the server to resend the verification email. Only the response text 200 counts as
     * success; anything else, or an exception, shows processing_error in red.
     */
    public void networkTask_resendVerEmail(){
        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    if(!comms.resendEmail().getResponse().equals("200")){
                        return getString(R.string.processing_error);
                    }
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }

                return null;
            }
            protected void onProgressUpdate(String... progress) {
            }
            protected void onPostExecute(String result) {
                killRefreshAnimation();

                // On success the page shows the resend confirmation, replacing whatever message
                // was there.
                if(result == null) {
                    ((TextView) viewPager.findViewWithTag("verification_message_tv")).setText(R.string.resend_email_code);
                } else {
                    ((TextView) viewPager.findViewWithTag("verification_message_tv")).setText(result);
                    ((TextView) viewPager.findViewWithTag("verification_message_tv")).setTextColor( getResources().getColor(R.color.red) );
                }
            }
        };

        task.execute(this);
    }

    /**
     * Does nothing unless the spinner still has an animation attached, so a second call does
     * nothing and Next is shown again only when a spinner was running.
     */
    public void killRefreshAnimation(){

        if(refresh != null && (refresh.getAnimation() != null) ){
            // The animation is cancelled and reset before being cleared from the view, and then
            // the spinner is hidden.
            refresh.getAnimation().cancel();
            refresh.getAnimation().reset();
            refresh.clearAnimation();
            refresh.setVisibility(View.INVISIBLE);

            if(next != null){
                next.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the verification code. A non-200 reply or an exception opens
     * VerificationDialogFragment, and the returned text itself is not shown. On success, verify
     * mode returns to MainActivity; otherwise the account's site count picks setup complete or the
     * home page.
     */
    public void networkTask_verifyEmail(final String verification){
        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    if( !comms.verifyEmail(verification).getResponse().equals("200")){
                        return getString(R.string.check_code);
                    }
                } catch (Exception e) {
                    return getString(R.string.try_again_message);
                }

                return null;
            }
            protected void onProgressUpdate(String... progress) {
            }
            protected void onPostExecute(String result) {
                // The Account singleton is read on the UI thread after the task, for its site
                // count.
                Account account = Account.getInstance();
                killRefreshAnimation();

                if(result == null) {
                    if(verify){
                        Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else if(account.getNumSites() > 0) {
                        goToPage(Constants.SETUP_COMPLETE_INDEX);
                        title.setText(R.string.setup_complete);
                        next.setText(R.string.done);
                        page2.setImageResource(R.drawable.unselected_circle);
                        page5.setImageResource(R.drawable.selected_circle);

                    } else {
                        goToPage(Constants.SITE_INFO_INDEX);
                        next.setText(R.string.next);
                        title.setText(R.string.about_your_home);
                        page2.setImageResource(R.drawable.unselected_circle);
                        page3.setImageResource(R.drawable.selected_circle);
                    }
                } else {
                    DialogFragment dialog = new VerificationDialogFragment();
                    dialog.show(getSupportFragmentManager(), "Verification Failed");
                }
            }
        };

        task.execute(this);
    }

    /**
     * Registers with the stored form fields, sending the email and the password twice each as
     * their confirmations, together with the device's 24-hour setting and inviteId. A 200 or 201
     * leads to networkTask_login with the spinner still running. A 409 stores the email in
     * AccountExists and closes this activity. Anything else shows try_again_message in red.
     */
    public void networkTask_createAccount(){
        if(refresh != null){
            refresh.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);

            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(this) {

            @Override
            protected void onPreExecute() {
                //Get the app's shared tracker instance.
                Tracker t = ((TrackApplication) getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Account").setAction("Add").setLabel("Wiser Air").build());

                // Build and send an Event for invitations.
                if( !(inviteId == null || TextUtils.isEmpty(inviteId)) ) {
                    t.send(new HitBuilders.EventBuilder().setCategory("Invite").setAction("Accept").setLabel("Wiser Air").build());
                }
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                String regResult;

                try {
                    regResult = comms.register(first_name, last_name, eMail, eMail, passWord, passWord, phone, DateFormat.is24HourFormat(TrackApplication.getAppContext()), inviteId).getResponse();
                    if(regResult.equals("201") || regResult.equals("200")){

                        return null;
                    } else if(regResult.equals("409")){
                        // This marker string, not a resource text, lets onPostExecute tell the
                        // existing-account case apart from errors.
                        return "exists";
                    }
                } catch (Exception e) {
                    return getString(R.string.try_again_message);
                }

                // Reached for any other status text, such as a server error code.
                return getString(R.string.try_again_message);
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {

                if(result == null) {
                    // The spinner is not stopped here; login and then the site load stop it.
                    networkTask_login();
                } else if(result.equals("exists")) {
                    killRefreshAnimation();
                    AccountExists.getInstance().setEmail(eMail);
                    finish();
                } else {
                    killRefreshAnimation();
                    ((TextView) viewPager.findViewWithTag("welcome_tv")).setText(result);
                    ((TextView) viewPager.findViewWithTag("welcome_tv")).setTextColor( getResources().getColor(R.color.red) );
                }
            }
        };

        task.execute(this);
    }

    /**
     * Returns the index when it lies between 0 and getCount()-1; otherwise it returns -1 and the
     * pager does not move. For example, with five pages goToPage(5) returns -1.
     * notifyDataSetChanged runs before setCurrentItem.
     */
    public int goToPage(int pageNum){
        int result;

        if(pageNum >= 0 && pageNum < adapter.getCount()) {
            result = pageNum;
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(pageNum);
        } else {
            result = -1;
        }

        return result;
    }


    @Override
    public void onVDialogPositiveClick(DialogFragment dialog) {
        // do nothing
    }

    /**
     * The message is set right away, before the resend finishes; that task's onPostExecute then
     * overwrites it with resend_email_code or an error.
     */
    @Override
    public void onVDialogNegativeClick(DialogFragment dialog) {
        //resend verification email
        networkTask_resendVerEmail();
        ((TextView) viewPager.findViewWithTag("verification_message_tv")).setText(R.string.check_email_code);
    }

    @Override
    public void onBackPressed() {
        // In verify or no-sites mode Back signs out. It clears Account and Comms, logs out of the
        // social login, starts a logout request, and finishes at once without waiting for it.
        if(verify || siteless){
            Account.getInstance().clear();
            Comms.getObjInstance().clearComms();
            if(LoginManager.getInstance() != null)
                LoginManager.getInstance().logOut();
            // Runs on the thread pool and its result is only logged, so the finish below goes
            // ahead without waiting.
            networkTask_logout();

            finish();
        } else if (adapter.getCount() == 1 || addSite || addDevice) {
            super.onBackPressed();
        } else {
            QuitCreateDialog dialog = new QuitCreateDialog();
            dialog.show(getSupportFragmentManager(), "QuitCreateDialog");
        }
    }

    /**
     * Sends the logout request and ignores its reply; only an exception is logged, with its
     * message.
     */
    public void networkTask_logout(){
        NetworkTask task = new NetworkTask(this) {
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try{
                    comms.logout().getResponse();
                } catch(Exception e){
                    return getString(R.string.processing_error);
                }

                return null;
            }

            protected void onProgressUpdate(String... progress) {
            }

            protected void onPostExecute(String result) {
                if(result != null){
                    Log.d(TAG, "EXCEPTION: Exception thrown in logout... " + result);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Creates a fresh fragment for each position from 0 to 4; any other position gives null.
     */
    private class CreateAccountAdapter extends FragmentStatePagerAdapter {

        /**
         * The count that goToPage checks indexes against and onBackPressed compares with 1.
         */
        private final int numPages = 5;

        public CreateAccountAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return numPages;
        }

        @Override
        public Fragment getItem(int position) {
            return (position == 0 ? BasicInfoFragment.newInstance() : position == 1 ? VerificationFragment.newInstance() : position == 2 ? AboutYourHomeFragment.newInstance() : position == 3 ? SyncDevicesFragment.newInstance() : position == 4 ? SetupCompleteFragment.newInstance() : null);
        }
    }

    /**
     * A static nested class with the default constructor, so the fragment manager can recreate it.
     * It reaches the activity by casting getActivity, so it must be shown from
     * CreateAccountActivity. Yes performs the same sign-out as onBackPressed and closes the
     * wizard, and Cancel only dismisses.
     */
    public static class QuitCreateDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            // Reuses the terms dialog layout, with its text view set to the quit prompt.
            FrameLayout fl = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.terms_dialog, null);

            TextView message = (TextView) fl.findViewById(R.id.terms_text);
            message.setTypeface(arialReg);
            message.setText(getString(R.string.quit_create_prompt));

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(fl)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Account.getInstance().clear();
                            Comms.getObjInstance().clearComms();
                            if(LoginManager.getInstance() != null)
                                LoginManager.getInstance().logOut();
                            ((CreateAccountActivity) getActivity()).networkTask_logout();

                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            return;
                        }
                    });

            AlertDialog alert = builder.create();

            return alert;
        }
    }

    /**
     * Shows a hint in place of the first entry until the drop-down list is first opened. After
     * that, the real first entry is put back for good. Closed and open rows use different colours
     * and both use the regular font.
     */
    public static class SpinnerAdapter extends ArrayAdapter<String> {
        private String[] objects;
        private Context    context;
        private String firstElement;
        public Typeface regFont;
        /**
         * True until the first getDropDownView call restores the real first entry.
         */
        private boolean isFirstTime;

        public SpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects, String defaultText) {
            super(ctx, txtViewResourceId, objects);
            isFirstTime = true;
            regFont = Typeface.createFromAsset(TrackApplication.getAppContext().getAssets(), "fonts/Lato-Regular.ttf");
            this.objects = objects;
            this.context = ctx;
            setDefaultText(defaultText);
        }

        private void setDefaultText(String defaultText) {
            // this.objects is the caller's own array, so index 0 is overwritten in place and the
            // original entry is kept in firstElement; the array needs at least one entry.
            this.firstElement = objects[0];
            this.objects[0] = defaultText;
        }

        /**
         * Returns the entry the hint replaced, whether or not it has been restored yet.
         */
        public String getFirst(){
            return firstElement;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Calls notifyDataSetChanged on every request for the closed view.
            notifyDataSetChanged();
            View v = getCustomView(position, convertView, parent);

            ((TextView) v).setTextColor(getContext().getResources().getColor(R.color.loginLightGray));
            ((TextView) v).setTypeface( regFont );

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // The first drop-down request puts the real entry back at index 0, so from then on the
            // closed spinner shows it too instead of the hint.
            if(isFirstTime) {
                this.objects[0] = this.firstElement;
                isFirstTime = false;
            }

            View v = getCustomView(position, convertView, parent);

            ((TextView) v).setTextColor( getContext().getResources().getColor(R.color.SEDarkGray) );
            ((TextView) v).setTypeface( regFont );

            return v;
        }

        /**
         * Inflates a new row on each call and takes the label from this.objects, so the hint swap
         * at index 0 is what appears on screen.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.spinner_text);
            label.setText(this.objects[position]);

            return row;
        }
    }

    /**
     * An inner, non-static class, so it needs an activity instance; networkTask_loadSites builds a
     * new one for each Gson, so these SimpleDateFormat objects are not shared between loads.
     */
    public class GsonDateDeserializer implements JsonDeserializer<Date> {

        /**
         * Matches text with a seven-digit fraction and a zone offset; parseDate cuts the fraction
         * to three digits before using it.
         */
        private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ", Locale.US);
        private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // Gson hands over the raw JSON value, which is read as a string before parsing.
                String j = json.getAsJsonPrimitive().getAsString();
                return parseDate(j);
            } catch( ParseException e ) {
                // Rethrown as JsonParseException so Gson reports a parse error, which
                // networkTask_loadSites' catch turns into processing_error.
                throw new JsonParseException(e.getMessage(), e);
            }
        }

        private Date parseDate( String dateString ) throws ParseException {
            Date date = null;
            // A null, empty or all-blank string yields a null Date instead of an error.
            if( dateString != null && dateString.trim().length() > 0 ) {
                try {
                    // The fraction is cut to its first three digits, so .1234567 becomes .123.
                    // Text with no fraction fails format1 and falls back to format2, which reads
                    // only up to the seconds in the default time zone and ignores any text after
                    // them.
                    date = format1.parse(dateString.replaceFirst("(\\.\\d{3})\\d+", "$1"));
                } catch(ParseException pe) {
                    date = format2.parse(dateString);
                }
            }
            return date;
        }
    }
}
