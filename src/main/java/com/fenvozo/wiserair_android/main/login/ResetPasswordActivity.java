/*
 * Lets a user set a new password from a reset request. onCreate reads the account name, reset
 * token and creation value from the launching intent's extras and wires the change button. A click
 * checks the new password's form and its confirmation, then networkTask_resetPassword sends all
 * four values through Comms in a NetworkTask. A null result opens a success dialog that returns to
 * login; an error string is shown in the message field.
 */
package com.fenvozo.wiserair_android.main.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends Activity {

    private static final String TAG = "ResetPasswordActivity";

    /**
     * Static and set in onCreate; the click listener uses it to hide the keyboard before
     * validating, so it must be assigned before any click.
     */
    private static InputMethodManager imm = null;

    private TextView message;
    /**
     * Filled only from the extras "username", "pwtoken" and "dtcreate"; with no extras all three
     * stay null and are still sent to resetPassword.
     */
    String email, token, create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Locks the phone in portrait on phones only. Tablets still use all 4 rotations.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.reset_password);

        Bundle b = getIntent().getExtras();
        if (b!=null) {
            email = b.getString("username");
            token = b.getString("pwtoken");
            create = b.getString("dtcreate");
        }

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        final Typeface arialReg = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        final EditText password = (EditText) findViewById(R.id.password);
        password.setTypeface(arialReg);
        final EditText confPassword = (EditText) findViewById(R.id.password_conf);
        confPassword.setTypeface(arialReg);
        //This is the field that displays a message if the password entered isn't valid
        message = (TextView) findViewById(R.id.reset_password_message);
        //This button sends the password to be checked online
        TextView reset = (TextView) findViewById(R.id.change);
        reset.setTypeface(arialReg);
        // There are three outcomes. A valid password that matches its confirmation goes to the
        // server. A matching password that is empty or badly formed shows password_help. Anything
        // else shows password_mismatch. For example "abc12345" typed twice has no capital and
        // shows help, while "Abcdefg1" against "Abcdefg2" shows the mismatch text.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                //If the combination meets the requirements AND the passwords match
                if(password.getText() != null
                        && password.getText().toString().length() > 0
                        && correctPasswordForm(password.getText().toString())
                        && password.getText().toString().equals(confPassword.getText().toString())) {
                    //Send it to the server to check it
                    networkTask_resetPassword(password.getText().toString());
                }
                else if(password.getText().toString().equals(confPassword.getText().toString())) {
                    //Else display a help message on the password fields
                    message.setText(getString(R.string.password_help));
                }
                else
                    message.setText(getString(R.string.password_mismatch));
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    //Make sure that the password is at least 8 with at least 1 capital, 1 lower case, and 1 number
    private boolean correctPasswordForm(String pw) {
        // Each lookahead scans the whole input, requiring a digit, a lower case letter and a
        // capital, and .{8,30} between ^ and $ limits the total length to 8 to 30 characters.
        // "Passw0rd" passes at exactly 8, "password1" fails for lack of a capital, and a
        // 31-character input fails on length.
        Pattern p = Pattern.compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$");
        Matcher m = p.matcher(pw);
        return m.matches();
    }

    private void networkTask_resetPassword(final String password) {
        // doInBackground returns null on success or a message string on failure, and onPostExecute
        // branches on that value, so only a null return opens the success dialog.
        NetworkTask task = new NetworkTask(ResetPasswordActivity.this) {

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String errMsg = null;
                try {
                    // This is a substring test, so response text containing "OK" anywhere counts
                    // as success and anything else sets the retry message.
                    String regResult = comms.resetPassword(email, create, token, password).getResponse();
                    if(!regResult.contains("OK")) {
                        Log.d(TAG, "Unhandled response in forgot password... " + regResult);
                        errMsg = getString(R.string.try_again_message);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Exception in forgot password... " + e.toString());
                    errMsg = getString(R.string.try_again_message);
                }
                return errMsg;
            }

            @Override
            protected void onProgressUpdate(String... params) {

            }

            @Override
            protected void onPostExecute(String result) {
                //No errors
                if(result == null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ResetPasswordActivity.this);
                    alertBuilder.setTitle(getString(R.string.password_reset));
                    alertBuilder.setMessage(getString(R.string.password_reset_success));
                    // Not cancelable, so back or a touch outside cannot dismiss it; only the OK
                    // button leaves, and it goes to login.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //Returning to the login screen
                                    Intent loginIntent = new Intent(ResetPasswordActivity.this, LogInActivity.class);
                                    // With NEW_TASK plus CLEAR_TOP, if a LogInActivity already
                                    // sits in the task, the activities above it are cleared;
                                    // finish then removes this screen.
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(loginIntent);
                                    finish();
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                //Errors
                else
                    message.setText(result);
            }
        };
        // Starts the task; the password reaches doInBackground through the final parameter
        // captured by the anonymous class.
        task.execute(ResetPasswordActivity.this);
    }
}
