/*
 * Shows the account verification page and polls the server until the account loads.
 * onActivityCreated posts a runnable on a main-thread Handler, and that runnable starts a network
 * task which fetches and parses the account in the background and replaces the shared Account
 * instance on success. On success the page advances: to MainActivity when the static verify flag
 * is set, otherwise to setup complete or site info, depending on whether the activity already has
 * sites. On failure the same runnable is reposted after two seconds, so polling repeats until a
 * load succeeds or the fragment is detached.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.models.Account;

public class VerificationFragment extends Fragment {

    private CreateAccountActivity mActivity;
    /**
     * The polling step, created only when the cached account is unverified; onPostExecute reposts
     * it after each failed load.
     */
    private Runnable verificationPoll;
    /**
     * Created in onActivityCreated on the main thread, so the runnables it posts run there.
     */
    private Handler messageHandler;


    public VerificationFragment() {
        // Required empty public constructor
    }

    public static VerificationFragment newInstance() {
        VerificationFragment fragment = new VerificationFragment();

        return fragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get tracker.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Account Verification");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Typeface regFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // Kept in an instance field, so it holds the CreateAccountActivity that created this
        // fragment's view.
        mActivity = (CreateAccountActivity)getActivity();

        View v = inflater.inflate(R.layout.account_verification, container, false);


        final TextView verifCode = (TextView) v.findViewById(R.id.verification_code);
        verifCode.setTypeface(regFont);
        verifCode.setTag("verification_tv");

        // The button label follows the code field: when the field is empty it reads resend email,
        // and when it holds any text it reads next.
        verifCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ((CreateAccountActivity) getActivity()).next.setText(R.string.resend_email);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(verifCode.getText().toString().length() > 0) {
                    ((CreateAccountActivity) getActivity()).next.setText(R.string.next);
                }
            }
        });

        TextView verifMessage = (TextView) v.findViewById(R.id.verification_message);
        // The static verify flag switches this message to the unverified-email text, and the same
        // flag decides where a successful poll leads.
        if(CreateAccountActivity.verify) {
            verifMessage.setText(R.string.unverified_email);
        }
        verifMessage.setTypeface(regFont);
        verifMessage.setTag("verification_message_tv");

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageHandler = new Handler();
        // Only an account whose cached status is unverified gets a poll runnable.
        if (!Account.getInstance().getAccountVerificationStatus()) {
            verificationPoll = new Runnable() {
                @Override
                public void run() {
                    networkTask_checkVerification();
                }
            };
        }
        messageHandler.post(verificationPoll);
    }

    public void networkTask_checkVerification(){
        NetworkTask networkTask = new NetworkTask(getActivity()) {

            String errorMessage = null;
            @Override
            protected String doInBackground(Object... arg0) {
                Comms objCall = Comms.getObjInstance();

                try {
                    Gson gson = new Gson();
                    // loadAccount runs on the task's background thread, and Gson parses the
                    // returned JSON into a new Account.
                    String json = objCall.loadAccount().getResponse();
                    Account localAccount = gson.fromJson(json, Account.class);
                    // A parsed account with no current email counts as a failed load and leaves
                    // the shared instance unchanged.
                    if (localAccount.getCurrentEmail() != null) {
                        Account.setInstance(localAccount);
                    }
                    else {
                        errorMessage = getString(R.string.processing_error);
                    }
                } catch (Exception e){
                    // If we have a Fragment and it's not added to its Activity don't try to display anything.
                    if (VerificationFragment.this.isAdded()) {
                        errorMessage = getString(R.string.processing_error);
                    }
                }
                // A null result means success; any non-null string makes onPostExecute schedule
                // another poll.
                return errorMessage;
            }

            //This is called every time a progress update happens
            protected void onProgressUpdate(String... message) {

            }

            // This is called when the return is ready
            @Override
            protected void onPostExecute(String error) {
                final Account localAccount = Account.getInstance();
                // Once the fragment is detached nothing happens here, and because nothing is
                // reposted, polling stops as well.
                if (isAdded()) {
                    if (error == null) {
                        if(CreateAccountActivity.verify) {
                            // CLEAR_TOP together with finish closes the account-creation flow
                            // behind MainActivity.
                            Intent i = new Intent(mActivity, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            mActivity.finish();
                        } else if (mActivity.getSites().size() > 0) {
                            // The setup complete page is paired with the page5 dot, and the site page below is
                            // paired with page3.
                            mActivity.goToPage(Constants.SETUP_COMPLETE_INDEX);
                            mActivity.title.setText(R.string.setup_complete);
                            mActivity.next.setText(R.string.done);
                            mActivity.page2.setImageResource(R.drawable.unselected_circle);
                            mActivity.page5.setImageResource(R.drawable.selected_circle);
                        }
                        else {
                            mActivity.goToPage(Constants.SITE_INFO_INDEX);
                            mActivity.next.setText(R.string.next);
                            mActivity.title.setText(R.string.about_your_home);
                            mActivity.page2.setImageResource(R.drawable.unselected_circle);
                            mActivity.page3.setImageResource(R.drawable.selected_circle);
                        }
                    } else {
                        // A failed load is retried 2000 ms later, meaning two seconds, using the
                        // same runnable.
                        messageHandler.postDelayed(verificationPoll, 2000);
                    }
                }
            }
        };
        // The fragment is passed as the task argument, and doInBackground does not read it.
        networkTask.execute(this);
    }
}
