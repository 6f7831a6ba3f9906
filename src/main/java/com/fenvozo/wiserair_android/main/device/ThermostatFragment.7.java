package com.fenvozo.wiserair_android.main.device;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.NextAttribute;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;

/**
 * Thermostat screen fragment that also receives boost-adjust callbacks. Its nested dialogs reach
 * back into it through getParentFragment() and cast the result, so they must only be shown as
 * child fragments of a ThermostatFragment.
 */
public class ThermostatFragment extends MainActivity.WiserFragment
        implements BoostAdjustDialogFragment.BoostDialogListener {
    /**
     * Set by NowDialog.onCreateDialog to the dialog being built, so the parent can push updates to
     * the open dialog. Only the most recently created dialog is kept.
     */
    OnDialogUpdate onDialogUpdateInterface;
    /**
     * Its current page index selects the logical device that NextDialog reads and updates.
     */
    private ViewPager viewPager;

    /**
     * Dialog for the "next" setting. currentNext, startingNextState and startingNextOffset must be
     * set before it closes. The close handlers compare currentNext against the starting values to
     * decide which analytics events to send. A null currentNext throws inside the try and is only
     * logged.
     */
    public static class NextDialog extends DialogFragment {
        NextAttribute currentNext;
        String startingNextState;
        int startingNextOffset;

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            // Fades the parent's next_layout from white to the site's second colour. The listener
            // runs on every frame after start() returns, outside this try.
            try {
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getSecondColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            } catch (Exception e) {
                // Fallback when the animation cannot be set up: set the green background directly.
                // If even that fails, return skips restoring the text, the icon, the analytics and
                // the network update.
                try {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor(getResources().getColor(R.color.SENextGreen));
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment cancel... " + ex.toString());
                    return;
                }
            }

            // Runs whether the background was animated or set by the fallback.
            try {
                ((TextView)getParentFragment().getView().findViewById(R.id.next_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_status)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.white));

                // The icon is chosen by substring match on the shown status text, checked in the
                // order Away, Sleep, Home, Manual. Any other text gets the Off icon. The match is
                // against these literal English words, not the localized labels from getLabel.
                if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Away")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Away"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Sleep")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Sleep"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Home")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Home"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Manual")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Manual"));
                }else {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Off"));
                }

                // Analytics and the network update happen only when the device on the current
                // pager page is in "Schedule" control mode. Otherwise closing the dialog only
                // restyles the parent.
                if(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get((((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()))).getHmi().getControlMode().getValue().equals("Schedule")) {
                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                    // Profile-change event value: 1 for Away, 2 for Sleep, 0 for anything else,
                    // including Home. It is sent only when the profile differs from the one at
                    // open.
                    if(!currentNext.getValue().getProfile().equals(startingNextState)) {
                        String currentNextState = currentNext.getValue().getProfile();
                        int currentNextStateEnum = 0;
                        if(currentNextState.equals("Away"))
                            currentNextStateEnum = 1;
                        else if(currentNextState.equals("Sleep"))
                            currentNextStateEnum = 2;

                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(currentNextStateEnum)
                                        .build()
                        );
                    }

                    // Offset-change event, e.g. start 2 and now 3 gives +1 and value 3, while now
                    // 1 gives -1 and value 4. No change sends nothing. Values 3 and 4 share
                    // category, action and label with the profile values 0 to 2. One close can
                    // send both events.
                    int offsetDiff = currentNext.getValue().getOffset() - startingNextOffset;
                    if(offsetDiff > 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(3)
                                        .build()
                        );
                    } else if(offsetDiff < 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(4)
                                        .build()
                        );
                    }

                    ((ThermostatFragment) getParentFragment()).networkTask_setNext(currentNext, ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
                }

            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment cancel... " + e.toString());
            }

        }

        /**
         * When the dialog is cancelled, Android calls onCancel and then onDismiss. This body,
         * which mirrors onCancel, therefore also runs after a cancel, including the analytics and
         * networkTask_setNext.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            try {
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getSecondColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            } catch (Exception e) {
                try {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor(getResources().getColor(R.color.SENextGreen));
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment dismiss... " + ex.toString());
                    return;
                }
            }

            try {
                ((TextView)getParentFragment().getView().findViewById(R.id.next_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_status)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.white));

                if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Away")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Away"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Sleep")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Sleep"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Home")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Home"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains("Manual")) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Manual"));
                }else {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Off"));
                }

                if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get((((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()))).getHmi().getControlMode().getValue().equals("Schedule")) {
                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                    if(!currentNext.getValue().getProfile().equals(startingNextState)) {
                        String currentNextState = currentNext.getValue().getProfile();
                        int currentNextStateEnum = 0;
                        if(currentNextState.equals("Away"))
                            currentNextStateEnum = 1;
                        else if(currentNextState.equals("Sleep"))
                            currentNextStateEnum = 2;

                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(currentNextStateEnum)
                                        .build()
                        );
                    }

                    int offsetDiff = currentNext.getValue().getOffset() - startingNextOffset;
                    if(offsetDiff > 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(3)
                                        .build()
                        );
                    } else if(offsetDiff < 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(4)
                                        .build()
                        );
                    }

                    ((ThermostatFragment) getParentFragment()).networkTask_setNext(currentNext, ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
                }

            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment dismiss... " + e.toString());
            }
        }

        /**
         * Formats a temperature string for display. parseDouble throws on a null or non-numeric
         * input.
         */
        public String roundTemp(String temp) {
            String newTemp = "";
            // Fahrenheit keeps the first two characters of Double.toString, e.g. 72.0 gives "72".
            // This assumes a two-digit whole value.
            if(Account.getInstance().getTemperatureUnit().equals("F")) {
                newTemp = Double.toString((ThermostatFragment.round(Double.parseDouble(temp)))).substring(0, 2);
            } else {
                // Celsius is doubled before ThermostatFragment.round and halved after, and the
                // text is cut to four characters, e.g. "21.5". A result string shorter than four
                // characters makes substring throw.
                newTemp = Double.toString((ThermostatFragment.round(Double.parseDouble(temp)*2)/2)).substring(0, 4);
            }
            return newTemp;
        }

        /**
         * Maps a mode key to its localized label. Unknown keys, including case variants, get the
         * nullstr resource.
         */
        private String getLabel(String now) {
            if(now.equals("Home")) {
                return getString(R.string.home);
            } else if(now.equals("Away")) {
                return getString(R.string.away_now);
            } else if(now.equals("Sleep")) {
                return getString(R.string.sleep_now);
            } else if(now.equals("Manual")) {
                return getString(R.string.comfort);
            } else if(now.equals("Off")) {
                return getString(R.string.off);
            }
            return getString(R.string.nullstr);
        }

        /**
         * Maps a mode key to a one-character glyph string for the icon font loaded in NowDialog.
         * "HomeCircle" and "Leaf" return the same glyph. Unknown keys return null.
         */
        public String getIcon(String now) {
            if(now.equals("Home")) {
                return String.valueOf('\ue6d1');
            } else if(now.equals("Away")) {
                return String.valueOf('\ue6d9');
            } else if(now.equals("Sleep")) {
                return String.valueOf('\ue6c7');
            } else if(now.equals("Manual")) {
                return String.valueOf('\ue62a');
            } else if(now.equals("Off")) {
                return String.valueOf('\ue6da');
            } else if(now.equals("HomeCircle")) {
                return String.valueOf('\ue6d2');
            } else if(now.equals("AwayCircle")) {
                return String.valueOf('\ue6a1');
            } else if(now.equals("SleepCircle")) {
                return String.valueOf('\ue6d0');
            } else if(now.equals("Heat")) {
                return String.valueOf('\ue6d3');
            } else if(now.equals("Cool")) {
                return String.valueOf('\ue6d4');
            } else if(now.equals("Alert")) {
                return String.valueOf('\ue6d6');
            } else if(now.equals("Leaf")) {
                return String.valueOf('\ue6d2');
            }
            return null;
        }
    }

    /**
     * Dialog for picking the current mode (Home, Away, Sleep). It highlights the active one and
     * registers itself with the parent for updates.
     */
    public static class NowDialog extends DialogFragment implements OnDialogUpdate {
        private char degree = 0x00B0;

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Lato is applied to the labels and the icon font to the image views, which show
            // glyphs from getIcon.
            Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            Typeface schneiderFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");

            final Dialog diag = new Dialog(getActivity(), R.style.NowDialogTheme);
            diag.setContentView(R.layout.now_fragment);

            // Throws ClassCastException if the parent fragment is not a ThermostatFragment.
            ThermostatFragment thermostateParent = (ThermostatFragment) getParentFragment();
            thermostateParent.onDialogUpdateInterface = this;

            ((TextView)diag.findViewById(R.id.home_text)).setTypeface(arialReg);
            ((TextView)diag.findViewById(R.id.away_text)).setTypeface(arialReg);
            ((TextView)diag.findViewById(R.id.sleep_text)).setTypeface(arialReg);

            ((TextView)diag.findViewById(R.id.home_image)).setTypeface(schneiderFont);
            ((TextView)diag.findViewById(R.id.away_image)).setTypeface(schneiderFont);
            ((TextView)diag.findViewById(R.id.sleep_image)).setTypeface(schneiderFont);

            ((TextView)diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            ((TextView)diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            ((TextView)diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            inflateDialogData( diag);

            // Only the Home long press sets the selection before navigating. Returning false
            // leaves the long press unconsumed, so releasing it can also fire the click listener
            // set further down.
            diag.findViewById(R.id.home_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setSelctionHome(diag);
                    navigateToDeviceSettings(0);
                    return false;
                }
            });

            // This listener and the next two are replaced by the listeners set further down before
            // the dialog is returned. A view keeps only one click listener.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.home_layout).performClick();
                }
            });

            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.away_layout).performClick();
                }
            });

            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.sleep_layout).performClick();
                }
            });

            diag.findViewById(R.id.away_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    navigateToDeviceSettings(1);
                    return false;
                }
            });

            diag.findViewById(R.id.sleep_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    navigateToDeviceSettings(2);
                    return false;
                }
            });

            // The active mode is found by checking whether the parent's now_status text contains
            // the localized label, in the order Home, Away, Sleep. If none matches, nothing is
            // highlighted.
            if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                // If the site's primary colour cannot be read, the image falls back to the green
                // resource.
                try {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                // The active mode swaps its plain icon for the circled glyph, enlarged to 1.25
                // times its size.
                SpannableString span = new SpannableString(getIcon("HomeCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.home_image)).setText(span);

            } else if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Away"))) {
                try {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                SpannableString span = new SpannableString(getIcon("AwayCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.away_image)).setText(span);

            } else if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep"))) {
                try {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                SpannableString span = new SpannableString(getIcon("SleepCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.sleep_image)).setText(span);
            }

            // Final click handlers: record the selection, then close after a delay.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelctionHome(diag);
                    delayDismiss();
                }
            });
            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectionAway(diag);
                    delayDismiss();
                }
            });
            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelctionSleep(diag);
                    delayDismiss();
                }
            });

            // Closes without changing the selection.
            diag.findViewById(R.id.clear_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Window window = diag.getWindow();
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // anchor the dialog to the bottom left corner
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            window.setAttributes(windowParams);
            return diag;
        }
    }
}
