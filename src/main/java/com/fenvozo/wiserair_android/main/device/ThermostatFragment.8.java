package com.fenvozo.wiserair_android.main.device;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;

/**
 * Thermostat screen whose ViewPager pages through the current site's devices. The pager's current
 * page index is the only link between the screen and the device that dialogs read from or send
 * commands to.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener
{

    /**
     * The current item of this pager is used directly as an index into the site's logical device
     * list, and into its device list. Page order must therefore match the order of both lists.
     */
    private ViewPager viewPager;
    /**
     * Unicode degree sign, appended after rounded setpoints when they are shown.
     */
    private char degree = (char) 0x00B0;

    /**
     * Child dialog for choosing the Home, Away or Sleep mode. Every method casts
     * getParentFragment() to ThermostatFragment, so the dialog must be shown from that fragment's
     * child fragment manager.
     */
    public static class NowDialog extends DialogFragment implements OnDialogUpdate
    {
        private char degree = (char) 0x00B0;

        //Dismiss the dialog after a short delay
        private void delayDismiss()
        {
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the UI thread.
            Handler handler = new Handler();
            // Closing is deferred by 100 ms rather than done at once, so the dialog stays on
            // screen for that interval after a selection.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismiss();
                }

            }, 100L);
        }

        //Fill in the setpoints on the dialog

        private void inflateDialogData(Dialog diag)
        {
            // Any failure in this lookup chain lands in the catch and blanks all three rows. This
            // includes a missing site, a pager index past the end of the list, or a null setting
            // or mode.
            try{
                // Setpoints are shown only when the HMI status is exactly "ONLINE" and the mode is
                // not "Off". Both comparisons are case-sensitive. If the operating mode is neither
                // "Heating" nor "Cooling", no row text is set and the rows keep their previous
                // text.
                if(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getHmi().getStatus().equals("ONLINE") && !((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getHmi().getMode().getValue().equals("Off")) {
                    //Check to see if the system is heating or cooling

                    //Heating
                    if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getOperatingHCMode().getValue().equals("Heating")) {
                        ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeHeatSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayHeatSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepHeatSetpoint().getValue()) + degree);

                    }

                    //Cooling
                    else if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getOperatingHCMode().getValue().equals("Cooling")) {
                        ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " +((ThermostatFragment) getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeCoolSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + ((ThermostatFragment) getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayCoolSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + ((ThermostatFragment) getParentFragment()).roundTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepCoolSetpoint().getValue()) + degree);

                    }
                } else {
                    ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + getString(R.string.nullstr));
                    ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + getString(R.string.nullstr));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + getString(R.string.nullstr));
                }
            }catch(Exception e){
                // Logged at debug level only. The rows then show each label followed by the
                // placeholder string, the same as the offline case.
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set Now Dialog... " + e.toString());
                ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + getString(R.string.nullstr));
                ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + getString(R.string.nullstr));
                ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + getString(R.string.nullstr));
            }

        }

        /**
         * Highlights Sleep, greys out Home and Away, and sends "Sleep" for the device at the
         * current page. The main button's status copies whatever sleep_text holds at this moment,
         * so the setpoints should already be filled in.
         */
        private void setSelctionSleep(Dialog diag)
        {
            // Uses the site's primary colour for the selected row. If reading it throws, both
            // views fall back to the fixed green resource.
            try {
                //Set the Sleep Icon Color to primary
                ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Sleep Text Color to primary
                ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Sleep Text Color to green
                ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Sleep Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("SleepCircle"));
            // Only the selected mode gets the circled glyph, drawn at 1.25 times the view's text
            // size; for example, 16sp text gives a 20sp glyph. The other two rows get their plain
            // icons back, which undoes any earlier enlargement.
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.sleep_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            //Set the Away color to gray
            ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon Color to gray
            ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon
            ((TextView) diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            //Set the Home color to gray
            ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon Color to gray
            ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon
            ((TextView) diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Sleep", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());

        }

        /**
         * Same steps as the Sleep selection, for Away: highlight Away, grey out Home and Sleep,
         * mirror the row to the main button, then send "Away".
         */
        private void setSelectionAway(Dialog diag)
        {
            try {
                //Set the Away Icon Color to primary
                ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Away Text Color to primary
                ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Away Text Color to green
                ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Away Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("AwayCircle"));
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.away_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.away_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));

            //Set the Home color to gray
            ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon Color to gray
            ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon
            ((TextView) diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            //Set the Sleep colors
            ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon Color to gray
            ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Away", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
        }

        /**
         * Same steps for Home: highlight Home, grey out Away and Sleep, mirror the row to the main
         * button, then send "Home".
         */
        private void setSelctionHome(Dialog diag)
        {
            try {
                //Set the Home Icon Color to primary
                ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Home Text Color to primary
                ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Home Text Color to green
                ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Home Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("HomeCircle"));
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.home_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.home_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));

            //Set the Away color to gray
            ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon Color to gray
            ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon
            ((TextView) diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            //Set the Sleep colors
            ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon Color to gray
            ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Home", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());

        }

        //Handle device settings nav. on dialog

        private void navigateToDeviceSettings(int ScreenNumber)
        {
            // The pager index is applied to getDevices() here, not to the logical device list used
            // elsewhere in this dialog.
            int position = ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem();
            Device device1 = (Device) Account.getInstance().getCurrentSite().getDevices().get(position);

            Intent intent = new Intent(getActivity(), ReadyModesActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("setup", false);
            b.putString("siteId", device1.getSiteId());
            // Only the first logical device id is passed on. An empty id list throws here, and
            // nothing in this method catches it.
            b.putString("logicalDeviceId", (String) device1.getLogicalDeviceIds().get(0));
            // Tells the opened screen which page to show first; the value is passed through
            // unchanged.
            b.putInt("Screen_number", ScreenNumber);
            intent.putExtras(b);
            // Started from the host activity, so the result for request code 3818 is delivered to
            // the activity's onActivityResult, not to this dialog.
            getActivity().startActivityForResult(intent, 3818);
        }

        /**
         * Restores the parent's Now button after a back press or an outside touch. A cancel is
         * followed by onDismiss, which repeats this work, so the two methods must stay in step.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);

            try
            {
                //Set the Now button image back

                ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                // The boxed Integer values are needed because ofObject takes Objects.
                // ArgbEvaluator blends per channel from white to the site colour over the
                // animator's default duration.
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getPrimaryColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // Reads the parent's view on every frame. If that view is gone partway
                        // through, the update throws inside the animator rather than in this try
                        // block.
                        getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }
            catch(Exception e)
            {
                // First fallback: fixed green for the background and icon. If even that throws,
                // for example because the parent has no view, the method logs and returns and
                // skips the text reset below.
                try
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                }
                catch(Exception e2)
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment cancel... " + e2.toString());
                    return;
                }
            }
            // Runs after either the animation or the green fallback. It turns the title and status
            // white, restores the background image, and then picks an icon by matching the status
            // text.
            try
            {
                ((TextView) getParentFragment().getView().findViewById(R.id.now_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setTextColor(getResources().getColor(R.color.white));
                ((ImageView) getParentFragment().getView().findViewById(R.id.now_background)).setImageResource(R.drawable.now_background);
                //Set the image on the Main Button

                if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains("Away")) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep")))
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Manual"));
                }
                else
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Off"));

                }
            }
            catch(Exception e)
            {
                // Failures while resetting the text or icon are logged and ignored; the button
                // keeps whatever state was reached.
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment cancel... " + e.toString());

            }
        }

        /**
         * Same restoration as onCancel; only the log messages differ.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            // The first test matches the literal "Away" while the later ones match localized
            // labels. The first match wins, and text matching none of them gets the Off icon.
            try
            {
                //Set the Now button image back

                ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getPrimaryColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }
            catch(Exception e)
            {
                try
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                }
                catch(Exception e2)
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment dismiss... " + e2.toString());
                    // Returning here skips the text and icon reset, exactly as in onCancel.
                    return;
                }
            }
            try
            {
                ((TextView) getParentFragment().getView().findViewById(R.id.now_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setTextColor(getResources().getColor(R.color.white));
                ((ImageView) getParentFragment().getView().findViewById(R.id.now_background)).setImageResource(R.drawable.now_background);
                //Set the image on the Main Button

                if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains("Away")) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep")))
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Manual"));
                }
                else
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Off"));

                }
            }
            catch(Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment dismiss... " + e.toString());

            }
        }

        /**
         * Maps a mode key to its display string. "Manual" maps to the comfort string, any other
         * unknown key gives the placeholder string, and a null key throws.
         */
        private String getLabel(String now)
        {
            return now.equals("Home") ? getString(R.string.home) : now.equals("Away") ? getString(R.string.away_now) : now.equals("Sleep") ? getString(R.string.sleep_now) : now.equals("Manual") ? getString(R.string.comfort) : now.equals("Off") ? getString(R.string.off) : getString(R.string.nullstr);
        }
    }

}
