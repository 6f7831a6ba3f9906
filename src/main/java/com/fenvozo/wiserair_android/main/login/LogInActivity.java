/*
 * Runs the sign-in screen. It switches between a panel of login buttons and an email form, checks
 * the email format, and starts background tasks that log in through Comms by password or by
 * Facebook token. A good response stores session tokens through Comms and profile fields in the
 * Account singleton, and an account that is not active is sent to CreateAccountActivity with a
 * verify flag. When an invite id came in the intent extras, a successful login starts an
 * invite-accept task before MainActivity opens. Which panel is showing survives rotation through
 * an instance-state flag, and onStart can reopen the email form prefilled from AccountExists.
 */
package com.fenvozo.wiserair_android.main.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.AccountExists;
import com.fenvozo.wiserair_android.widgets.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends Activity {
	/**
	 * Holds the activity itself so anonymous listeners and tasks can use it as a Context and cast
	 * it back to LogInActivity.
	 */
	private Context mContext = this;

	private static final String TAG = "LogInActivity";
	/**
	 * Static, so once any instance receives an invite it stays true for the whole process; nothing
	 * in this class sets it back to false.
	 */
	public static boolean acceptInvite = false;
	/**
	 * Set from the intent extras. While it is non-null, a successful login starts
	 * networkTask_acceptInvite and leaves the spinner running. It is cleared only when the accept
	 * succeeds.
	 */
	public String inviteId = null;
	public String inviteEmail = null;
	/**
	 * Created in onCreate and used by onActivityResult to pass Facebook results back, so it must
	 * exist before any Facebook login returns.
	 */
	CallbackManager callbackManager;
	private EditText email;
    private EditText password;
    TextView errorText;
	public ImageView loadSpinner;
	private Animation fadeOut;
	private Animation fadeIn;
	/**
	 * Counts taps on the logo; the fifth tap shows the version and resets it.
	 */
	private int logoClickerCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When the resource flag is true, the screen is locked to portrait.
        if(getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Initialized before setContentView because the layout contains a Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
		this.setContentView(R.layout.login);

        // hide keyboard when restoring the email login layout
       final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Restores the email form when the saved state says it was showing. The same visibility
        // change is made again further down in onCreate.
        if (savedInstanceState != null && savedInstanceState.getBoolean("emailLogin")) {
            findViewById(R.id.wiser_sign_in_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.create_account_button).setVisibility(View.VISIBLE);
            findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_button_layout).setVisibility(View.INVISIBLE);

            imm.hideSoftInputFromWindow(findViewById(R.id.wiser_sign_in_layout).getWindowToken(), 0);
        }

		// Both fonts are loaded from assets once here and reused for the labels below.
		Typeface latoReg = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		Typeface latoLight = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");

		TextView title = (TextView) findViewById(R.id.login_title);
		title.setTypeface(latoLight);

		// set email box
		email = (EditText) findViewById(R.id.login_email);
		// The hint is one icon glyph, four spaces and the hint text. Span [0,1) uses the icon font
		// and [1,end) uses Lato. For a five-letter hint the length is 1+4+5=10, so the Lato span
		// covers [1,10).
		SpannableString span = new SpannableString(Character.valueOf('\ue666').toString() + "    " + getString(R.string.email_hint));
        span.setSpan(new TypefaceSpan(this, "schneider-ico.ttf"), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new TypefaceSpan(this, "Lato-Regular.ttf"), 1, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		email.setHint(span);

		// prefill the email of an invite held by the parent activity
		if (((MainActivity)this.getParent()) != null && ((MainActivity)this.getParent()).inviteEmail != null) {
			email.setText(((MainActivity)this.getParent()).inviteEmail);
		}

		// set password box
		password = (EditText) findViewById(R.id.login_password);
		SpannableString spanP = new SpannableString(Character.valueOf('\ue661').toString() + "    " + getString(R.string.password_hint));
        spanP.setSpan(new TypefaceSpan(this, "schneider-ico.ttf"), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanP.setSpan(new TypefaceSpan(this, "Lato-Regular.ttf"), 1, spanP.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		password.setHint(spanP);

		// password box submit
		errorText = ((TextView) findViewById(R.id.errorLogIn));
		errorText.setTypeface(latoReg);
		password.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard logs in at once with a null token, which picks the password
				// path. It skips the email-format check that the sign-in button applies.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login(null);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				}
				return false;
			}
		});
		
		// show the app version after five taps on the logo
		findViewById(R.id.login_logo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps one to four raise the count to 4; the fifth tap sees 4, shows the version
                // name and resets the count to 0.
                if (logoClickerCount >= 4) {
                	logoClickerCount = 0;
                    try {
                    	Toast.makeText(mContext, "Version: " + getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, Toast.LENGTH_LONG).show();
                    } catch (PackageManager.NameNotFoundException e) {
                        // A missing package name is only printed; no toast appears.
                        e.printStackTrace();
                    }
                } else {
                	logoClickerCount++;
                }

            }});
		
		// set create an account button
		TextView createAccount = (TextView) findViewById(R.id.create_account_button);
		createAccount.setTypeface(latoReg);
		createAccount.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent intent = new Intent(mContext, CreateAccountActivity.class);
				startActivity(intent);
				
			}       	
        });
		
        // set forgot password button
		TextView forgotPassword = (TextView) findViewById(R.id.forgot_password_button);
		forgotPassword.setTypeface(latoReg);
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				Intent intent = new Intent(mContext, ForgotPasswordActivity.class);
				startActivity(intent);
				
			}       	
        });
		
		// setup facebook login
		callbackManager = CallbackManager.Factory.create();
		// Global LoginManager callback. Its success handler does nothing, so the button callback
		// below is what starts the server login.
		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
				}
				@Override
				public void onCancel() {
						Log.d(TAG, "Facebook log in cancelled");

				}
				@Override
				public void onError(FacebookException exception) {
						Log.d(TAG, "EXCEPTION: Exception thrown in facebook login process... " + exception.toString());

				}
			});

		LoginButton facebookButton = (LoginButton)findViewById(R.id.facebook_login_button);
		// Asks Facebook for the profile and email read permissions.
		facebookButton.setReadPermissions("public_profile, email");
		facebookButton.setTypeface(latoReg);
		facebookButton.registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					login(loginResult.getAccessToken());
				}
				@Override
				public void onCancel() {
					Log.d(TAG, "Facebook log in cancelled");
					// A cancelled Facebook login shows the error alert only on API levels above M;
					// below that it is only logged.
					if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
						showLoginErrorAlert();
					}
				}
				@Override
				public void onError(FacebookException exception) {
					Log.d(TAG, "EXCEPTION: Exception thrown in facebook login process... " + exception.toString());
					showLoginErrorAlert();
				}
			});

		// set animations for transitioning layouts
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Both fades last 250 ms, and fadeIn is offset by fadeOut's duration. The outgoing panel
		// fades over 0–250 ms and the incoming one over 250–500 ms.
		fadeOut.setDuration(250);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeIn.setStartOffset(fadeOut.getDuration());
        fadeIn.setDuration(250);

		// setup email login layout
		final Button emailButton = (Button)findViewById(R.id.email_login_button);
		emailButton.setTypeface(latoReg);
		emailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Visibility is set before the animations start, so each view keeps its final
				// state once its animation ends.
				findViewById(R.id.wiser_sign_in_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.create_account_button).setVisibility(View.VISIBLE);
				findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
				findViewById(R.id.login_button_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.wiser_sign_in_layout).startAnimation(fadeIn);
				findViewById(R.id.create_account_button).startAnimation(fadeIn);
				findViewById(R.id.forgot_password_button).startAnimation(fadeIn);
				findViewById(R.id.login_button_layout).startAnimation(fadeOut);
			}
		});

		// setup sign in button
		TextView emailIcon = (TextView)findViewById(R.id.email_icon);
		// The icon font is loaded again here from the fonts folder for the standalone icon label.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/schneider-ico.ttf");
		emailIcon.setTypeface(font);
		emailIcon.setText(Character.valueOf('\ue666').toString());

		TextView signIn = (TextView)findViewById(R.id.login_sign_in);
		signIn.setTypeface(latoReg);
		signIn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Sends a request only when the email matches the pattern and the password is not
				// empty. Otherwise it shows invalid_login and makes no network call.
				if (correctLoginForm(email.getText().toString()) && password.getText().toString().length() > 0) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					login(null);
				}
				else {
					errorText.setText(R.string.invalid_login);
				}
			}
		});

		// if screen rotated and user on email login screen, go to email login screen
		if (savedInstanceState != null && savedInstanceState.getBoolean("emailLogin")) {
			findViewById(R.id.wiser_sign_in_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.create_account_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
			findViewById(R.id.login_button_layout).setVisibility(View.INVISIBLE);

            imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
		}
		
		// check for an invite passed in the intent extras
		Bundle b = getIntent().getExtras();
		// All three extras are required: the flag must be true and both strings non-null. The
		// values are kept in fields so the login tasks can see the pending invite.
		if (b != null && b.getBoolean("accept_invite") && b.getString("inviteId") != null && b.getString("inviteEmail") != null) {
			inviteId = b.getString("inviteId");
			inviteEmail = b.getString("inviteEmail");
			acceptInvite = true;

			if (inviteId != null && inviteEmail != null) {
				AlertDialog alert = new AlertDialog.Builder(LogInActivity.this).create();
				alert.setTitle(R.string.thankYouForAccepting);
				alert.setMessage(getString(R.string.gladToHearAcceptedInvitationUsingWiserAtLocationLoginToFinish));
				// The button handler is empty; pressing it just closes the dialog.
				alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
				
			}
		}

		// if forgot password flag passed, display dialog
		if (b != null && b.getBoolean("forgot")) {
			AlertDialog alert = new AlertDialog.Builder(LogInActivity.this).create();
			alert.setTitle(getString(R.string.email_sent));
			alert.setMessage(getString(R.string.reset_password_link));
			alert.setCancelable(false);
			alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
		
		// if reset flag passed, display dialog
		if (b != null && b.getBoolean("reset")) {
			AlertDialog alert = new AlertDialog.Builder(LogInActivity.this).create();
			alert.setTitle(getString(R.string.password_reset));
			alert.setMessage(getString(R.string.password_reset_success));
			alert.setCancelable(false);
			alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}

	}

	/**
	 * Posts to the UI thread so it can be called safely from Facebook callbacks and task handlers.
	 */
	private void showLoginErrorAlert(){
		// show a generic error dialog on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LogInActivity.this);
				AlertDialog alert = alertBuilder.create();
				alert.setTitle(getString(R.string.Something_went_wrong));
				alert.setMessage(getString(R.string.went_wrong_message));
				alert.setCancelable(true);
				alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// dialog is dismissed
					}
				});
				// show the dialog
				alert.show();

			}
		});
	}

	/**
	 * doInBackground returns null on success, or "no_email", "verify" or the processing_error
	 * text. onPostExecute turns each of these into navigation, a dialog or error text.
	 */
	private void networkTask_facebookLogin(final AccessToken accessToken) {
		NetworkTask task = new NetworkTask(this)
		{
			@Override
			protected String doInBackground(Object ... params)
			{
				Comms comms = Comms.getObjInstance();
				String error = null;
				try
				{
					// The Facebook token is exchanged through Comms and the reply parsed as JSON.
					// Any parse error or missing required key is caught below and becomes
					// processing_error.
					String loginResult = comms.facebookLogin(accessToken.getToken()).getResponse();
					JSONObject jsonObj = new JSONObject(loginResult);

					// A reply with error_description is mapped to the no_email result.
					if (jsonObj.has("error_description"))
						error = "no_email";
					else {

						// save session and customer ID, and auto login token to prefs
						comms.setSessionToken(jsonObj.getString("access_token"));
						comms.setCustomerId(jsonObj.getString("id"));
						comms.setSilentLoginToken(jsonObj.getString("refresh_token"));
						comms.setExpiration(jsonObj.getString(".expires"));
						comms.saveCredentials();

						// save account info
						Account.getInstance().setId(jsonObj.getString("id"));
						Account.getInstance().setCurrentEmail(jsonObj.getString("CurrentEmail"));
						Account.getInstance().setFirstName(jsonObj.getString("FirstName"));
						Account.getInstance().setLastName(jsonObj.getString("LastName"));
						Account.getInstance().setAccountType(jsonObj.getString("AccountType"));
						Account.getInstance().setPreferredLanguage(jsonObj.getString("PreferredLanguage"));

						// MobilePhone is optional. optString gives an empty string when LoginType
						// is absent.
						if (jsonObj.has("MobilePhone"))
							Account.getInstance().setMobilePhone(jsonObj.getString("MobilePhone"));

						Account.getInstance().setLoginType(jsonObj.optString("LoginType"));

						// Any activation status other than "true", in any letter case, gives
						// verify. This happens after all the data has been saved.
						if (!jsonObj.getString("AccountActivationStatus").equalsIgnoreCase("true")) {
							error = "verify";
						}

					}
				}
				catch (Exception e) { error = getString(R.string.processing_error); }

				return error;
			}

			@Override
			protected void onProgressUpdate(String ... values)
			{

			}

			@Override
			protected void onPostExecute(String result) {
				// stop animating spinner
				if (loadSpinner != null && inviteId == null) {
					loadSpinner.clearAnimation();
					loadSpinner.setVisibility(View.INVISIBLE);
				}

				if (result == null) {
					if (inviteId != null) {
						networkTask_acceptInvite();
					}
					else {
						// Closes this activity, which returns to the activity beneath it on the
						// back stack.
						finish();
					}
				}
				else if (result.equals("no_email")) {
					new AlertDialog.Builder(LogInActivity.this)
                            .setMessage(R.string.no_email_facebook)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ((TextView)findViewById(R.id.errorLogIn)).setText("");
                                }
                            }).create().show();
				} else if (result.equals("verify")) {
					Intent intent = new Intent(LogInActivity.this, CreateAccountActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("verify", true);
					intent.putExtras(b);
					startActivity(intent);
					
				} else {
					((TextView)findViewById(R.id.errorLogIn)).setText(result);
				}
			}
		};
		// The activity is passed as the only parameter; doInBackground does not read its params.
		task.execute(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs 'app activate' App Event.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only when the email form is visible. An absent key reads as false on
		// restore, which shows the button panel.
		if (findViewById(R.id.wiser_sign_in_layout).getVisibility() == View.VISIBLE) {
			outState.putBoolean("emailLogin", true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The views are non-null only after onCreate. When AccountExists holds an email, the email
		// form is opened with that email filled in, the password field focused and the
		// account_exists message shown. The singleton is then cleared so this happens only once.
		if (email != null && password != null && errorText != null && AccountExists.getInstance().getEmail() != null) {
			findViewById(R.id.wiser_sign_in_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.create_account_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
			findViewById(R.id.login_button_layout).setVisibility(View.INVISIBLE);
			email.setText(AccountExists.getInstance().getEmail());
			password.requestFocus();
			errorText.setText(R.string.account_exists);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.login_layout).getWindowToken(), 0);
			AccountExists.getInstance().clear();
		}
	}

	private boolean correctLoginForm(String un) {
        // Local part of allowed symbols, then @, then dot-separated domain labels that start and
        // end with a letter or digit and are at most 63 characters long. "a@b" matches, while
        // "a@-b" and "a@b." fail.
        Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");
        Matcher m = p.matcher(un);
        
		return m.matches();		
	}

	private boolean login(AccessToken facebookAccessToken) {
		// Returns true once a login task has started. With no active network it returns false and
		// shows a non-cancelable Retry dialog.
		ConnectivityManager conMgr = (ConnectivityManager)	getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		
		if (netInfo != null) {
			
			// animate spinner
			loadSpinner = (ImageView)findViewById(R.id.login_load);
			((TextView)findViewById(R.id.errorLogIn)).setText("");
			// The spinner is shown and rotated here; the task's onPostExecute or the invite task
			// stops it.
			loadSpinner.setVisibility(View.VISIBLE);
			Animation rot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.refresh_rotate);
			loadSpinner.startAnimation(rot);			
			
			// A non-null Facebook token picks the Facebook path; null picks email and password.
			if (facebookAccessToken != null) {
				networkTask_facebookLogin(facebookAccessToken);
			} else {
				networkTask_login();
			}

			return true;
		}
		else {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			AlertDialog alert = alertBuilder.create();
			alert.setTitle(getString(R.string.no_network_connection));
			alert.setMessage(getString(R.string.ensure_connection_active));
			alert.setCancelable(false);
			alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry always calls login(null), the password path, whichever path was tried
					// first.
					login(null);
				}
			});
			// show the dialog
			alert.show();
		}
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// With the email form showing, Back returns to the button panel using the reversed fades
		// and clears the error text. Otherwise it starts MainActivity with an EXIT extra and
		// CLEAR_TOP, which removes the activities above an existing MainActivity in the task.
		if (findViewById(R.id.wiser_sign_in_layout).getVisibility() == View.VISIBLE) {
			findViewById(R.id.wiser_sign_in_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.create_account_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.forgot_password_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.login_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.wiser_sign_in_layout).startAnimation(fadeOut);
			findViewById(R.id.create_account_button).startAnimation(fadeOut);
			findViewById(R.id.forgot_password_button).startAnimation(fadeOut);
			findViewById(R.id.login_button_layout).startAnimation(fadeIn);
			((TextView)findViewById(R.id.errorLogIn)).setText("");
		}
		else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("EXIT", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the Facebook SDK so the login finishes and the registered callbacks
		// run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void networkTask_login() {
		// get email and password
		final String un = ((EditText)findViewById(R.id.login_email)).getText().toString();
		final String pw = ((EditText)findViewById(R.id.login_password)).getText().toString();

		NetworkTask task = new NetworkTask(this)
		{

			@Override
			protected String doInBackground(Object ... params)
			{
				String error = null;
				Comms comms = Comms.getObjInstance();
				try
				{
					String loginResult = comms.login(un, pw).getResponse();
					JSONObject jsonObj = new JSONObject(loginResult);

					// error_description in the token reply means the credentials were rejected, so
					// password_incorrect is returned.
					if (jsonObj.has("error_description")) {
						error = getString(R.string.password_incorrect);
					}
					else {

						// The account rollup is loaded before any credentials are saved. A server
						// exception reply returns "500" and an error_description returns
						// processing_error, and both return early without storing tokens. An
						// unparsable rollup is only printed, and the login carries on.
						String loadResult = Comms.getObjInstance().loadAccountRollup().getResponse();
						try {
							JSONObject jsonObjAccount = new JSONObject(loadResult);
							if (jsonObjAccount.has("Message") && jsonObjAccount.has("ExceptionMessage"))
								return "500";
							if (jsonObjAccount.has("error_description"))
								return getString(R.string.processing_error);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// save session and customer ID, and auto login token to prefs
						comms.setSessionToken(jsonObj.getString("access_token"));
						comms.setCustomerId(jsonObj.getString("id"));
						comms.setSilentLoginToken(jsonObj.getString("refresh_token"));
						comms.setExpiration(jsonObj.getString(".expires"));
						comms.saveCredentials();

						// save account info
						Account.getInstance().setId(jsonObj.getString("id"));
						Account.getInstance().setCurrentEmail(jsonObj.getString("CurrentEmail"));
						Account.getInstance().setFirstName(jsonObj.getString("FirstName"));
						Account.getInstance().setLastName(jsonObj.getString("LastName"));
						Account.getInstance().setAccountType(jsonObj.getString("AccountType"));
						Account.getInstance().setPreferredLanguage(jsonObj.getString("PreferredLanguage"));

						if (jsonObj.has("MobilePhone"))
							Account.getInstance().setMobilePhone(jsonObj.getString("MobilePhone"));

						Account.getInstance().setLoginType(jsonObj.optString("LoginType"));

						// As on the Facebook path, an inactive account gives verify after its data
						// has been saved.
						if (!jsonObj.getString("AccountActivationStatus").equalsIgnoreCase("true")) {
							error = "verify";
						}

					}
				}
				catch (Exception e) { error = getString(R.string.processing_error); }

				return error;
			}

			@Override
			protected void onProgressUpdate(String ... values)
			{

			}

			@Override
			protected void onPostExecute(String result) {
				// stop animating spinner
				if (loadSpinner != null && inviteId == null) {
					loadSpinner.clearAnimation();
					loadSpinner.setVisibility(View.INVISIBLE);
				}
				
				// alert error
				if (result == null) {
					if (inviteId != null) {
						networkTask_acceptInvite();
					}
					else {

						// Starts MainActivity without finishing this activity.
						Intent intent = new Intent(LogInActivity.this, MainActivity.class);
						startActivity(intent);

					}
				} else if (result.equals("verify")) {
					Intent intent = new Intent(LogInActivity.this, CreateAccountActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("verify", true);
					intent.putExtras(b);
					startActivity(intent);
					
				} else {
					// "500" parses and shows the generic alert. Text results such as
					// password_incorrect fail to parse, so the catch shows them as error text.
					try {
						if (Integer.parseInt(result) == 500) {
							showLoginErrorAlert();
						}
					} catch (Exception e) {
						Log.e(TAG, "onPostExecute: invalid error ");
						((TextView) findViewById(R.id.errorLogIn)).setText(result);
					}
				}
			}
		};
		task.execute(this);
	}

	public void networkTask_acceptInvite() {
		NetworkTask task = new NetworkTask(this)
		{
			// Comms is fetched when the task object is created.
			Comms comms = Comms.getObjInstance();
			
			@Override
			protected void onPreExecute() {
				// Sends an analytics event before the background work. This needs the application
				// to be a TrackApplication.
				Tracker t = ((TrackApplication) ((LogInActivity) mContext).getApplication()).getTracker(
	                TrackApplication.TrackerName.APP_TRACKER);

			    t.send(new HitBuilders.EventBuilder()
			            .setCategory("Invite")
			            .setAction("Accept")
			            .setLabel("Wiser Air")
			            .build());
			}
			
			@Override
			protected String doInBackground(Object ... params)
			{
				String error = null;
				
				try {
					// accept invite
					if (inviteId != null) {
						// A missing invite is detected by the substring "Invite not found." in the
						// reply. Any exception's text becomes the result instead.
						String loadResult = comms.acceptInvite(inviteId).getResponse();
						if (loadResult.contains("Invite not found.")) {
							error = "invite_not_found";
						}
					}
				}
				catch (Exception e) { error = e.toString(); }
				
				return error;
			}
			
			@Override
			protected void onProgressUpdate(String ... values)
			{

			}
			
			@Override
			protected void onPostExecute(String result) {
				// stop animating spinner
				if (loadSpinner != null) {
					loadSpinner.clearAnimation();
					loadSpinner.setVisibility(View.INVISIBLE);
				}
				if (result == null) {

					// The invite fields are cleared only on success. After a failure inviteId
					// stays set, so the next successful login tries the accept again.
					inviteId = null;
					inviteEmail = null;
					
					Toast.makeText((LogInActivity) mContext, getString(R.string.invite_accepted), Toast.LENGTH_SHORT).show();
				}
				else if (result.equals("invite_not_found")) {
					Log.d(TAG, "EXCEPTION: Could not find the invite in the database... " + result);
					Toast.makeText((LogInActivity) mContext, getString(R.string.could_not_locate_invitation), Toast.LENGTH_SHORT).show();
				}
				else {
					Log.d(TAG, "EXCEPTION: Exception thrown while accepting invite... " + result);
					Toast.makeText((LogInActivity) mContext, getString(R.string.error_occurred_accepting_invite), Toast.LENGTH_SHORT).show();
				}

				// MainActivity is started whatever the outcome of the accept.
				Intent intent = new Intent(LogInActivity.this, MainActivity.class);
				startActivity(intent);

			}
		};
		task.execute(this);
	}
}
