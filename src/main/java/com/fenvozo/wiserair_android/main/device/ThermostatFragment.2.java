package com.fenvozo.wiserair_android.main.device;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment pages through the current site's thermostats and shows a Now/Next, eco IQ or
 * add-device panel for the selected one.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener{

    private ViewPager viewPager;
    private ThermostatsAdapter adapter;
    private char degree = (char) 0x00B0;
    private NowAndNextHolder nowAndNextHolder;
    /**
     * This is true while the eco IQ wave page is loaded and running. It stops the WebView from
     * reloading on every refresh.
     */
    private boolean ecoIQWaveRendered=Boolean.FALSE;
    private Typeface latoReg;
    private Typeface latoBold;
    /**
     * This maps a logical device id to the UI state recorded after a button press. It drives the
     * three-minute "waiting for" message.
     */
    private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap = new HashMap<>();

    /**
     * This method picks one of four panels for the selected device: add device, eco IQ, offline,
     * or Now/Next with setpoints and site colours.
     */
    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    public void setNowAndNext(View rView) {

        // The panel is not rebuilt while a child fragment tagged "Now Dialog" or "Next Dialog"
        // exists. Such a call changes nothing, including the holder.
        if(getChildFragmentManager().findFragmentByTag("Next Dialog")==null && getChildFragmentManager().findFragmentByTag("Now Dialog")==null) {

            // The passed view takes precedence over getView(). When both are null, the holder from
            // the previous call is reused.
            if (rView != null) {
                nowAndNextHolder = new NowAndNextHolder(rView);
            } else if (getView() != null)
                nowAndNextHolder = new NowAndNextHolder(getView());

            // The add-device prompt appears only for a loaded, empty device list. An empty list
            // that is not yet loaded falls through to the later branches.
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() == 0 && Account.getInstance().getCurrentSite().isLogicalDevicesLoaded()) {

                nowAndNextHolder.addDevice.setTypeface(latoReg);

                // A nonzero primary colour selects the site's second colour for the button;
                // otherwise the default green is used.
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                    nowAndNextHolder.addDevice.setBackgroundColor(Account.getInstance().getCurrentSite().getSecondColor());
                else
                    nowAndNextHolder.addDevice.setBackgroundColor(getResources().getColor(R.color.SENowGreen));

                nowAndNextHolder.addDevice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getId() != null) {
                            // The add-device flow starts only when the refresh item exists and has
                            // no action view attached.
                            if(((MainActivity) getActivity()).getRefresh()!=null && ((MainActivity) getActivity()).getRefresh().getActionView() == null) {
                                Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                                Bundle b = new Bundle();
                                // "add_device" and "siteId" are the extras passed to
                                // CreateAccountActivity for the add-device flow.
                                b.putBoolean("add_device", true);
                                b.putString("siteId", Account.getInstance().getCurrentSite().getId());
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    }
                });

                nowAndNextHolder.nowAndNext.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.addDevice.setVisibility(View.VISIBLE);
            } else if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && viewPager.getCurrentItem() <= Account.getInstance().getCurrentSite().getLogicalDevices().size() - 1 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getProfile() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getProfile().getHasEcoIQ() == Boolean.TRUE && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue() != null && (Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue().equals("ENABLED") || Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue().equals("SUSPENDED"))) {

                try {

                    nowAndNextHolder.ecoIQDescription.setTypeface(latoBold);

                    LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem());
                    LogicalDevice.HMI HMI = null;
                    String ecoIQDescription = "";
                    String logicalDeviceId = "";
                    String currentEffectiveHCMode = "";
                    Boolean renderEcoIQSectionAsUsual = Boolean.TRUE;

                    if (logicalDevice != null) {
                        HMI = logicalDevice.getHmi();
                        // Per the value check above, this is "ENABLED" or "SUSPENDED".
                        String logicalDeviceEcoIQState = HMI.getEcoIQState().getValue(); //"ENABLED" or "SUSPENDED"
                        logicalDeviceId = logicalDevice.getId();
                        // A null effective mode throws here, and the catch below only logs it.
                        // Panel visibility then stays as the previous call left it, because
                        // visibility is set only at the end of the try.
                        currentEffectiveHCMode = HMI.getEffectiveHCMode().getValue(); //"Cooling" or "Off" or "Heating"
                    }

                    // A device with no entry in the map is always rendered the usual way.
                    if (logicalDeviceEcoIQUiStateMap.containsKey(logicalDeviceId)) {
                        EcoIQUiState currentEcoIQUiState = logicalDeviceEcoIQUiStateMap.get(logicalDeviceId);
                        Date now = new Date();

                        // Show a "waiting for" message for up to 3 minutes after a button press
                        if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Cooling")) {
                            // The elapsed time since the fast poll started is in milliseconds;
                            // dividing by 60000 gives minutes. For example, 150000 ms is 2.5
                            // minutes and still shows the waiting text, while 180000 ms is 3.0
                            // minutes and falls back to the usual text.
                            if (currentEcoIQUiState.getButtonPressed().equals("up") && currentEffectiveHCMode.equals("Cooling") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                adapter.changeEcoIQColorToYellow();
                                ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_stop_cooling);
                                nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                renderEcoIQSectionAsUsual = Boolean.FALSE;
                            }
                        } else if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Heating")) {
                            if (currentEcoIQUiState.getButtonPressed().equals("down") && currentEffectiveHCMode.equals("Heating") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                adapter.changeEcoIQColorToBlue();
                                ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_stop_heating);
                                nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                renderEcoIQSectionAsUsual = Boolean.FALSE;
                            }
                        } else {
                            // Starting from "Off", the message shows only while the device is
                            // still off. "up" means waiting for heating to start and "down" means
                            // waiting for cooling to start; any other button value keeps the usual
                            // rendering.
                            if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Off") && currentEffectiveHCMode.equals("Off") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                if (currentEcoIQUiState.getButtonPressed().equals("up")) {
                                    adapter.changeEcoIQColorToYellow();
                                    ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_start_heating);
                                    nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                    renderEcoIQSectionAsUsual = Boolean.FALSE;
                                } else if (currentEcoIQUiState.getButtonPressed().equals("down")) {
                                    adapter.changeEcoIQColorToBlue();
                                    ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_start_cooling);
                                    nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                    renderEcoIQSectionAsUsual = Boolean.FALSE;
                                }
                            }
                        }
                    }

                    // The default description and primary colour are used when no "waiting for"
                    // message applies.
                    if (renderEcoIQSectionAsUsual) {
                        ecoIQDescription = getEcoIQDescriptionText();
                        nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                        adapter.changeEcoIQColorToPrimaryColor();
                    }

                    // --Begin -- Setup the Siri Wave animation...
                    if (HMI != null && HMI.getEcoIQState().getValue().equals("ENABLED") && !HMI.getEffectiveHCMode().getValue().equals("Off") && !ecoIQWaveRendered) { //It is active, so set up the wave...
                        ecoIQWaveRendered=true;
                        // The wave spans the document width, is 25 pixels high, and draws all
                        // three colours as white.
                        final String Src1 = "javascript:$(function() {var $siri_ios9 = document.getElementById('ecoIQWave_Container');var $width = parseInt($(document).width(), 10);SiriWave9.prototype.COLORS = [[255, 255, 255],[255, 255, 255],[255, 255, 255]];var SW9 = new SiriWave9({width: $width,height: 25,speed: 0.1,amplitude: 1,container: $siri_ios9,color: '#ffffff',autostart: true});});";
                        // The script is copied into a final local so the anonymous client below
                        // can capture it.
                        final String Src = Src1;

                        WebSettings webSettings = nowAndNextHolder.ecoIQWave.getSettings();
                        webSettings.setJavaScriptEnabled(Boolean.TRUE);
                        nowAndNextHolder.ecoIQWave.setBackgroundColor(getResources().getColor(R.color.transparent));
                        nowAndNextHolder.ecoIQWave.setWebViewClient(new WebViewClient());
                        nowAndNextHolder.ecoIQWave.setWebChromeClient(new WebChromeClient());
                        nowAndNextHolder.ecoIQWave.setClickable(Boolean.TRUE);
                        nowAndNextHolder.ecoIQWave.setVerticalScrollBarEnabled(false);
                        nowAndNextHolder.ecoIQWave.setHorizontalScrollBarEnabled(false);

                        nowAndNextHolder.ecoIQWave.loadUrl("file:///android_asset/html/ecoIQWaveMarkup.html");
                        nowAndNextHolder.ecoIQWave.setVisibility(View.VISIBLE);
                        nowAndNextHolder.ecoIQPauseImage.setVisibility(View.GONE);

                        // loadUrl only queues the page load, so onPageFinished is delivered to
                        // this client rather than to the plain one set above. The wave script runs
                        // only after the page and its scripts have loaded.
                        nowAndNextHolder.ecoIQWave.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // The container is emptied before the wave script runs, so a
                                // second onPageFinished does not leave two waves inside it.
                                view.loadUrl("javascript:$(function() {jQuery('#ecoIQWave_Container').empty();});");
                                view.loadUrl(Src);
                            }
                        });
                    } else if (!HMI.getEcoIQState().getValue().equals("ENABLED") || ((HMI.getEcoIQState().getValue().equals("ENABLED") && HMI.getEffectiveHCMode().getValue().equals("Off")))) { //It is NOT active, so don't show the wave...
                        nowAndNextHolder.ecoIQWave.setVisibility(View.GONE);
                        nowAndNextHolder.ecoIQPauseImage.setVisibility(View.VISIBLE);
                        ecoIQWaveRendered=false;
                    }
                    // --End -- Setup the Siri Wave animation...

                    nowAndNextHolder.nowAndNext.setVisibility(View.GONE);
                    nowAndNextHolder.addDevice.setVisibility(View.GONE);
                    nowAndNextHolder.ecoIQContainer.setVisibility(View.VISIBLE);
                } catch (Exception ex){
                    Log.d("ThermostatFragment", "EXCEPTION: Failed to set up the Eco IQ view in the Now & Next portion of the thermostat fragment..." + ex.toString());
                }
            } else if (viewPager != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > viewPager.getCurrentItem() && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus() != null && !Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus().equals("ONLINE")) {

                nowAndNextHolder.nowImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nowTitle.setTypeface(latoBold);
                nowAndNextHolder.nowStatus.setTypeface(latoReg);

                nowAndNextHolder.nowImage.setText(getIcon("Off"));
                nowAndNextHolder.nowStatus.setText(getLabel("Offline"));

                nowAndNextHolder.nextImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nextTitle.setTypeface(latoBold);
                nowAndNextHolder.nextStatus.setTypeface(latoReg);

                nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT) + ": " + getString(R.string.nullstr));
                nowAndNextHolder.nextStatus.setText(getString(R.string.nullstr));

                nowAndNextHolder.addDevice.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.nowAndNext.setVisibility(View.VISIBLE);

            } else {

                nowAndNextHolder.nowImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nowTitle.setTypeface(latoBold);
                nowAndNextHolder.nowStatus.setTypeface(latoReg);

                try {

                    // The placeholder temperature remains when no profile or setpoint matches
                    // below.
                    String nowTemp = ", " + getString(R.string.nullstr) + degree;

                    // The pager index is not range-checked in this branch. An index past the end
                    // of the list throws, and the catch below shows the Off icon and label.
                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode() != null) {

                        LogicalDevice.HMI HMI = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi();
                        LogicalDevice.Settings Settings = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings();
                        Attribute OperatingHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode();

                        nowAndNextHolder.nowImage.setText(getIcon(HMI.getNow().getValue()));

                        if (HMI.getStatus() != null && HMI.getStatus().equals("ONLINE"))
                        {

                            // A setpoint is added only when the device is ONLINE and its mode is
                            // not "Off". Otherwise the temperature stays as the placeholder.
                            if(HMI.getMode()!=null && HMI.getMode().getValue()!=null && !HMI.getMode().getValue().equals("Off")) {
                                if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Heating")) {

                                    if(HMI.getNow()!=null && HMI.getNow().getValue()!=null) {
                                        if (HMI.getNow().getValue().equals("Home"))
                                            nowTemp = ", " + roundTemp(Settings.getHomeHeatSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Away"))
                                            nowTemp = ", " + roundTemp(Settings.getAwayHeatSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Sleep"))
                                            nowTemp = ", " + roundTemp(Settings.getSleepHeatSetpoint().getValue()) + degree;
                                    }
                                } else if (OperatingHCMode.getValue().equals("Cooling")) {

                                    if(HMI.getNow()!=null && HMI.getNow().getValue()!=null) {

                                        if (HMI.getNow().getValue().equals("Home"))
                                            nowTemp = ", " + roundTemp(Settings.getHomeCoolSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Away"))
                                            nowTemp = ", " + roundTemp(Settings.getAwayCoolSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Sleep"))
                                            nowTemp = ", " + roundTemp(Settings.getSleepCoolSetpoint().getValue()) + degree;
                                    }
                                }

                                // In Manual, the HMI's own setpoint replaces the profile setpoint.
                                // Any operating mode other than Heating takes the cooling
                                // setpoint.
                                if(HMI.getNow()!=null && HMI.getNow().getValue()!=null && HMI.getNow().getValue().equals("Manual")){
                                    if (OperatingHCMode.getValue().equals("Heating"))
                                        nowTemp=", "+roundTemp(HMI.getHeatingSetpoint().getValue())+degree;
                                    else
                                        nowTemp=", "+roundTemp(HMI.getCoolingSetpoint().getValue())+degree;
                                }
                            }
                        }

                        // A "Manual" label outside English is shown at a smaller size
                        if((HMI.getNow()!=null && HMI.getNow().getValue()!=null && !HMI.getNow().getValue().equals("Manual")) || getActivity().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("EN"))
                            nowAndNextHolder.nowStatus.setText(getLabel(HMI.getNow().getValue()) + nowTemp);
                        else {
                            SpannableString span = new SpannableString(getLabel(HMI.getNow().getValue()) + nowTemp);
                            // The whole string, including the temperature, is drawn at 80%, so
                            // 20sp text renders at 16sp.
                            span.setSpan(new RelativeSizeSpan(0.80f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            nowAndNextHolder.nowStatus.setText(span);
                        }

                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Unable to set Now... " + ex.toString());
                    nowAndNextHolder.nowImage.setText(getIcon("Off"));
                    nowAndNextHolder.nowStatus.setText(getLabel("Off"));
                }

                nowAndNextHolder.nextImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nextTitle.setTypeface(latoBold);
                nowAndNextHolder.nextStatus.setTypeface(latoReg);

                try {

                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode() != null) {

                        LogicalDevice.HMI HMI = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi();
                        LogicalDevice.Settings Settings = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings();
                        Attribute OperatingHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode();

                        // A Manual control mode has no upcoming schedule entry, so Next shows the
                        // Off icon and "schedule off" without a time.
                        if (HMI.getControlMode() != null && HMI.getControlMode().getValue() != null && HMI.getControlMode().getValue().equals("Manual")) {
                            nowAndNextHolder.nextImage.setText(getIcon("Off"));
                            nowAndNextHolder.nextStatus.setText(getString(R.string.schedule_off));
                            nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT));
                        } else {

                            // getNext() is dereferenced here before the null checks below. A null
                            // next lands in the catch, which shows Off and the placeholder.
                            nowAndNextHolder.nextImage.setText(getIcon(HMI.getNext().getValue().getProfile()));
                            // The title reads "NEXT: " followed by the start value of the next
                            // entry.
                            nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT) + ": " + HMI.getNext().getValue().getStart());

                            String nextTemp = ", " + getString(R.string.nullstr) + degree;

                            if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Heating")) {

                                if(HMI.getNext()!=null && HMI.getNext().getValue()!=null && HMI.getNext().getValue().getProfile()!=null) {
                                    if (HMI.getNext().getValue().getProfile().equals("Home"))
                                        nextTemp = ", " + roundTemp(Settings.getHomeHeatSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Away"))
                                        nextTemp = ", " + roundTemp(Settings.getAwayHeatSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Sleep"))
                                        nextTemp = ", " + roundTemp(Settings.getSleepHeatSetpoint().getValue()) + degree;
                                }
                            } else if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Cooling")) {

                                if(HMI.getNext()!=null && HMI.getNext().getValue()!=null && HMI.getNext().getValue().getProfile()!=null) {
                                    if (HMI.getNext().getValue().getProfile().equals("Home"))
                                        nextTemp = ", " + roundTemp(Settings.getHomeCoolSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Away"))
                                        nextTemp = ", " + roundTemp(Settings.getAwayCoolSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Sleep"))
                                        nextTemp = ", " + roundTemp(Settings.getSleepCoolSetpoint().getValue()) + degree;
                                }
                            }

                            // When the operating mode is neither Heating nor Cooling, the label
                            // keeps the placeholder temperature.
                            nowAndNextHolder.nextStatus.setText(getLabel(HMI.getNext().getValue().getProfile()) + nextTemp);
                        }
                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Unable to set Next... " + ex.toString());
                    nowAndNextHolder.nextImage.setText(getIcon("Off"));
                    nowAndNextHolder.nextStatus.setText(getString(R.string.nullstr));
                    nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT));
                }

                try {

                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {

                        Site curSite = Account.getInstance().getCurrentSite();
                        // The panel fades from the transitional colour to the primary colour. A
                        // zero transitional colour starts at the primary colour, so no change is
                        // visible. The animation runs only when the target colour is nonzero.
                        Integer colorFrom = curSite.getTransColor();
                        // Zero counts as an unset colour, both for the start colour and for the
                        // target check below.
                        if (colorFrom == 0)
                            colorFrom = curSite.getPrimaryColor();
                        Integer colorTo = curSite.getPrimaryColor();
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                // The cast holds because ArgbEvaluator yields Integer colours.
                                nowAndNextHolder.nowLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }
                        });

                        if (colorTo != 0)
                            colorAnimation.start();

                        Integer cFrom = curSite.getSecondTransColor();
                        if (cFrom == 0)
                            cFrom = curSite.getSecondColor();
                        Integer cTo = curSite.getSecondColor();
                        ValueAnimator cAnim = ValueAnimator.ofObject(new ArgbEvaluator(), cFrom, cTo);

                        cAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                nowAndNextHolder.nextLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }
                        });

                        if (cTo != 0)
                            cAnim.start();
                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception in theme... " + ex.toString());
                }

                // This listener opens a new Now dialog on every tap, with no check for one already
                // showing.
                nowAndNextHolder.nowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NowDialog nowDialog = new NowDialog();
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        // The back-stack entry lets Back dismiss the dialog through the child
                        // fragment manager.
                        fragmentTransaction.addToBackStack( "Now Dialog" );
                        nowDialog.show(fragmentTransaction, "");
                    }
                });

                nowAndNextHolder.nextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the Next dialog opens, the panel turns white and its text takes
                        // the site's second colour. If reading that colour throws, the text uses
                        // the default green.
                        nowAndNextHolder.nextLayout.setBackgroundColor(getResources().getColor(R.color.white));

                        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {
                            // This lookup stops repeated taps from stacking a second Next dialog.
                            // The dialog is shown under the same tag the guard at the top of the
                            // method looks for.
                            if(getChildFragmentManager().findFragmentByTag("Next Dialog")==null) {
                                Site curSite = Account.getInstance().getCurrentSite();
                                try {
                                    nowAndNextHolder.nextImage.setTextColor(curSite.getSecondColor());
                                    nowAndNextHolder.nextTitle.setTextColor(curSite.getSecondColor());
                                    nowAndNextHolder.nextStatus.setTextColor(curSite.getSecondColor());
                                } catch(Exception e){
                                    nowAndNextHolder.nextImage.setTextColor(getResources().getColor(R.color.SENextGreen));
                                    nowAndNextHolder.nextTitle.setTextColor(getResources().getColor(R.color.SENextGreen));
                                    nowAndNextHolder.nextStatus.setTextColor(getResources().getColor(R.color.SENextGreen));
                                }

                                ThermostatFragment.NextDialog nextDialog = new ThermostatFragment.NextDialog();
                                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                                fragmentTransaction.addToBackStack( "Next Dialog" );
                                nextDialog.show(fragmentTransaction, "Next Dialog");
                            }
                        }
                    }

                });

                nowAndNextHolder.addDevice.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.nowAndNext.setVisibility(View.VISIBLE);
            }
        }
    }

}
