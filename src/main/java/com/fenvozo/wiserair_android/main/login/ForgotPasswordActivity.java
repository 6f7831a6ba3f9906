package com.fenvozo.wiserair_android.main.login;

import android.app.Activity;
import android.content.Context;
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
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.R;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Asks for the account's email and has the service mail a link to reset the password, then
 * returns to the login screen with the "forgot" extra, which says that the email was sent.
 */
public class ForgotPasswordActivity extends Activity {

    private static final String TAG = "ForgotPasswordActivity";

    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Locks the phone in portrait on phones only. Tablets still use all 4 rotations.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.forgot_password);

        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        final Typeface latoReg = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        final EditText email = (EditText) findViewById(R.id.forgot_email);
        email.setTypeface(latoReg);
        //This is the field that displays a message if the email isn't valid or the request failed
        message = (TextView) findViewById(R.id.forgot_message);
        message.setTypeface(latoReg);
        //This button asks the service to mail the reset link
        TextView send = (TextView) findViewById(R.id.forgot_send);
        send.setTypeface(latoReg);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (Pattern.compile(Constants.EMAIL_PATTERN).matcher(email.getText().toString()).matches()) {
                    networkTask_forgotPassword(email.getText().toString());
                } else {
                    message.setText(getString(R.string.invalid_email));
                }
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

    private void networkTask_forgotPassword(final String email) {
        NetworkTask task = new NetworkTask(ForgotPasswordActivity.this) {

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String errMsg = null;
                try {
                    String result = comms.forgotPassword(email).getResponse();
                    // The service answers an error with a Message, shown as it is.
                    if (result.contains(Constants.MESSAGE)) {
                        Log.d(TAG, "Unhandled response in forgot password... " + result);
                        errMsg = new JSONObject(result).optString(Constants.MESSAGE, getString(R.string.try_again_message));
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
                if (result == null) {
                    //Back to the login screen, which says that the email was sent
                    Intent loginIntent = new Intent(ForgotPasswordActivity.this, LogInActivity.class);
                    loginIntent.putExtra("forgot", true);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                    finish();
                } else
                    message.setText(result);
            }
        };
        task.execute(ForgotPasswordActivity.this);
    }
}
