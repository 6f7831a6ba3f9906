package com.fenvozo.wiserair_android.main.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;

/**
 * Shows the current site's thermostats in a ViewPager over a horizontally scrolling background
 * image, and receives boost dialog callbacks.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {
    private ThermostatsAdapter adapter = null;
    private ViewPager viewPager = null;
    private HorizontalScrollView parallaxScrollView = null;
    private ImageView parallaxView = null;

    /**
     * Clears the Eco IQ wave view and its cache, then refreshes the now-and-next area; errors are
     * only logged.
     */
    public class EcoIQDescriptionResetRunnable implements Runnable {
        @Override
        public void run() {
            try {
                nowAndNextHolder.ecoIQWave.clearHistory();
                nowAndNextHolder.ecoIQWave.clearCache(true);
                nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
                // Clearing the flag lets the wave be rendered again.
                ecoIQWaveRendered = false;

                setNowAndNext(null);
            } catch(Exception ex) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to reset ecoIQDescription after up/down button press..." + ex.toString());
            }
        }
    }

    // toggles Eco IQ between paused and enabled, then resets the description and updates the server
    private void handleEcoIQContainerClick(View v, String ecoIQState, LogicalDevice logicalDevice) {
        try {
            String newEcoIQState;
            if(ecoIQState.equals("SUSPENDED")) {
                // Tracking...
                Tracker tracker = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction("Enable").setLabel("Wiser Air").build());

                newEcoIQState = "ENABLED";
                // The local model is updated before the server call, so the reset description
                // already reads the new state.
                logicalDevice.getHmi().getEcoIQState().setValue("ENABLED");
            } else {
                // Tracking...
                Tracker tracker = ((TrackApplication)getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction("Pause").setLabel("Wiser Air").build());

                newEcoIQState = "SUSPENDED";
                logicalDevice.getHmi().getEcoIQState().setValue("SUSPENDED");
            }

            // Reset Description
            EcoIQDescriptionResetRunnable ecoIQDescriptionResetRunnable = new EcoIQDescriptionResetRunnable();
            // Posting queues the reset on the view's message queue, so it runs on the UI thread
            // after this click handler returns.
            v.post(ecoIQDescriptionResetRunnable);

            // Update Server
            networkTask_setEcoIQState(logicalDevice.getId(), newEcoIQState);
        } catch(Exception ex) {
            Log.d("ThermostatFragment", "EXCEPTION: Unable to handle Eco IQ Container click..." + ex.toString());
        }
    }

    // returns the current ecoIQDescrip Text without updating UI.
    public String getEcoIQDescriptionText()
    {
        Site site = Account.getInstance().getCurrentSite();
        int position = viewPager.getCurrentItem();
        // Assumes the pager position indexes the site's logical devices in the same order.
        LogicalDevice logicalDevice = (LogicalDevice)site.getLogicalDevices().get(position);
        LogicalDevice.HMI hmi     = logicalDevice.getHmi();
        logicalDevice.getSettings();
        hmi.getOperatingHCMode().getValue();
        String effectiveTMode = hmi.getEffectiveHCMode().getValue();
        String ecoIQState = hmi.getEcoIQState().getValue();

        String ecoIQDescrip;
        // A null or unknown Eco IQ state falls through to the conserving-energy text.
        if(ecoIQState != null && ecoIQState.equals("SUSPENDED")) {
            ecoIQDescrip = getString(R.string.system_is_off) + " ・ " + getString(R.string.eco_iq_is_paused);
        } else if(ecoIQState != null && ecoIQState.equals("ENABLED")) {

            if(effectiveTMode != null && effectiveTMode.equals("Heating"))
                ecoIQDescrip = getString(R.string.eco_iq_is_heating) + " " + logicalDevice.getName().toUpperCase();
            else if(effectiveTMode != null && effectiveTMode.equals("Cooling"))
                ecoIQDescrip = getString(R.string.eco_iq_is_cooling) + " " + logicalDevice.getName().toUpperCase();
            else
                ecoIQDescrip = getString(R.string.eco_iq_is_conserving_energy);
        } else {
            ecoIQDescrip = getString(R.string.eco_iq_is_conserving_energy);
        }
        return ecoIQDescrip;
    }

    public String roundTemp(String value) {
        String temp;

        if( Account.getInstance() != null && Account.getInstance().getTemperatureUnit() != null && Account.getInstance().getTemperatureUnit().equals( "F")) {
            // Keeps the first two characters of Double.toString, so a rounded 72.0 becomes "72",
            // dropping the ".0".
            temp = Double.toString( round( Double.parseDouble( value ))).substring( 0, 2);
        } else {
            // Doubling before round and halving after puts Celsius on half-degree steps; if round
            // gives the nearest whole number, 21.3 becomes 42.6, then 43, then "21.5".
            temp = Double.toString( round( Double.parseDouble(value) * 2.0 ) / 2.0);
        }
        return temp;
    }

    private String getLabel( String mode ) {
        String label;

        // The mode must not be null; any unrecognised mode gets the nullstr label.
        if( mode.equals( "Home"))
            label =  getString( R.string.home);
        else if( mode.equals( "Away"))
            label =  getString( R.string.away_now);
        else if( mode.equals( "Offline"))
            label =  getString( R.string.offline);
        else if( mode.equals( "Sleep"))
            label =  getString( R.string.sleep_now);
        else if( mode.equals( "Manual"))
            label =  getString( R.string.comfort);
        else if( mode.equals( "Off"))
            label =  getString( R.string.off);
        else
            label =  getString( R.string.nullstr);

        return label;
    }

    // update displayed background image to match site image
    // set "showFancyStuff = false" to skip the fade animation
    public void setBackgroundImage( boolean showFancyStuff) {

        try {
            // set up image
            Bitmap bMap = null;
            if( Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getImage() != null ) {
                // use site background image if set
                bMap = ((BitmapDrawable) Account.getInstance().getCurrentSite().getImage()).getBitmap();
            } else {
                // use default image - sunny
                bMap = BitmapFactory.decodeResource( getResources(), R.drawable.weather_stock_sunny3 );
            }

            // SCALE THE IMAGE
            /*
            The image is scaled to maintain the image aspect ratio and
            to set the proper height so the header row view does not need to be
            shrunk to get width enough to do parallex.
             */
            int width = bMap.getWidth();
            int height = bMap.getHeight();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenHeight = size.y;
            int screenWidth = size.x;

            // Portrait scales to screen height, so a 1000x500 image on a 1080x1920 screen gets
            // ratio 3.84 and becomes 3840x1920, wide enough to scroll sideways behind the pages.
            float scaleRatio = (float)screenHeight / (float)height;
            int portrait = getResources().getConfiguration().orientation;
            // Landscape scales to screen width instead, keeping the aspect ratio.
            if( portrait == Configuration.ORIENTATION_LANDSCAPE) {
                scaleRatio = (float) screenWidth / (float) width;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleRatio, scaleRatio);

            //pass in the altered props
            //note the new height and width are calculated during this process too
            //aswell as the scaled bitmap
            Bitmap bMapScaled = Bitmap.createBitmap(bMap,0,0,width,height,matrix,true);

            // update layout param width/height to match new bitmap size
            ViewGroup.LayoutParams layoutParams = parallaxView.getLayoutParams();
            // The view is sized to the scaled bitmap so the scroll view has the full width to
            // scroll across.
            layoutParams.width = bMapScaled.getWidth();
            layoutParams.height = bMapScaled.getHeight();
            parallaxView.setLayoutParams(layoutParams);

            // update the view width to match bitmap width or the parallax scroolView doesn't scroll correctly
            parallaxView.setRight( bMapScaled.getWidth());

            // display scaled background image
            if( showFancyStuff) {
                imageViewAnimatedChange( getActivity(), parallaxView, bMapScaled);
            } else {
                parallaxView.setImageBitmap( bMapScaled );
            }

            // set initial parallax position to match scrollPosition
            parallaxScrollView.scrollTo( (Math.round(viewPager.getCurrentItem() * screenWidth / 4.f)), 0);

        } catch( OutOfMemoryError | Exception e ) {
            Log.d( "ThermostatFragment", ("EXCEPTION: Exception thrown in background image load... " + e.toString()));
        }
     }

    /**
     * Fades out, swaps the bitmap only when the fade-out ends, then fades in, so the old image is
     * never replaced while still visible.
     */
    public static void imageViewAnimatedChange(Context c, final ImageView v, final Bitmap bitMap) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageBitmap(bitMap);
                anim_in.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    public void setWeatherAlert(View v) {
        try {
            if (v == null) {
                // With no view passed, the fragment's own root view is used; if that is also null,
                // nothing is changed.
                v = getView();
            }
            if (v != null) {
                TextView weatherAlert = (TextView) v.findViewById(R.id.weather_alert);
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getWeatherAlert() != null && Account.getInstance().getCurrentSite().getWeatherAlert().getMessage() != null) {
                    weatherAlert.setText(Account.getInstance().getCurrentSite().getWeatherAlert().getMessage().toUpperCase());

                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
                    weatherAlert.setTypeface(typeFace);
                    weatherAlert.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    // INVISIBLE keeps the alert's layout space, so the surrounding layout does not
                    // shift.
                    weatherAlert.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown while trying to set weather alert... " + ex.toString());
        }
    }
}
