/*
 * Builds one settings dialog and picks its layout and buttons from a string tag set before the
 * dialog is shown. Save, Send, Yes, No and Cancel are reported back to the host activity through
 * SettingsDialogListener. Text-entry variants (names, mobile number, email, password, invite,
 * address) only collect input and hand a view to the host. The System Mode, Fan Mode, Fan Cycle
 * Duration and Eco IQ variants act directly: a tap updates the LogicalDevice cached in the Account
 * singleton's current site, refreshes the parent SettingsFragment's list, then starts a
 * NetworkTask that PUTs the device's HMI and stores the server's HMI back into the cache. setTag,
 * and setDeviceId for device dialogs, must be called before show(), because onCreateDialog and
 * createViewFromTag read both; SpinnerAdapter supplies the address dialog's country and state
 * pickers.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The host activity must implement SettingsDialogListener. The device-option variants cast
 * getParentFragment() to SettingsFragment and read its adapter field, so those dialogs must be
 * shown as children of a SettingsFragment.
 */
public class SettingsDialogFragment extends DialogFragment {
    private final String TAG = "SettingsDialogFragment";
    /**
     * Assigned in onAttach from the host activity. Every dialog button and every keyboard Done
     * handler calls through it, so it has to be set before any of them can fire.
     */
    SettingsDialogListener mListener;

    /**
     * Key passed to getLogicalDeviceByDeviceId in every device-specific branch and network task.
     * Account-level variants such as the name, email or password dialogs never read it, so it may
     * stay null for them.
     */
    String deviceId;
    /**
     * Selects the variant by exact, case-sensitive string comparison in onCreateDialog and
     * createViewFromTag. A null tag throws on the first equals call in onCreateDialog. A tag that
     * matches no branch gets a Save/Cancel dialog with no content view.
     */
    String tag;
    /**
     * Static so the static SpinnerAdapter can use it as well. It is reloaded from the font asset
     * on every onCreateDialog, so it is only set once at least one dialog of this class has been
     * created.
     */
    private static Typeface latoReg;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so
     * configuration is supplied afterwards through setTag and setDeviceId rather than constructor
     * parameters.
     */
    public SettingsDialogFragment(){
        //Required Empty Constructor
    }

    /**
     * Must be called before show() for the System Mode, Fan Mode, Fan Cycle Duration and Eco IQ
     * variants. Their setup code and click handlers look the device up with this value.
     */
    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    /**
     * Stores the variant key. This is separate from the FragmentManager tag passed to show(),
     * although the Fan Mode Cycle option passes the same string to both.
     */
    public void setTag(String t) { this.tag = t; }
    /**
     * Lets the host tell which variant raised a callback, since the listener methods receive only
     * the fragment and a view.
     */
    public String getDialogTag() { return this.tag; }

