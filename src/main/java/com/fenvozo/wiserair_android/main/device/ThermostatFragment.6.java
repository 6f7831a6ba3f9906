package com.fenvozo.wiserair_android.main.device;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.NextAttribute;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import java.util.Date;

/**
 * Thermostat screen. The ViewPager's current item is used as an index into the current site's
 * logical device list, so pager pages must follow the order of getLogicalDevices().
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {

    private ViewPager viewPager;
    /**
     * Degree sign, U+00B0, appended after rounded temperatures.
     */
    private char degree = (char) Integer.parseInt("00B0", 16);

    /**
     * Dialog for viewing and editing the next scheduled event of the device on the current pager
     * page. It reaches that device and the fragment's views through getParentFragment(), which is
     * cast to ThermostatFragment. It must therefore be shown from a ThermostatFragment's child
     * fragment manager, and that parent must have a created view.
     */
    public static class NextDialog extends DialogFragment
    {
        /**
         * Degree sign, U+00B0, appended after rounded setpoints in the status text.
         */
        private char degree = (char) Integer.parseInt("00B0", 16);
        NextAttribute currentNext;
        /**
         * The entry at index 2 of the next-4 schedule, or null. It is used as the upper bound when
         * moving the event later.
         */
        NextAttribute.NextEvent nextNext;
        String startingNextState;
        int startingNextOffset;




        /**
         * Builds the dialog for the next scheduled event, fills it with the current device's data
         * and sets up the click handlers for its views.
         *
         * @return the dialog to display
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Fonts are loaded from assets on every onCreateDialog call. schneiderFont supplies
            // the glyphs for the icon characters set on plus, minus and the profile images.
            final Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            final Typeface arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
            Typeface schneiderFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");

            // NextDialogTheme styles the dialog. The content comes from next_fragment.
            final Dialog diag = new Dialog(getActivity(), R.style.NextDialogTheme);
            diag.setContentView(R.layout.next_fragment);


            // Instantiating the starting variables.
            try
            {
                // Any failure along this lookup chain (no site, index out of range, missing HMI or
                // next attribute) lands in the catch below. The dialog still opens.
                currentNext = (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getNext();
                // Snapshots are taken before any button modifies currentNext, so they hold the
                // state the dialog opened with.
                startingNextState = currentNext.getValue().getProfile();
                startingNextOffset = currentNext.getValue().getOffset();
                // The upper bound for moving the event later is the entry at index 2 of the next-4
                // schedule. It is used only when that list exists and has more than two entries;
                // otherwise nextNext is null, and isWithinRange and setOffsetToPositiveLimit
                // receive null.
                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule().getValue().size()>2) nextNext = (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule().getValue().get(2));
                else nextNext = null;
            } catch (Exception e)
            {
                // This fallback gives the button handlers below an object to read and change
                // instead of a null currentNext. In this case nextNext is null, so there is no
                // later event to bound against.
                currentNext = new NextAttribute(new NextAttribute.NextEvent(), new Date().toString(), null, false);
                nextNext = null;
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set the currentNext attribute... " + e.toString());
            }

            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setTextOff(getString(R.string.off));
            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setTextOn(getString(R.string.on));


            // Instantiating Schedule Switch and Responsive UI
            try
            {
                ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setChecked((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule"));
                // The same four views are hidden or shown here and in the switch listener. Keep
                // the two lists in sync.
                if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule"))
                {
                    diag.findViewById(R.id.next_minute_layout).setVisibility(View.GONE);
                    diag.findViewById(R.id.profile_select_layout).setVisibility(View.GONE);
                    diag.findViewById(R.id.separator).setVisibility(View.GONE);
                    diag.findViewById(R.id.separator_two).setVisibility(View.GONE);
                }
                else
                {
                    diag.findViewById(R.id.next_minute_layout).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.profile_select_layout).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.separator_two).setVisibility(View.VISIBLE);
                }
            } catch (Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set schedule switch in Next Fragment... " + e.toString());
            }
            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The model and parent views are updated before the network call, so the screen
                // changes even if the request later fails.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                {
                    // This try only covers the model and UI update. The schedule network call
                    // after it runs even when this block throws, passing isChecked and the current
                    // page index.
                    try
                    {
                        (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().setValue("Manual");

                        // When the switch is off, the schedule controls are hidden and the parent
                        // shows the Off icon and label. When it is on, the controls come back and
                        // the parent's next status is rebuilt from currentNext.
                        if (!isChecked)
                        {
                            diag.findViewById(R.id.next_minute_layout).setVisibility(View.GONE);
                            diag.findViewById(R.id.profile_select_layout).setVisibility(View.GONE);
                            diag.findViewById(R.id.separator).setVisibility(View.GONE);
                            diag.findViewById(R.id.separator_two).setVisibility(View.GONE);
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Off"));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getString(R.string.schedule_off));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT));
                        }
                        else
                        {
                            diag.findViewById(R.id.next_minute_layout).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.profile_select_layout).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.separator_two).setVisibility(View.VISIBLE);
                            // nextTemp stays empty when the profile is not Home, Away or Sleep, or
                            // when the operating mode is neither Heating nor Cooling. In that case
                            // the status shows only the label. Otherwise it becomes ", " + rounded
                            // setpoint + degree sign, for example ", 21°" when roundTemp yields
                            // 21.
                            String nextTemp = "";
                            if (currentNext.getValue().getProfile().equals("Home"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeCoolSetpoint().getValue())) + degree;
                                }
                            }
                            else if (currentNext.getValue().getProfile().equals("Away"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayCoolSetpoint().getValue())) + degree;
                                }
                            }
                            else if (currentNext.getValue().getProfile().equals("Sleep"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepCoolSetpoint().getValue())) + degree;
                                }
                            }
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon(currentNext.getValue().getProfile()));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel(currentNext.getValue().getProfile()) + nextTemp);
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to change back end and UI for switch... " + e.toString());
                    }

                    ((ThermostatFragment)getParentFragment()).networkTask_setSchedule(isChecked, ((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem());
                }
            });


            ((TextView) diag.findViewById(R.id.next_scheduled_event)).setTypeface(arialBold);
            ((TextView) diag.findViewById(R.id.schedule_on)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.away_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.sleep_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.home_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.add_thirty_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.subtract_thirty_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.plus)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.minus)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.home_image)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.away_image)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.sleep_image)).setTypeface(schneiderFont);

            ((TextView) diag.findViewById(R.id.plus)).setText(Character.valueOf('\uE61D').toString());
            ((TextView) diag.findViewById(R.id.minus)).setText(Character.valueOf('\uE61E').toString());
            ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
            ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));

            // Theming with the site colour is optional here. A failure leaves the layout's default
            // colours and is only logged.
            try
            {
                ((TextView) diag.findViewById(R.id.next_scheduled_event)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getSecondColor());
                ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getSecondColor());
            } catch (Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown theming next fragment... " + e.toString());
            }

            // The add and subtract handlers update the parent's next_title from getStart() after
            // every change, so the shown start time follows the offset.
            diag.findViewById(R.id.add_thirty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap moves the event 30 later. Past the allowed range, the offset is
                    // clamped by setOffsetToPositiveLimit instead, and the add button is disabled
                    // and greyed until the subtract button re-enables it. Example: offset 0 goes
                    // to 30 after one tap and 60 after two, if both are within range.
                    if (currentNext.getValue().isWithinRange(30, nextNext))
                    {
                        currentNext.getValue().setOffset(currentNext.getValue().getOffset() + 30);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                    } else
                    {
                        currentNext.getValue().setOffsetToPositiveLimit(nextNext);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        // setClickable(false) is the only thing that blocks further taps. The
                        // opposite button's handler is the only place that turns it back on.
                        v.setClickable(false);
                        v.setBackgroundResource(R.color.SECoolGray);
                        ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(getResources().getColor(R.color.SEDarkGray));
                        Toast.makeText(getActivity(), R.string.next_future_limit, Toast.LENGTH_SHORT).show();
                    }
                    // Moving later always leaves room to move earlier again, so subtract is
                    // re-enabled after every add tap, including the clamping branch.
                    diag.findViewById(R.id.subtract_thirty).setClickable(true);
                    diag.findViewById(R.id.subtract_thirty).setBackgroundColor(getResources().getColor(R.color.white));
                    ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
                }
            });


            // SetTextI18n is suppressed because the title is built by concatenation.
            diag.findViewById(R.id.subtract_thirty).setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onClick(View v) {

                    // Mirror of the add handler. The lower limit takes no argument, so it does not
                    // depend on nextNext. Hitting it disables subtract until an add tap re-enables
                    // it.
                    if (currentNext.getValue().isWithinRange(-30, nextNext))
                    {
                        currentNext.getValue().setOffset(currentNext.getValue().getOffset() - 30);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                    } else
                    {
                        // The negative limit has no bound argument, unlike the positive limit.
                        currentNext.getValue().setOffsetToNegativeLimit();
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        v.setClickable(false);
                        v.setBackgroundResource(R.color.SECoolGray);
                        ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(getResources().getColor(R.color.SEDarkGray));
                        Toast.makeText(getActivity(), R.string.next_past_limit, Toast.LENGTH_SHORT).show();
                    }
                    // Add is re-enabled on every subtract tap, which undoes a disable left by the
                    // positive limit.
                    diag.findViewById(R.id.add_thirty).setClickable(true);
                    diag.findViewById(R.id.add_thirty).setBackgroundColor(getResources().getColor(R.color.white));
                    ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
                }
            });

            // The initially highlighted profile is taken from the text already shown in the
            // parent's next_status view, matched by substring against localized strings. If that
            // text's format changes, no profile is highlighted. Only the first matching branch
            // applies.
            if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.home)))
            {
                // The site's second colour is preferred. If reading it throws, the fixed
                // SENextGreen is used so the selected profile is still marked.
                try
                {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());

                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.home_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                // The selected profile is marked with its circled glyph, scaled to 1.25 times the
                // text size over the whole string.
                SpannableString span = new SpannableString(getIcon("HomeCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.home_image)).setText(span);
            }
            else if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.away_now)))
            {
                try
                {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.away_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                SpannableString span = new SpannableString(getIcon("AwayCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.away_image)).setText(span);

            }
            else if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.sleep_now)))
            {
                try
                {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                SpannableString span = new SpannableString(getIcon("SleepCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.sleep_image)).setText(span);
            }

            // Selecting Home changes currentNext's profile and the parent fragment's display.
            // Nothing is sent to the network from this handler.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Home"));

                    // Highlight Home in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.home_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.home_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("HomeCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.home_image)).setText(span);
                    // Same setpoint selection as in the switch listener, limited to the Home
                    // setpoints. A failure leaves nextTemp empty and only the label is shown.
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeCoolSetpoint().getValue())) + degree;

                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to set Next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Home") + nextTemp);
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));
                    // The profile is written last, so it is updated even if the temperature lookup
                    // above failed and logged.
                    currentNext.getValue().setProfile("Home");

                }
            });

            // Away counterpart of the Home handler. It highlights Away and resets Home and Sleep
            // to grey with their plain glyphs.
            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Away"));

                    // Highlight Away in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.away_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.away_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("AwayCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.away_image)).setText(span);
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayCoolSetpoint().getValue())) + degree;
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to set next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Away") + nextTemp);
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));
                    // The profile is written after the UI is updated and independently of the
                    // setpoint lookup.
                    currentNext.getValue().setProfile("Away");

                }
            });

            // Sleep counterpart of the Home handler. It highlights Sleep and resets Away and Home
            // to grey with their plain glyphs.
            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Sleep"));


                    // Highlight Sleep in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("SleepCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(span);
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepCoolSetpoint().getValue())) + degree;
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Can't set next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Sleep") + nextTemp);
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
                    // The profile is written after the UI is updated and independently of the
                    // setpoint lookup.
                    currentNext.getValue().setProfile("Sleep");
                }
            });

            // Only closes the dialog. It does not restore currentNext from the starting snapshots.
            diag.findViewById(R.id.clear_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismiss();
                }
            });

            // A transparent window background lets the layout's own shape show. Bottom and right
            // gravity anchors the dialog to that corner of the screen.
            Window window = diag.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Both flags are combined, so the dialog sits in the bottom-right corner rather than
            // centred.
            wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            window.setAttributes(wlp);

            return diag;
        }

    }


}