    /**
     * The view argument differs by variant. Delete confirmations pass null. Save, Send and
     * keyboard Done pass the content or root view, so the host can find every field. Cancel passes
     * one field: R.id.input, or R.id.first_name for Invite.
     */
    public interface SettingsDialogListener {
        public void onSettingsDialogPositiveClick(DialogFragment dialog, View view);
        public void onSettingsDialogNegativeClick(DialogFragment dialog, View view);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Instantiate the SettingsDialogListener so we can send events to the host
            mListener = (SettingsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        // Must be loaded before createViewFromTag runs, because every branch there applies this
        // typeface to its fields or option labels.
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // Use the appropriate builder to create a dialog with the tag of the pressed row
        if(tag.equals("Delete Account") || tag.equals("Delete Location") || tag.equals("Delete Device")) {
            int id = R.string.confirm_delete;

            if(tag.equals("Delete Location")) {
                id = R.string.confirm_site_delete;
            }
            if(tag.equals("Delete Device")) {
                id = R.string.confirm_dev_delete;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Both buttons pass a null view since nothing was typed. The host has to use
            // getDialogTag to know what to delete.
            builder.setMessage(id)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Send the positive button event back to right place
                            // i.e. FragmentActivity or containing Fragment
                            mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Send the negative button event back to right place
                            // i.e. FragmentActivity or containing Fragment
                            mListener.onSettingsDialogNegativeClick(SettingsDialogFragment.this, null);
                        }
                    });
            // Create the AlertDialog object and return it
            dialog = builder.create();
        }
        else {
            // Inflated once and captured by the button listeners below, so Save, Send and Cancel
            // report the same view the user edited.
            final View v = createViewFromTag();

            // These variants carry their own option buttons, which update the device, send the
            // request and dismiss on their own. That is why only Cancel is added here and no
            // positive button exists.
            if(tag.equals("System Mode") || tag.equals("Fan Mode") || tag.equals("Eco IQ")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setView(v)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Send the negative button event back to right place
                                // i.e. FragmentActivity or containing Fragment
                                mListener.onSettingsDialogNegativeClick(SettingsDialogFragment.this,
                                        v.findViewById(R.id.input));
                            }
                        });
                // Create the AlertDialog object and return it
                dialog = builder.create();
            }
            else if(tag.equals("Invite")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Send hands the host the whole invite view so it can read first_name, last_name
                // and email together.
                builder.setTitle(R.string.send_invite)
                        .setView(v)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Send the positive button event back to right place
                                // i.e. FragmentActivity or containing Fragment
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Send the negative button event back to right place
                                // i.e. FragmentActivity or containing Fragment
                                mListener.onSettingsDialogNegativeClick(SettingsDialogFragment.this,
                                        v.findViewById(R.id.first_name));
                            }
                        });
                // Create the AlertDialog object and return it
                dialog = builder.create();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Save reports the whole content view. For single-field layouts the host reads
                // R.id.input from it; Email adds input_two, Password adds input_two and
                // input_three, and Address holds its spinners and four text fields.
                builder.setView(v)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Send the positive button event back to right place
                                // i.e. FragmentActivity or containing Fragment
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Send the negative button event back to right place
                                // i.e. FragmentActivity or containing Fragment
                                mListener.onSettingsDialogNegativeClick(SettingsDialogFragment.this,
                                        v.findViewById(R.id.input));
                            }
                        });
                // Create the AlertDialog object and return it
                dialog = builder.create();
            }
        }

        // Every branch above assigns a built dialog, so the result is never null; only its content
        // view can be null.
        return dialog;
    }


    /**
     * Inflates and configures the content view for the current tag and wires any option buttons,
     * then returns that view, or null when no branch matches. Delete tags never reach here. Text
     * variants only set input types, hints and Done handlers. The device variants read the cached
     * LogicalDevice to decide what to show and attach handlers that change it.
     */
    private View createViewFromTag() {
        View v = null;
        // Used only by the address spinners to close the soft keyboard before their drop-down
        // lists open.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The address form has two spinners, for country and state, plus four plain text fields
        // whose values the host reads from the returned view.
        if (this.tag.equals("Address")) {
            SpinnerAdapter adapter;
            final Spinner country;
            final Spinner state;
            EditText text;

            v = getActivity().getLayoutInflater().inflate(R.layout.address_dialog, null);

            // SpinnerAdapter shows the given placeholder in place of the array's first entry until
            // the drop-down is first opened. The same local variable is then reused for the state
            // adapter.
            adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.countries), getString(R.string.Country));
            country = (Spinner) v.findViewById(R.id.country);
            country.setAdapter(adapter);
            // Making the spinner focusable in touch mode lets it take focus like a text field. The
            // focus listener below turns gaining that focus into opening the list.
            country.setFocusable(true);
            country.setFocusableInTouchMode(true);
            // requestFocus runs before the focus listener is attached, so this initial focus does
            // not pop the list open. The later state.requestFocus then takes focus from country,
            // and country's listener ignores the loss because hasFocus is false.
            country.requestFocus();
            country.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The id check limits the action to this spinner. The soft keyboard is hidden
                    // first so it does not cover the drop-down, then performClick opens the
                    // spinner's list as a tap would.
                    if(v.getId() == R.id.country && hasFocus) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        country.performClick();
                    }
                }
            });

            state = (Spinner) v.findViewById(R.id.state);
            adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item,
                    getResources().getStringArray(R.array.states), getString(R.string.State));
            state.setAdapter(adapter);
            state.setFocusable(true);
            state.setFocusableInTouchMode(true);
            state.requestFocus();
            state.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Same behaviour as the country spinner: hide the keyboard, then open the
                    // state list when it gains focus.
                    if(v.getId() == R.id.state && hasFocus) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        state.performClick();
                    }
                }
            });

            // The four free-text fields only get the typeface here. No input type, hint or Done
            // handler is set for them, so their layout values apply.
            text = (EditText) v.findViewById(R.id.address_1);
            text.setTypeface(latoReg);
            text = (EditText) v.findViewById(R.id.address_2);
            text.setTypeface(latoReg);
            text = (EditText) v.findViewById(R.id.city);
            text.setTypeface(latoReg);
            text = (EditText) v.findViewById(R.id.zip);
            text.setTypeface(latoReg);
        }

        else if(this.tag.equals("First Name") || this.tag.equals("Last Name")
                || this.tag.equals("Device Name") || this.tag.equals("Mobile Number")
                || this.tag.equals("Location Name") || this.tag.equals("Square Footage")) {
            // These six tags share the single-field layout and differ only in hint and input type.
            // Only Mobile Number gets the phone number formatting watcher.
            v = getActivity().getLayoutInflater().inflate(R.layout.single_text_dialog, null);
            ((EditText) v.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // Mobile Number replaces the capitalised-text input type with the phone keypad. The
            // 14-character length filter applies to the formatted text, so any brackets, spaces
            // and dashes that PhoneNumberFormattingTextWatcher inserts count against the limit.
            if(this.tag.equals("Mobile Number")) {
                ((TextView) v.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_PHONE);
                InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(14);
                ((EditText) v.findViewById(R.id.input)).setFilters(fArray);
                ((TextView) v.findViewById(R.id.input)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
            ((EditText) v.findViewById(R.id.input)).setHint(getStringFromTag(this.tag));
            ((EditText) v.findViewById(R.id.input)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if(actionId == EditorInfo.IME_ACTION_DONE) {
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v.getRootView());
                                SettingsDialogFragment.this.dismiss();
                                handled = true;
                            }
                            return handled;
                        }
                    });
        }
        else if(this.tag.equals("Email")) {
            // Email uses the two-field layout; both fields take the email input type, and the
            // second is hinted as a confirmation of the first.
            v = getActivity().getLayoutInflater().inflate(R.layout.double_text_dialog, null);
            ((EditText) v.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            ((EditText) v.findViewById(R.id.input_two)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            ((EditText) v.findViewById(R.id.input)).setHint(getString(R.string.email));
            ((EditText) v.findViewById(R.id.input)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input_two)).setHint(getString(R.string.Confirm)+" "+getString(R.string.email));
            ((EditText) v.findViewById(R.id.input_two)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input_two))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // The Done handler sits only on input_two, so pressing Done in the
                            // first field does not submit. Submitting from the second field passes
                            // the root view, which holds both fields.
                            if(actionId == EditorInfo.IME_ACTION_DONE) {
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v.getRootView());
                                SettingsDialogFragment.this.dismiss();
                                handled = true;
                            }
                            return handled;
                        }
                    });
        }
        else if(this.tag.equals("Invite")) {
            // IME_ACTION_NEXT on both name fields makes the keyboard's action key move on to the
            // following field. Only the email field submits on Done.
            v = getActivity().getLayoutInflater().inflate(R.layout.invite_text_dialog, null);
            ((EditText) v.findViewById(R.id.first_name)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            ((EditText) v.findViewById(R.id.first_name)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
            ((EditText) v.findViewById(R.id.first_name)).setHint(getString(R.string.first_name));
            ((EditText) v.findViewById(R.id.first_name)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.last_name)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            ((EditText) v.findViewById(R.id.last_name)).setImeOptions(EditorInfo.IME_ACTION_NEXT);
            ((EditText) v.findViewById(R.id.last_name)).setHint(getString(R.string.last_name));
            ((EditText) v.findViewById(R.id.last_name)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.email)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            ((EditText) v.findViewById(R.id.email)).setHint(getString(R.string.email));
            ((EditText) v.findViewById(R.id.email)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.email))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Done on the email field reports the root view holding all three
                            // invite fields, just as Send does, then dismisses.
                            if(actionId == EditorInfo.IME_ACTION_DONE) {
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v.getRootView());
                                SettingsDialogFragment.this.dismiss();
                                handled = true;
                            }
                            return handled;
                        }
                    });
        }
        else if(this.tag.equals("Password")) {
            // All three fields mask their text with PasswordTransformationMethod, which changes
            // how the text is displayed but not the input type. Done on the third field submits.
            v = getActivity().getLayoutInflater().inflate(R.layout.triple_text_dialog, null);
            ((EditText) v.findViewById(R.id.input))
                    .setTransformationMethod(PasswordTransformationMethod.getInstance());
            ((EditText) v.findViewById(R.id.input_two))
                    .setTransformationMethod(PasswordTransformationMethod.getInstance());
            ((EditText) v.findViewById(R.id.input_three))
                    .setTransformationMethod(PasswordTransformationMethod.getInstance());
            ((EditText) v.findViewById(R.id.input)).setHint(getString(R.string.Current_Password));
            ((EditText) v.findViewById(R.id.input)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input_two)).setHint(getString(R.string.new_password));
            ((EditText) v.findViewById(R.id.input_two)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input_three)).setHint(getString(R.string.Confirm)+" "+getString(R.string.new_password));
            ((EditText) v.findViewById(R.id.input_three)).setTypeface(latoReg);
            ((EditText) v.findViewById(R.id.input_three))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Done on the third field reports the root view containing all three
                            // password fields and closes the dialog.
                            if(actionId == EditorInfo.IME_ACTION_DONE) {
                                mListener.onSettingsDialogPositiveClick(SettingsDialogFragment.this, v.getRootView());
                                SettingsDialogFragment.this.dismiss();
                                handled = true;
                            }
                            return handled;
                        }
                    });
        }
        else if(this.tag.equals("System Mode")) {
            // Mode picker. Which of the five options are visible depends on the device's heating,
            // cooling and emergency-heat capability and on its Eco IQ state. The current mode is
            // coloured. Each option updates the cached device, refreshes the parent list, sends
            // the mode to the server and dismisses.
            v = getActivity().getLayoutInflater().inflate(R.layout.system_mode_dialog, null);
            final TextView emergencyHeatButton = (TextView) v.findViewById(R.id.emergency_heat_button);
            final TextView autoButton = (TextView) v.findViewById(R.id.auto_button);
            final TextView heatingButton = (TextView) v.findViewById(R.id.heating_button);
            final TextView coolingButton = (TextView) v.findViewById(R.id.cooling_button);
            final TextView offButton = (TextView) v.findViewById(R.id.off_button);
            // rule_1 is shown and hidden together with the emergency heat option, and rule_2 and
            // rule_3 together with the heating and cooling options. rule_4 keeps the visibility
            // set by the layout.
            final View rule1 = v.findViewById(R.id.rule_1);
            final View rule2 = v.findViewById(R.id.rule_2);
            final View rule3 = v.findViewById(R.id.rule_3);
            final View rule4 = v.findViewById(R.id.rule_4);

            // Only four options get the regular typeface; the emergency heat label keeps whatever
            // the layout sets.
            autoButton.setTypeface(latoReg);
            heatingButton.setTypeface(latoReg);
            coolingButton.setTypeface(latoReg);
            offButton.setTypeface(latoReg);

            // All capabilities start false. A device that is missing from the site or has no
            // Settings therefore matches none of the branches below, and every option keeps the
            // visibility the layout gives it.
            Boolean hasEmergencyHeat = false;
            Boolean hasHeating = false;
            Boolean hasCooling = false;

            LogicalDevice tempDevice = null;

            // Grab the Logical Device with the current device id
            if(Account.getInstance()!=null && Account.getInstance().getCurrentSite()!=null
                    && Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(this.deviceId)!=null) {
                tempDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(this.deviceId);
            }

            // Check emergency heat, cooling and heating capability by using the Settings of the Logical Device
            if(tempDevice!=null && tempDevice.getSettings()!=null) {
                LogicalDevice.Settings tempSettings = tempDevice.getSettings();
                // Capability attributes hold strings, and only the exact text "true" counts. Any
                // other value, or a missing attribute or value, leaves the capability off.
                if(tempSettings.getEmergencyHeatCapable()!=null && tempSettings.getEmergencyHeatCapable().getValue()!=null
                        && tempSettings.getEmergencyHeatCapable().getValue().equals("true")) {
                    hasEmergencyHeat = true;
                }
                if(tempSettings.getCoolingCapable()!=null && tempSettings.getCoolingCapable().getValue()!=null
                        && tempSettings.getCoolingCapable().getValue().equals("true")) {
                    hasCooling = true;
                }
                if(tempSettings.getHeatingCapable()!=null && tempSettings.getHeatingCapable().getValue()!=null
                        && tempSettings.getHeatingCapable().getValue().equals("true")) {
                    hasHeating = true;
                }
            }

            // Check the EcoIQ State and enable/disable layout attributes appropriately
            if(tempDevice!=null && tempDevice.getHmi()!=null && tempDevice.getHmi().getEcoIQState()!=null
                    && tempDevice.getHmi().getEcoIQState().getValue()!=null && (tempDevice.getHmi().getEcoIQState().getValue().equals("ENABLED")
                    || tempDevice.getHmi().getEcoIQState().getValue().equals("SUSPENDED"))) {
                // With Eco IQ active, a dual system only offers Auto and Off
                if(hasHeating && hasCooling) {
                    // Emergency heat is offered only on heating-capable devices; the cooling-only
                    // branch always hides it. This nested check repeats in all four heating
                    // branches, with and without Eco IQ.
                    if(hasEmergencyHeat) {
                        emergencyHeatButton.setVisibility((View.VISIBLE));
                        emergencyHeatButton.setClickable(true);
                        rule1.setVisibility(View.VISIBLE);
                    } else {
                        emergencyHeatButton.setVisibility((View.GONE));
                        emergencyHeatButton.setClickable(false);
                        rule1.setVisibility(View.GONE);
                    }
                    autoButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    heatingButton.setVisibility((View.GONE));
                    coolingButton.setVisibility((View.GONE));
                    rule2.setVisibility(View.GONE);
                    rule3.setVisibility(View.GONE);
                    autoButton.setClickable(true);
                    offButton.setClickable(true);
                    heatingButton.setClickable(false);
                    coolingButton.setClickable(false);
                } else if(hasHeating) {
                    if(hasEmergencyHeat) {
                        emergencyHeatButton.setVisibility((View.VISIBLE));
                        emergencyHeatButton.setClickable(true);
                        rule1.setVisibility(View.VISIBLE);
                    } else {
                        emergencyHeatButton.setVisibility((View.GONE));
                        emergencyHeatButton.setClickable(false);
                        rule1.setVisibility(View.GONE);
                    }
                    heatingButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    autoButton.setVisibility((View.GONE));
                    coolingButton.setVisibility((View.GONE));
                    rule2.setVisibility(View.GONE);
                    rule3.setVisibility(View.GONE);
                    heatingButton.setClickable(true);
                    offButton.setClickable(true);
                    autoButton.setClickable(false);
                    coolingButton.setClickable(false);
                } else if(hasCooling) {
                    coolingButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    autoButton.setVisibility((View.GONE));
                    heatingButton.setVisibility((View.GONE));
                    rule2.setVisibility(View.GONE);
                    rule3.setVisibility(View.GONE);
                    coolingButton.setClickable(true);
                    offButton.setClickable(true);
                    autoButton.setClickable(false);
                    heatingButton.setClickable(false);
                    emergencyHeatButton.setVisibility((View.GONE));
                    emergencyHeatButton.setClickable(false);
                    rule1.setVisibility(View.GONE);
                }
            } else {
                // With Eco IQ neither ENABLED nor SUSPENDED, a dual system shows Auto, Heating,
                // Cooling and Off with their rules. The single-capability branches below match the
                // Eco IQ ones, so Eco IQ only narrows the dual-capability case.
                if(hasHeating && hasCooling) {
                    if(hasEmergencyHeat) {
                        emergencyHeatButton.setVisibility((View.VISIBLE));
                        emergencyHeatButton.setClickable(true);
                        rule1.setVisibility(View.VISIBLE);
                    } else {
                        emergencyHeatButton.setVisibility((View.GONE));
                        emergencyHeatButton.setClickable(false);
                        rule1.setVisibility(View.GONE);
                    }
                    autoButton.setVisibility((View.VISIBLE));
                    heatingButton.setVisibility((View.VISIBLE));
                    coolingButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    rule2.setVisibility(View.VISIBLE);
                    rule3.setVisibility(View.VISIBLE);
                    autoButton.setClickable(true);
                    heatingButton.setClickable(true);
                    coolingButton.setClickable(true);
                    offButton.setClickable(true);
                } else if(hasHeating) {
                    if(hasEmergencyHeat) {
                        emergencyHeatButton.setVisibility((View.VISIBLE));
                        emergencyHeatButton.setClickable(true);
                        rule1.setVisibility(View.VISIBLE);
                    } else {
                        emergencyHeatButton.setVisibility((View.GONE));
                        emergencyHeatButton.setClickable(false);
                        rule1.setVisibility(View.GONE);
                    }
                    heatingButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    autoButton.setVisibility((View.GONE));
                    coolingButton.setVisibility((View.GONE));
                    rule2.setVisibility(View.GONE);
                    rule3.setVisibility(View.GONE);
                    heatingButton.setClickable(true);
                    offButton.setClickable(true);
                    autoButton.setClickable(false);
                    coolingButton.setClickable(false);
                } else if(hasCooling) {
                    coolingButton.setVisibility((View.VISIBLE));
                    offButton.setVisibility((View.VISIBLE));
                    autoButton.setVisibility((View.GONE));
                    heatingButton.setVisibility((View.GONE));
                    rule2.setVisibility(View.GONE);
                    rule3.setVisibility(View.GONE);
                    coolingButton.setClickable(true);
                    offButton.setClickable(true);
                    autoButton.setClickable(false);
                    heatingButton.setClickable(false);
                    emergencyHeatButton.setVisibility((View.GONE));
                    emergencyHeatButton.setClickable(false);
                    rule1.setVisibility(View.GONE);
                }
            }

            // Highlight the currently selected System Mode
            try {
                // Exactly one option is coloured. The mode string is compared exactly with Auto,
                // Cooling and Heating, and any other value colours Off. For example, a mode of
                // "Heating" colours the heating label, while "heating" colours Off.
                if(tempDevice!=null && tempDevice.getMode()!=null && tempDevice.getMode().getValue()!=null) {
                    String deviceMode = tempDevice.getMode().getValue();
                    // A tertiary colour of 0 is treated as unset, and the green colour resource is
                    // used instead. The same rule recurs in the fan and Eco IQ dialogs.
                    if(Account.getInstance().getCurrentSite().getTertColor() != 0) {
                        int color = Account.getInstance().getCurrentSite().getTertColor();
                        if (deviceMode.equals("Auto"))
                            autoButton.setTextColor(color);
                        else if (deviceMode.equals("Cooling"))
                            coolingButton.setTextColor(color);
                        else if (deviceMode.equals("Heating"))
                            heatingButton.setTextColor(color);
                        else
                            offButton.setTextColor(color);
                    } else {
                        int color = getResources().getColor(R.color.SENowGreen);
                        if (deviceMode.equals("Auto"))
                            autoButton.setTextColor(color);
                        else if (deviceMode.equals("Cooling"))
                            coolingButton.setTextColor(color);
                        else if (deviceMode.equals("Heating"))
                            heatingButton.setTextColor(color);
                        else
                            offButton.setTextColor(color);
                    }
                }
            } catch (Exception ex) {
                // Any failure here, such as a null current site, only skips the highlight; the
                // dialog still opens with every visibility already set.
                Log.d(TAG, "EXCEPTION: Unable to set the color of the selected System Mode..." +
                        ex.toString());
            }

            // Get the current Mode of the Logical Device
            Attribute tempAttribute = null;
            // The handlers below change the mode through this attribute and then refresh the
            // parent list. When the device or its mode is missing they skip the local update but
            // still send the request.
            if(tempDevice!=null && tempDevice.getMode()!=null) {
                tempAttribute = tempDevice.getMode();
            }
            // Anonymous listener classes can only capture final locals, hence these copies of the
            // values computed above.
            final Attribute finalAttribute = tempAttribute;
            final LogicalDevice finalTempDevice = tempDevice;
            final Boolean finalHasCooling = hasCooling;
            final Boolean finalHasHeating = hasHeating;
            emergencyHeatButton.setOnClickListener(new View.OnClickListener() {
                // Kept as a field of the listener and starting at Auto. It becomes Heating only
                // when the current mode is set, is not Auto, and the device lacks heating or
                // cooling. For example, a heating-only device in Off records Heating, while a dual
                // system in Cooling records Auto.
                String newValue = "Auto";
                @Override
                public void onClick(View view) {
                    try{
                        if(finalAttribute!=null) {
                            if(finalAttribute.getValue()!=null && !finalAttribute.getValue().equals("Auto")) {
                                if(!finalHasCooling || !finalHasHeating) {
                                    newValue = "Heating";
                                }
                            }

                            finalAttribute.setValue(newValue);

                            // Update the EmergencyHeat field to true
                            if(finalTempDevice!=null && finalTempDevice.getHmi()!=null
                                    && finalTempDevice.getHmi().getEmergencyHeat()!=null) {
                                // Marks emergency heat on in the device's HMI. The mode itself
                                // goes to the server below as the string Emergency Heat, which
                                // networkTask_setSystemMode resolves into Auto or Heating before
                                // sending.
                                finalTempDevice.getHmi().getEmergencyHeat().setValue("true");
                            }

                            // Refresh the page to show the selected option
                            ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        }
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set System Mode... " + ex.toString());
                    }
                    // Placed after the try so the request is sent even when the local update
                    // threw.
                    networkTask_setSystemMode(deviceId, "Emergency Heat");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            // Auto sets the cached mode and, if Eco IQ was SUSPENDED, sets it back to ENABLED and
            // logs an analytics Enable event.
            autoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(finalAttribute!=null) {
                            finalAttribute.setValue("Auto");

                            // If EcoIQ mode is suspended, make it active
                            if(finalTempDevice!=null && finalTempDevice.getHmi()!=null) {
                                LogicalDevice.HMI tempHmi = finalTempDevice.getHmi();
                                if(tempHmi.getEcoIQState()!=null && tempHmi.getEcoIQState().getValue()!=null &&
                                        tempHmi.getEcoIQState().getValue().equals("SUSPENDED")) {

                                    // The tracker comes from the application object, so the host
                                    // application class must be TrackApplication.
                                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                                            TrackApplication.TrackerName.APP_TRACKER);
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Eco IQ")
                                            .setAction("Enable")
                                            .setLabel("Wiser Air")
                                            .build());

                                    tempHmi.getEcoIQState().setValue("ENABLED");
                                }
                            }

                            // Refresh the page to show the selected option
                            ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        }
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set System Mode... " + ex.toString());
                    }
                    // Clears an emergency-heat flag that reads "true". This runs outside the try,
                    // so it happens even if the mode update failed. Heating and Cooling repeat the
                    // same check, while Off does it inside its try.
                    if(finalTempDevice!=null && finalTempDevice.getHmi()!=null
                            && finalTempDevice.getHmi().getEmergencyHeat()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue().equals("true"))
                        finalTempDevice.getHmi().getEmergencyHeat().setValue("false");
                    // Sent as Auto, which networkTask_setSystemMode logs as analytics value 0
                    // before the PUT.
                    networkTask_setSystemMode(deviceId, "Auto");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            heatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(finalAttribute!=null) {
                            finalAttribute.setValue("Heating");

                            // If EcoIQ mode is suspended, make it active
                            if(finalHasHeating && !finalHasCooling) {
                                if(finalTempDevice!=null && finalTempDevice.getHmi()!=null) {
                                    LogicalDevice.HMI tempHmi = finalTempDevice.getHmi();
                                    if(tempHmi.getEcoIQState()!=null && tempHmi.getEcoIQState().getValue()!=null &&
                                            tempHmi.getEcoIQState().getValue().equals("SUSPENDED")) {

                                        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                                                TrackApplication.TrackerName.APP_TRACKER);
                                        t.send(new HitBuilders.EventBuilder()
                                                .setCategory("Eco IQ")
                                                .setAction("Enable")
                                                .setLabel("Wiser Air")
                                                .build());

                                        tempHmi.getEcoIQState().setValue("ENABLED");
                                    }
                                }
                            }

                            // Refresh the page to show the selected option
                            ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        }
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set System Mode... " + ex.toString());
                    }
                    if(finalTempDevice!=null && finalTempDevice.getHmi()!=null
                            && finalTempDevice.getHmi().getEmergencyHeat()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue().equals("true"))
                        finalTempDevice.getHmi().getEmergencyHeat().setValue("false");
                    networkTask_setSystemMode(deviceId, "Heating");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            coolingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(finalAttribute!=null) {
                            finalAttribute.setValue("Cooling");

                            // If EcoIQ mode is suspended, make it active
                            if(!finalHasHeating && finalHasCooling) {
                                if(finalTempDevice!=null && finalTempDevice.getHmi()!=null) {
                                    LogicalDevice.HMI tempHmi = finalTempDevice.getHmi();
                                    if(tempHmi.getEcoIQState()!=null && tempHmi.getEcoIQState().getValue()!=null &&
                                            tempHmi.getEcoIQState().getValue().equals("SUSPENDED")) {

                                        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                                                TrackApplication.TrackerName.APP_TRACKER);
                                        t.send(new HitBuilders.EventBuilder()
                                                .setCategory("Eco IQ")
                                                .setAction("Enable")
                                                .setLabel("Wiser Air")
                                                .build());

                                        tempHmi.getEcoIQState().setValue("ENABLED");
                                    }
                                }
                            }

                            // Refresh the page to show the selected option
                            ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        }
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set System Mode... " + ex.toString());
                    }
                    if(finalTempDevice!=null && finalTempDevice.getHmi()!=null
                            && finalTempDevice.getHmi().getEmergencyHeat()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue()!=null 
                            && finalTempDevice.getHmi().getEmergencyHeat().getValue().equals("true"))
                        finalTempDevice.getHmi().getEmergencyHeat().setValue("false");
                    networkTask_setSystemMode(deviceId, "Cooling");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            // Off clears an emergency-heat flag and pauses an ENABLED Eco IQ to SUSPENDED, logging
            // a Pause event. A later Auto, or the single mode of a one-capability device, turns it
            // back to ENABLED.
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        if(finalAttribute!=null) {
                            finalAttribute.setValue("Off");

                            // Turn off emergency heat and, if EcoIQ mode is on, make it suspended
                            if(finalTempDevice!=null && finalTempDevice.getHmi()!=null) {
                                LogicalDevice.HMI tempHmi = finalTempDevice.getHmi();
                                if(tempHmi.getEmergencyHeat()!=null && tempHmi.getEmergencyHeat().getValue()!=null 
                                        && tempHmi.getEmergencyHeat().getValue().equals("true")) {
                                    tempHmi.getEmergencyHeat().setValue("false");
                                }
                                if(tempHmi.getEcoIQState()!=null && tempHmi.getEcoIQState().getValue()!=null &&
                                        tempHmi.getEcoIQState().getValue().equals("ENABLED")) {
                                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                                            TrackApplication.TrackerName.APP_TRACKER);
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Eco IQ")
                                            .setAction("Pause")
                                            .setLabel("Wiser Air")
                                            .build());

                                    tempHmi.getEcoIQState().setValue("SUSPENDED");
                                }
                            }

                            // Refresh the page to show the selected option
                            ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        }
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set System Mode... " + ex.toString());
                    }
                    // Sent even if the local update failed, as with the other options; the dialog
                    // closes right after the task starts.
                    networkTask_setSystemMode(deviceId, "Off");
                    SettingsDialogFragment.this.dismiss();
                }
            });
        }
        else if(this.tag.equals("Fan Mode")) {
            // Fan picker. It colours the current fan setting and shows Cycle only when the device
            // profile reports fan cycling. Auto and On send directly, while Cycle opens the
            // duration dialog, which sends the change.
            v = getActivity().getLayoutInflater().inflate(R.layout.fan_mode_dialog, null);
            final TextView autoButton = (TextView) v.findViewById(R.id.auto_button);
            final TextView cycleButton = (TextView) v.findViewById(R.id.cycle_button);
            final TextView onButton = (TextView) v.findViewById(R.id.on_button);
            final View rule1 = v.findViewById(R.id.rule_1);

            autoButton.setTypeface(latoReg);
            cycleButton.setTypeface(latoReg);
            onButton.setTypeface(latoReg);

            try{
                // Auto and Cycle are coloured on an exact match, and any other non-null value
                // colours On. A null device, fan or value throws, is logged, and leaves no option
                // coloured.
                if(Account.getInstance().getCurrentSite()!=null && Account.getInstance().getCurrentSite().getTertColor()!=0){
                    if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().getValue().equals("Auto"))
                        autoButton.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                    else if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().getValue().equals("Cycle"))
                        cycleButton.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                    else
                        onButton.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                }else{
                    if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().getValue().equals("Auto"))
                        autoButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                    else if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().getValue().equals("Cycle"))
                        cycleButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                    else
                        onButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                }
            }catch(Exception e){
                Log.d(TAG, "EXCEPTION: Exception thrown while trying to set selected fan mode to account's primary color..." + e.toString());
            }

            // Hide fan cycling option if necessary
            try {
                // Any failure while reading the profile is treated like no fan cycling, so Cycle
                // and its rule are hidden.
                if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(this.deviceId).getProfile().getHasFanCycling()){
                    rule1.setVisibility(View.VISIBLE);
                    cycleButton.setVisibility(View.VISIBLE);
                    cycleButton.setClickable(true);
                }else{
                    rule1.setVisibility(View.GONE);
                    cycleButton.setVisibility(View.GONE);
                    cycleButton.setClickable(false);
                }
            }catch(Exception e) {
                Log.d(TAG, "EXCEPTION: Exception trying to check if thermostat has fan cycling mode... " + e.toString());
                rule1.setVisibility(View.GONE);
                cycleButton.setVisibility(View.GONE);
                cycleButton.setClickable(false);
            }

            // Each option updates the cached fan value and refreshes the parent list first, then
            // sends the request even if that local step threw.
            autoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // The chained lookups throw if the site, device or fan attribute is
                        // missing; the catch only logs it.
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().setValue("Auto");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    networkTask_setFanMode(deviceId, "Auto");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            cycleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().setValue("Cycle");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    // Cycle sets only the cached value and sends nothing yet. This dialog closes
                    // and a Fan Cycle Duration dialog for the same device opens; its choice sends
                    // both the Cycle fan mode and the duration in one request.
                    SettingsDialogFragment.this.dismiss();
                    // The new dialog gets its variant tag and device id before show(), the order
                    // onCreateDialog needs, and is shown in this dialog's fragment manager.
                    DialogFragment fanCycleDialog = new SettingsDialogFragment();
                    ((SettingsDialogFragment)fanCycleDialog).setTag("Fan Cycle Duration");
                    ((SettingsDialogFragment)fanCycleDialog).setDeviceId(deviceId);
                    fanCycleDialog.show(SettingsDialogFragment.this.getFragmentManager(), "Fan Cycle Duration");
                }
            });
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getFan().setValue("On");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    // Sends On; the task copies timestamp, unit and writable flag from the
                    // device's mode attribute into the new fan attribute.
                    networkTask_setFanMode(deviceId, "On");
                    SettingsDialogFragment.this.dismiss();
                }
            });
        }
        else if(this.tag.equals("Fan Cycle Duration")) {
            // Offers the duration values 15, 30 and 45 and colours the current one.
            v = getActivity().getLayoutInflater().inflate(R.layout.fan_cycle_duration_dialog, null);
            final TextView cycle15Button = (TextView) v.findViewById(R.id.cycle_15_button);
            final TextView cycle30Button = (TextView) v.findViewById(R.id.cycle_30_button);
            final TextView cycle45Button = (TextView) v.findViewById(R.id.cycle_45_button);

            cycle15Button.setTypeface(latoReg);
            cycle30Button.setTypeface(latoReg);
            cycle45Button.setTypeface(latoReg);

            try {
                // Parsing and then formatting normalises the stored text to Java's double form.
                // For example, "15" and "15.0" both become "15.0" and colour the first option. Any
                // other number, such as 20, colours 45, and text that cannot be parsed throws,
                // leaving no option coloured.
                String curFanCycleDuration = String.valueOf(Double.parseDouble(Account.getInstance().getCurrentSite()
                        .getLogicalDeviceByDeviceId(this.deviceId).getHmi().getFanCycleDuration().getValue()));

                if(Account.getInstance().getCurrentSite()!=null && Account.getInstance().getCurrentSite().getTertColor()!=0){
                    if(curFanCycleDuration.equals("15.0")) {
                        cycle15Button.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                    }
                    else if(curFanCycleDuration.equals("30.0")) {
                        cycle30Button.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                    }
                    else {
                        cycle45Button.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
                    }
                }else{
                    if(curFanCycleDuration.equals("15.0")) {
                        cycle15Button.setTextColor(getResources().getColor(R.color.SENowGreen));
                    }
                    else if(curFanCycleDuration.equals("30.0")) {
                        cycle30Button.setTextColor(getResources().getColor(R.color.SENowGreen));
                    }
                    else {
                        cycle45Button.setTextColor(getResources().getColor(R.color.SENowGreen));
                    }
                }
            }catch(Exception e){
                Log.d(TAG, "EXCEPTION: Exception thrown while trying to set selected fan mode to account's primary color..." + e.toString());
            }

            // Each duration is stored and sent in the same "15.0" form that the highlight check
            // compares against.
            cycle15Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId)
                                .getHmi().getFanCycleDuration().setValue("15.0");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    networkTask_setFanCycling(deviceId, "15.0");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            cycle30Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // The cached value changes before the request, so the parent list shows 30
                        // straight away even while the PUT is still running.
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId)
                                .getHmi().getFanCycleDuration().setValue("30.0");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    networkTask_setFanCycling(deviceId, "30.0");
                    SettingsDialogFragment.this.dismiss();
                }
            });
            cycle45Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId)
                                .getHmi().getFanCycleDuration().setValue("45.0");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    networkTask_setFanCycling(deviceId, "45.0");
                    SettingsDialogFragment.this.dismiss();
                }
            });
        }
        else if(this.tag.equals("Eco IQ")) {
            // Eco IQ picker with an on and an off option. The on label reads On when the state is
            // ENABLED and Resume when it is SUSPENDED.
            v = getActivity().getLayoutInflater().inflate(R.layout.eco_iq_dialog, null);
            final TextView onButton = (TextView) v.findViewById(R.id.on_button);
            final TextView offButton = (TextView) v.findViewById(R.id.off_button);

            // Only heating and cooling capability are read here. They decide which system mode the
            // On option switches the device to.
            Boolean hasCooling = false;
            Boolean hasHeating = false;

            LogicalDevice tempDevice = null;

            // Grab the Logical Device with the current device id
            if(Account.getInstance()!=null && Account.getInstance().getCurrentSite()!=null
                    && Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(this.deviceId)!=null) {
                tempDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(this.deviceId);
            }

            // Check cooling and heating capability by using the Settings of the Logical Device
            if(tempDevice!=null && tempDevice.getSettings()!=null) {
                LogicalDevice.Settings tempSettings = tempDevice.getSettings();
                if(tempSettings.getCoolingCapable()!=null && tempSettings.getCoolingCapable().getValue()!=null
                        && tempSettings.getCoolingCapable().getValue().equals("true")) {
                    hasCooling = true;
                }
                if(tempSettings.getHeatingCapable()!=null && tempSettings.getHeatingCapable().getValue()!=null
                        && tempSettings.getHeatingCapable().getValue().equals("true")) {
                    hasHeating = true;
                }
            }

            final Boolean finalHasCooling = hasCooling;
            final Boolean finalHasHeating = hasHeating;
            // Read once at dialog creation for the label and colouring. The click handlers look
            // the device up again from the site.
            final LogicalDevice finalExtraLogicalDevice = tempDevice;

            onButton.setTypeface(latoReg);
            offButton.setTypeface(latoReg);

            try{
                if(Account.getInstance()!=null && Account.getInstance().getCurrentSite()!=null){
                    Site currentSite = Account.getInstance().getCurrentSite();
                    // Exactly one option is coloured: on for ENABLED or SUSPENDED, off for
                    // anything else, including a missing device, HMI or state.
                    if(finalExtraLogicalDevice!=null && finalExtraLogicalDevice.getHmi()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState().getValue()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState().getValue().equals("ENABLED")) {
                        onButton.setText(getString(R.string.on));
                        if(currentSite.getTertColor()!=0){
                            onButton.setTextColor(currentSite.getTertColor());
                        }else{
                            onButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                        }
                    } else if(finalExtraLogicalDevice!=null && finalExtraLogicalDevice.getHmi()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState().getValue()!=null
                            && finalExtraLogicalDevice.getHmi().getEcoIQState().getValue().equals("SUSPENDED")) {
                        onButton.setText(getString(R.string.resume));
                        if(currentSite.getTertColor()!=0){
                            onButton.setTextColor(currentSite.getTertColor());
                        }else{
                            onButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                        }
                    } else if(currentSite.getTertColor()!=0){
                        offButton.setTextColor(currentSite.getTertColor());
                    }else{
                        offButton.setTextColor(getResources().getColor(R.color.SENowGreen));
                    }
                }
            }catch(Exception e){
                // Unlike the other catches, this log omits the exception text. The dialog still
                // opens with the layout's labels.
                Log.d(TAG, "EXCEPTION: Unable to properly set up the Eco IQ Dialog in the Device Settings.");
            }

            v.findViewById(R.id.on_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // On sets the cached state to ENABLED, then adjusts the mode read from the
                        // HMI. A dual system not in Auto is switched to Auto. A device in Off
                        // becomes Heating when heating-only, Cooling when cooling-only, or Auto
                        // otherwise. For example, a cooling-only device in Off sends Cooling,
                        // while a heating-only device in Heating sends no mode change.
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getHmi()
                                .getEcoIQState().setValue("ENABLED");

                        // Default kept when an Off device reports neither capability. A dual
                        // system in Off is already handled by the first branch, since Off is not
                        // Auto.
                        String mode = "Auto";
                        if(finalHasCooling && finalHasHeating
                                && !Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getHmi().getMode().getValue().equals("Auto")) {
                            Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getHmi().getMode().setValue("Auto");
                            // Starts a separate system-mode request before any Eco IQ request is
                            // started below.
                            networkTask_setSystemMode(deviceId, "Auto");
                        } else if(Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getHmi().getMode().getValue().equals("Off")){

                            if(finalHasHeating && !finalHasCooling) mode = "Heating";
                            else if (finalHasCooling && !finalHasHeating) mode = "Cooling";
                            Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId)
                                    .getHmi().getMode().setValue(mode);
                            networkTask_setSystemMode(deviceId, mode);
                        }

                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                        // Grab the Logical Device with the current device id
                        LogicalDevice tempExtraDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);
                        // The physical Device record is read only for its site id and logical
                        // device ids, which the setup screen receives.
                        Device tempDevice = Account.getInstance().getCurrentSite().getDeviceById(deviceId);

                        // Open the Eco IQ setup when the comfort temperatures or the limit offset are not set yet
                        if(tempExtraDevice!=null && tempExtraDevice.getHmi()!=null
                                && tempExtraDevice.getHmi().getEcoIQState()!=null && tempExtraDevice.getHmi().getEcoIQState().getValue()!=null
                                && tempExtraDevice.getHmi().getEcoIQState().getValue().equals("ENABLED")
                                && tempExtraDevice.getSettings()!=null
                                && tempExtraDevice.getSettings().getEcoIQHeatingComfortTemperature()!=null
                                && tempExtraDevice.getSettings().getEcoIQHeatingComfortTemperature().getValue()!=null
                                && tempExtraDevice.getSettings().getEcoIQCoolingComfortTemperature()!=null
                                && tempExtraDevice.getSettings().getEcoIQCoolingComfortTemperature().getValue()!=null
                                && tempExtraDevice.getSettings().getEcoIQLimitOffset()!=null
                                && tempExtraDevice.getSettings().getEcoIQLimitOffset().getValue()!=null
                                && (Double.parseDouble(tempExtraDevice.getSettings().getEcoIQHeatingComfortTemperature().getValue())<=0
                                || Double.parseDouble(tempExtraDevice.getSettings().getEcoIQCoolingComfortTemperature().getValue())<=0
                                || Double.parseDouble(tempExtraDevice.getSettings().getEcoIQLimitOffset().getValue())==0)) {

                            // Setup opens only when all three settings are present and the heating
                            // or cooling comfort temperature is at most 0, or the limit offset is
                            // exactly 0. For example 0, 75 and 2 opens setup, while 68, 75 and 2
                            // sends ENABLED; any missing attribute or value also sends ENABLED. No
                            // Eco IQ request is sent from this path.
                            Intent i = new Intent(((SettingsFragment)getParentFragment()).getActivity(), EcoIQLifestyleActivity.class);
                            Bundle b = new Bundle();
                            b.putBoolean("setup", true);
                            b.putString("siteId", tempDevice.getSiteId());
                            // The first logical device id of the physical device is passed along,
                            // so the device must list at least one.
                            b.putString("logicalDeviceId", tempDevice.getLogicalDeviceIds().get(0));
                            i.putExtras(b);
                            startActivity(i);
                            SettingsDialogFragment.this.dismiss();
                        }
                        else{
                            // Otherwise the ENABLED state is sent, after any system-mode request
                            // started above.
                            networkTask_setEcoIQ(deviceId, "ENABLED");
                            SettingsDialogFragment.this.dismiss();
                        }
                    }catch (Exception ex){
                        // A failure anywhere in the handler, such as a missing HMI or mode, skips
                        // the requests and the dismissal, so the dialog stays open.
                        Log.d(TAG, "EXCEPTION: Unable to set Eco IQ Mode... " + ex.toString());
                    }
                }
            });

            // Off sends DISABLED, which is distinct from the SUSPENDED state set by the System
            // Mode Off option. The system mode is left as it is.
            v.findViewById(R.id.off_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId)
                                .getHmi().getEcoIQState().setValue("DISABLED");
                        ((SettingsFragment)getParentFragment()).adapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        Log.d(TAG, "EXCEPTION: Unable to set Fan Mode... " + ex.toString());
                    }
                    networkTask_setEcoIQ(deviceId, "DISABLED");
                    SettingsDialogFragment.this.dismiss();
                }
            });
        }

        // Null when the tag matched no branch; the builder then gets no content view.
        return v;
    }


    /**
     * Maps each of the six single-field tags to its hint string. Any other tag gets the nullstr
     * resource.
     */
    private String getStringFromTag(String tag) {
        String tagStr = tag.equals("First Name")  ? getString(R.string.first_name) :
                          tag.equals("Last Name") ? getString(R.string.last_name) :
                            tag.equals("Device Name") ? getString(R.string.Device_Name) :
                              tag.equals("Mobile Number") ? getString(R.string.mobile_num) :
                                tag.equals("Location Name") ? getString(R.string.Name) :
                                  tag.equals("Square Footage") ? getString(R.string.sq_ft_hint) :
                                    getString(R.string.nullstr);

        return tagStr;
    }

    /**
     * Sends a mode change in the background. onPreExecute logs an analytics event, and
     * doInBackground writes the mode into the device's HMI, PUTs it, and on success stores the
     * server's HMI back into the cached device and site. onPostExecute shows a toast on failure or
     * refreshes the settings list on success. A null result means success; any string is an error
     * text.
     */
    private void networkTask_setSystemMode(final String deviceId, final String modeSet){
        NetworkTask setSystemModeTask = new NetworkTask(getActivity()) {
            // Assigned in doInBackground from the current site.
            LogicalDevice logicalDevice;

            @Override
            protected void onPreExecute() {
                Tracker t = ((TrackApplication) SettingsDialogFragment.this.getActivity().getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                // Analytics values are Auto 0, Heating 1, Cooling 2, Off 3 and Emergency Heat 4.
                // Any other mode string leaves -1, and no event is sent.
                int value = -1;
                if(modeSet.equals("Auto")) {
                    value = 0;
                }
                else if(modeSet.equals("Heating")) {
                    value = 1;
                }
                else if(modeSet.equals("Cooling")) {
                    value = 2;
                }
                else if(modeSet.equals("Off")) {
                    value = 3;
                }
                else if(modeSet.equals("Emergency Heat")) {
                    value = 4;
                }
                if(value >= 0) {
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("System Mode")
                            .setAction("Update")
                            .setLabel("Wiser Air")
                            .setValue(value)
                            .build());
                }
            }

            @Override
            protected String doInBackground(Object... objs){
                String returnVal = null, loadResult = null;
                LogicalDevice.HMI hmi;
                JSONObject jsonObj;
                final Comms comms = Comms.getObjInstance();
                try{
                    // Grab the Logical Device with the current device id
                    logicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);

                    // Assign the Logical Device's HMI Settings to the hmi variable
                    hmi = logicalDevice.getHmi();

                    String newMode = modeSet;
                    // Emergency Heat, or a null mode, is never sent as given. It becomes Auto only
                    // when the HMI mode is set, is not Auto, and both capabilities read "true"; it
                    // becomes Heating in every other case. For example, a dual system in Cooling
                    // sends Auto, while a dual system already in Auto sends Heating.
                    if(newMode==null || newMode.equals("Emergency Heat")) {
                        Boolean coolingCap = false;
                        Boolean heatingCap = false;
                        if(hmi!=null && hmi.getMode()!=null && hmi.getMode().getValue()!=null &&
                                !hmi.getMode().getValue().equals("Auto") &&
                                logicalDevice.getSettings()!=null &&
                                logicalDevice.getSettings().getHeatingCapable()!=null &&
                                logicalDevice.getSettings().getCoolingCapable()!=null &&
                                logicalDevice.getSettings().getHeatingCapable().getValue()!=null &&
                                logicalDevice.getSettings().getCoolingCapable().getValue()!=null){
                            if(logicalDevice.getSettings().getHeatingCapable().getValue().equals("true"))
                                heatingCap = true;
                            if(logicalDevice.getSettings().getCoolingCapable().getValue().equals("true"))
                                coolingCap = true;
                        }
                        // If the HMI mode is Auto or any capability attribute is missing, both
                        // flags stay false, so Heating is sent.
                        if(coolingCap && heatingCap)
                            newMode = "Auto";
                        else
                            newMode = "Heating";
                    }
                    // Update the hmi's mode and place the attribute back in the Logical Device
                    hmi.setMode(new Attribute(newMode, logicalDevice.getMode().getTimestamp(),
                            logicalDevice.getMode().getUnit(), logicalDevice.getMode().isWritable()));

                    // Use the Comm's interface and pass the revised hmi
                    loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();
                    // Verify that an error hasn't occurred
                    jsonObj = new JSONObject(loadResult);
                    // The server signals failure through an error_description key in its JSON
                    // reply. Any reply without that key is treated as the updated HMI.
                    if (jsonObj.has("error_description")) {
                        //There's been an error
                        returnVal = "System mode for device " + deviceId + " could not be loaded. " +
                                "Please try again.";
                    } else {
                        // Gson parses the reply's text into a new HMI object, which replaces the
                        // one just sent. The device is then written back into the site by id.
                        Gson gson = new Gson();
                        // Assign the response to the Logical Device's hmi Settings
                        logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        //Replace the same Logical Device in the current Site to keep things consistent.
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(),logicalDevice);
                    }
                }catch(Exception ex){
                    // Any exception, including a missing site, device or HMI or a reply that is
                    // not JSON, becomes the error text, so onPostExecute shows the toast.
                    returnVal = ex.toString();
                }

                return returnVal;
            }

            @Override
            protected void onProgressUpdate(String... progress){
            }

            @Override
            protected void onPostExecute(String result){
                if(result!=null) {
                    // The dialog dismisses itself right after starting this task, so by now it may
                    // be detached. The toast needs an activity, hence the check.
                    if(SettingsDialogFragment.this.getActivity() != null){
                        Toast.makeText(SettingsDialogFragment.this.getActivity(),
                                getString(R.string.system_mode_error), Toast.LENGTH_SHORT).show();
                    }
                    // The log carries the full error text, while the user sees only the generic
                    // string resource.
                    Log.d(TAG, "EXCEPTION: Exception thrown in set System Mode... " + result);
                }else{

                    // The list is refreshed only while a fragment tagged Settings Fragment is
                    // visible in this fragment manager. The refresh itself goes through
                    // getParentFragment.
                    if(SettingsDialogFragment.this.getActivity() != null && SettingsDialogFragment.this.getFragmentManager() != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment") != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment").isVisible() ) {
                        ((SettingsFragment)SettingsDialogFragment.this.getParentFragment()).adapter.notifyDataSetChanged();
                    }
                }

            }

        };

        // The fragment is passed as the task argument, but doInBackground never reads its
        // parameters.
        setSystemModeTask.execute(this);
    }

    /**
     * Same flow as networkTask_setSystemMode but for the fan setting, and with no analytics event.
     * The new fan attribute copies timestamp, unit and writable flag from the device's mode
     * attribute.
     */
    private void networkTask_setFanMode(final String deviceId, final String modeSet){
        NetworkTask setFanModeTask = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... objs){
                String returnVal = null, loadResult = null;
                LogicalDevice.HMI hmi;
                LogicalDevice logicalDevice;
                JSONObject jsonObj;
                final Comms comms = Comms.getObjInstance();
                try{
                    // Grab the Logical Device with the current device id
                    logicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);

                    // Assign the Logical Device's HMI Settings to the hmi variable
                    hmi = logicalDevice.getHmi();

                    // Update the hmi's fan mode and place the attribute back in the Logical Device
                    hmi.setFan(new Attribute(modeSet, logicalDevice.getMode().getTimestamp(),
                            logicalDevice.getMode().getUnit(), logicalDevice.getMode().isWritable()));

                    // Use the Comm's interface and pass the revised hmi
                    loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();
                    // Verify that an error hasn't occurred
                    jsonObj = new JSONObject(loadResult);
                    // As in the mode task, a reply carrying error_description leaves the cached
                    // HMI untouched and returns the error text.
                    if (jsonObj.has("error_description")) {
                        //There's been an error
                        returnVal = "Fan mode for device " + deviceId + " could not be loaded. " +
                                "Please try again.";
                    } else {
                        Gson gson = new Gson();
                        // Assign the response to the Logical Device's hmi Settings
                        logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        //Replace the same Logical Device in the current Site to keep things consistent.
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(),logicalDevice);
                    }
                }catch(Exception ex){
                    returnVal = ex.toString();
                }

                return returnVal;
            }

            @Override
            protected void onProgressUpdate(String... progress){
            }

            @Override
            protected void onPostExecute(String result){
                // A non-null result is any error text; it triggers the fan-mode toast when an
                // activity is still attached.
                if(result!=null) {
                    if(SettingsDialogFragment.this.getActivity() != null){
                        Toast.makeText(SettingsDialogFragment.this.getActivity(),
                                getString(R.string.fan_mode_error), Toast.LENGTH_SHORT).show();
                    }
                    Log.d(TAG, "EXCEPTION: Exception thrown in set Fan Mode... " + result);
                }else{
                    if(SettingsDialogFragment.this.getFragmentManager() != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment") != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment").isVisible() ) {
                        ((SettingsFragment)SettingsDialogFragment.this.getParentFragment()).adapter.notifyDataSetChanged();
                    }
                }

            }

        };

        setFanModeTask.execute(this);
    }

    /**
     * Sends fan Cycle and the chosen duration in one HMI PUT. Both new attributes copy their
     * metadata from the existing fan and fan-cycle-duration attributes, so those must already
     * exist or the task fails with an exception.
     */
    private void networkTask_setFanCycling(final String deviceId, final String fanCycleDuration){
        NetworkTask setFanModeTask = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... objs){
                String returnVal = null, loadResult = null;
                LogicalDevice.HMI hmi;
                LogicalDevice logicalDevice;
                JSONObject jsonObj;
                final Comms comms = Comms.getObjInstance();
                try{
                    // Grab the Logical Device with the current device id
                    logicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);

                    // Assign the Logical Device's HMI Settings to the hmi variable
                    hmi = logicalDevice.getHmi();

                    // Set the fan to Cycle with the chosen duration and place the attributes back in the Logical Device
                    hmi.setFan(new Attribute("Cycle", logicalDevice.getFan().getTimestamp(),
                            logicalDevice.getFan().getUnit(), logicalDevice.getFan().isWritable()));
                    // The duration text is sent as given, for example "30.0", which matches the
                    // form the duration dialog compares against.
                    hmi.setFanCycleDuration(new Attribute(fanCycleDuration, logicalDevice.getHmi().getFanCycleDuration().getTimestamp(),
                            logicalDevice.getHmi().getFanCycleDuration().getUnit(), logicalDevice.getHmi().getFanCycleDuration().isWritable()));

                    // Use the Comm's interface and pass the revised hmi
                    loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();
                    // Verify that an error hasn't occurred
                    jsonObj = new JSONObject(loadResult);
                    if (jsonObj.has("error_description")) {
                        //There's been an error
                        returnVal = "Fan mode for device " + deviceId + " could not be loaded. " +
                                "Please try again.";
                    } else {
                        Gson gson = new Gson();
                        // Assign the response to the Logical Device's hmi Settings
                        logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        //Replace the same Logical Device in the current Site to keep things consistent.
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(),logicalDevice);
                    }
                }catch(Exception ex){
                    returnVal = ex.toString();
                }

                return returnVal;
            }

            @Override
            protected void onProgressUpdate(String... progress){
            }

            @Override
            protected void onPostExecute(String result){
                // Failure shows the fan-cycle-duration toast, which is distinct from the fan-mode
                // one, though the log line reads the same.
                if(result!=null) {
                    if(SettingsDialogFragment.this.getActivity() != null){
                        Toast.makeText(SettingsDialogFragment.this.getActivity(),
                                getString(R.string.fan_cycle_duration_error), Toast.LENGTH_SHORT).show();
                    }
                    Log.d(TAG, "EXCEPTION: Exception thrown in set Fan Mode... " + result);
                }else{
                    if(SettingsDialogFragment.this.getFragmentManager() != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment") != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment").isVisible() ) {
                        ((SettingsFragment)SettingsDialogFragment.this.getParentFragment()).adapter.notifyDataSetChanged();
                    }
                }

            }

        };

        setFanModeTask.execute(this);
    }

    /**
     * Sends an Eco IQ state change through the same PUT-and-replace flow as the other tasks.
     */
    private void networkTask_setEcoIQ(final String deviceId, final String ecoIQState) {
        // Looked up on the calling thread when the task is created, so a missing site throws here
        // rather than inside doInBackground.
        final LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);

        NetworkTask setEcoIQModeTask = new NetworkTask(getActivity()) {

            ProgressDialog pDialog = null;

            @Override
            protected void onPreExecute() {
                // The analytics action is Enable for ENABLED and Disable for any other state,
                // SUSPENDED included.
                String action = "Disable";
                if(ecoIQState!=null && ecoIQState.equals("ENABLED"))
                    action = "Enable";

                Tracker t = ((TrackApplication) SettingsDialogFragment.this.getActivity().getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Eco IQ")
                        .setAction(action)
                        .setLabel("Wiser Air")
                        .build());
            }

            @Override
            protected String doInBackground(Object... objs){
                String returnVal = null, loadResult = null;
                LogicalDevice.HMI hmi;
                JSONObject jsonObj;
                final Comms comms = Comms.getObjInstance();
                // If the device lookup returned null, the call below throws and the exception text
                // becomes the task's error result.
                try{
                    // Assign the Logical Device's HMI Settings to the hmi variable
                    hmi = logicalDevice.getHmi();

                    // Update the hmi's ecoiqmode and place the attribute back in the Logical Device
                    hmi.setEcoIQState(new Attribute(ecoIQState, logicalDevice.getMode().getTimestamp(),
                            logicalDevice.getMode().getUnit(), logicalDevice.getMode().isWritable()));

                    // Use the Comm's interface and pass the revised hmi
                    loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();
                    // Verify that an error hasn't occurred
                    jsonObj = new JSONObject(loadResult);
                    // An error reply leaves the cached HMI unchanged. The Eco IQ On path already
                    // set ENABLED locally before the request.
                    if (jsonObj.has("error_description")) {
                        //There's been an error
                        returnVal = "Eco IQ State for device " + deviceId + " could not be loaded. " +
                                "Please try again.";
                    } else {
                        Gson gson = new Gson();
                        // Assign the response to the Logical Device's hmi Settings
                        logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        //Replace the same Logical Device in the current Site to keep things consistent.
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(),logicalDevice);
                    }
                }catch(Exception ex){
                    returnVal = ex.toString();
                }

                return returnVal;
            }

            @Override
            protected void onProgressUpdate(String... progress){
            }

            @Override
            protected void onPostExecute(String result){
                if(null!=pDialog)
                    pDialog.dismiss();

                // Same handling as the other tasks: toast on error if still attached, otherwise
                // refresh the list while the Settings Fragment is visible.
                if(result!=null) {
                    if(SettingsDialogFragment.this.getActivity() != null){
                        Toast.makeText(SettingsDialogFragment.this.getActivity(),
                                getString(R.string.eco_iq_state_error), Toast.LENGTH_SHORT).show();
                    }
                    Log.d(TAG, "EXCEPTION: Exception thrown in set Eco IQ State... " + result);
                }else{

                    if(SettingsDialogFragment.this.getActivity() != null && SettingsDialogFragment.this.getFragmentManager() != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment") != null && SettingsDialogFragment.this.getFragmentManager().findFragmentByTag("Settings Fragment").isVisible() ) {
                        ((SettingsFragment)SettingsDialogFragment.this.getParentFragment()).adapter.notifyDataSetChanged();
                    }
                }

            }

        };

        setEcoIQModeTask.execute(this);
    }

    /**
     * Array adapter that shows a placeholder in the closed spinner until the drop-down is first
     * opened. The constructor overwrites item 0 of the passed array with the placeholder and keeps
     * the real first entry. getDropDownView puts that entry back once. Because it writes into the
     * array it was given, the caller's array changes too.
     */
    public static class SpinnerAdapter extends ArrayAdapter<String> {


        private String[] objects;
        private String firstElement;
        private boolean isFirstTime;
        private Context context;
        Hashtable<String,String> stateCodes;

        /**
         * The array must hold at least one entry, because setDefaultText reads and replaces the
         * first one at once.
         */
        public SpinnerAdapter(Context context, int textViewResourceId,
                              String[] objects, String defaultText) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.isFirstTime = true;
            this.context = context;
            stateCodes = new Hashtable<>();
            setDefaultText(defaultText);
        }

        /**
         * Must run after objects is assigned. An empty array throws here with an index error.
         */
        private void setDefaultText(String defaultText) {
            this.firstElement = objects[0];
            objects[0] = defaultText;
        }

        public Hashtable<String, String> getStateCodes() { return this.stateCodes; }

        /**
         * The closed spinner draws objects at the selected position. Before the first drop-down,
         * position 0 therefore shows the placeholder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            notifyDataSetChanged();
            View v = getCustomView(position, convertView, parent);
            ((TextView)v).setTextColor(getContext().getResources().getColor(R.color.gray));
            ((TextView)v).setTypeface(latoReg);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Restores the real first entry the first time the list opens, so the list shows the
            // full data. For example, with placeholder Country, a closed spinner at position 0
            // reads Country until the list is opened once; after that it shows the array's own
            // first entry.
            if(isFirstTime) {
                objects[0] = firstElement;
                isFirstTime = false;
            }
            View v = getCustomView(position, convertView, parent);
            ((TextView)v).setTextColor(getContext().getResources().getColor(R.color.gray));
            ((TextView)v).setTypeface(latoReg);
            return v;
        }

        /**
         * Inflates a new spinner_item row on every call without reusing convertView, and fills it
         * from objects rather than getItem, so the placeholder swap shows up here directly.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.spinner_text);
            label.setText(objects[position]);
            return row;
        }

    } // end class SpinnerAdapter
}
