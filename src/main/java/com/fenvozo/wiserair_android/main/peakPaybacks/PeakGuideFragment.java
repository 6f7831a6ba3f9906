/*
 * Builds the introductory guide page for peak paybacks: it inflates the layout, sets the fonts,
 * colors the heading from the current site, and plays a short temperature demonstration. Three 500
 * ms fades run back to back for the start temperature, the arrow and the end temperature. When the
 * last fade ends, two nested 500 ms timers step the end value through three readings in the
 * account's unit. The "got it" button asks the parent PeakPaybacksFragment to add a page, so this
 * fragment must be hosted as that fragment's child. It also stores a per-account flag that the
 * parent reads to skip this guide next time.
 */
package com.fenvozo.wiserair_android.main.peakPaybacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;

public class PeakGuideFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.how_to_peak, container, false);

        // The typefaces are read from the app's assets every time the view is created; the three
        // fonts are shared by the heading, the temperatures, the explanation and the button.
        Typeface latoBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");
        Typeface latoHairline = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Hairline.ttf");

        ((TextView) rootView.findViewById(R.id.how_peak_works)).setTypeface(latoBlack);
        ((TextView) rootView.findViewById(R.id.start_temp)).setTypeface(latoHairline);
        ((TextView) rootView.findViewById(R.id.end_temp_1)).setTypeface(latoHairline);
        ((TextView) rootView.findViewById(R.id.end_temp_2)).setTypeface(latoHairline);
        ((TextView) rootView.findViewById(R.id.peak_explain)).setTypeface(latoLight);
        ((Button) rootView.findViewById(R.id.got_it_button)).setTypeface(latoBlack);

        // If reading the current site's primary color throws for any reason, the heading falls
        // back to the fixed app color, so it is never left uncolored.
        try
        {
            ((TextView) rootView.findViewById(R.id.how_peak_works)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
        }
        catch(Exception e)
        {
            Log.d("EXCEPTION: Unable to set theme for peak guide page... ", e.toString());
            ((TextView) rootView.findViewById(R.id.how_peak_works)).setTextColor(getResources().getColor(R.color.SENowGreen));
        }

        // The parent adds a page before the preference is written. The key is the account id plus
        // "-peak-guide", the same key PeakPaybacksFragment checks in onCreateView. If building the
        // key throws, the editor is still applied with nothing put, and the guide will show again
        // next time.
        rootView.findViewById(R.id.got_it_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((PeakPaybacksFragment) getParentFragment()).addPage();

                SharedPreferences.Editor e = getActivity().getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE).edit();
                try { e.putBoolean(Account.getInstance().getId() + "-peak-guide", true); } catch (Exception ex) { ex.printStackTrace();}
                e.apply();
            }
        });

        // Timeline: the start temperature fades over 0–500 ms, and the arrow's offset of 500 gives
        // 500–1000 ms. The end offset is 500 + 500 = 1000, giving 1000–1500 ms. Changing one
        // duration shifts the later offsets, because they are computed from it.
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeIn.setDuration(500);
        rootView.findViewById(R.id.start_temp).setAnimation(fadeIn);
        Animation fadeArrowIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeArrowIn.setDuration(500);
        fadeArrowIn.setStartOffset(fadeIn.getDuration());
        rootView.findViewById(R.id.temp_arrow).setAnimation(fadeArrowIn);
        Animation fadeEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeEnd.setDuration(500);
        fadeEnd.setStartOffset(fadeArrowIn.getStartOffset() + fadeArrowIn.getDuration());
        rootView.findViewById(R.id.end_temp).setAnimation(fadeEnd);

        // The switcher is the same end_temp view that fadeEnd targets. Its in and out animations
        // make each later setText crossfade over 500 ms.
        final TextSwitcher switcher = (TextSwitcher) rootView.findViewById(R.id.end_temp);
        Animation tempEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        tempEnd.setDuration(500);
        Animation tempStart = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        tempStart.setDuration(500);
        switcher.setInAnimation(tempEnd);
        switcher.setOutAnimation(tempStart);

        // For Celsius the start and current readings become "22.0°", and every affected text
        // shrinks by 20 dp converted to pixels. For example, at density 2.0 a 120 px size drops to
        // 80 px. Both the switcher's current and next views are shrunk so the size stays the same
        // as the switcher alternates between them. For any other unit the layout's own text and
        // sizes are kept.
        if(Account.getInstance().getTemperatureUnit().equals("C"))
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            switcher.setCurrentText("22.0°");
            ((TextView) switcher.getCurrentView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) switcher.getCurrentView()).getTextSize() - (20 * metrics.density));
            ((TextView) switcher.getNextView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) switcher.getNextView()).getTextSize() - (20 * metrics.density));

            ((TextView) rootView.findViewById(R.id.start_temp)).setText("22.0°");
            ((TextView) rootView.findViewById(R.id.start_temp)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) rootView.findViewById(R.id.start_temp)).getTextSize() - (20 * metrics.density));
        }

        // Each listener sets its view VISIBLE when that view's fade finishes, so the view stays
        // shown after the animation ends.
        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                rootView.findViewById(R.id.start_temp).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        fadeArrowIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                rootView.findViewById(R.id.temp_arrow).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        fadeEnd.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // This runs at about 1500 ms and shows the first step: 73° for Fahrenheit, or
                // 22.5° for any other unit.
                rootView.findViewById(R.id.end_temp).setVisibility(View.VISIBLE);

                if(Account.getInstance().getTemperatureUnit().equals("F"))
                {
                    switcher.setText("73°");
                }
                else
                {
                    switcher.setText("22.5°");
                }

                // A CountDownTimer of 500 ms with an ignored 200 ms tick serves as a one-shot
                // delay. The full sequence is 73°→74°→75° in Fahrenheit and 22.5°→23.0°→23.5°
                // otherwise, one step every 500 ms.
                CountDownTimer delay = new CountDownTimer(500, 200)
                {
                    @Override
                    public void onTick(long millisUntilFinished) { }

                    @Override
                    public void onFinish()
                    {
                        // The second step is applied only if the switcher still shows the
                        // first-step text matching the current unit. If the text or the unit
                        // changed, the second step is skipped.
                        if(((TextView)switcher.getCurrentView()).getText().equals("73°") && Account.getInstance().getTemperatureUnit().equals("F") ||
                           ((TextView)switcher.getCurrentView()).getText().equals("22.5°") && Account.getInstance().getTemperatureUnit().equals("C"))
                        {
                            if(Account.getInstance().getTemperatureUnit().equals("F"))
                            {
                                switcher.setText("74°");
                            }
                            else
                            {
                                switcher.setText("23.0°");
                            }
                        }

                        // The third step is scheduled whether or not the second step was applied,
                        // so the final reading always appears 500 ms later.
                        CountDownTimer delay = new CountDownTimer(500, 200)
                        {
                            @Override
                            public void onTick(long millisUntilFinished) { }

                            @Override
                            public void onFinish()
                            {
                                if(Account.getInstance().getTemperatureUnit().equals("F"))
                                {
                                    switcher.setText("75°");
                                }
                                else
                                {
                                    switcher.setText("23.5°");
                                }
                            }
                        };

                        delay.start();
                    }
                };

                delay.start();
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The three fades are also grouped in a set that shares one interpolator, and the set is
        // started here.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(fadeArrowIn);
        animationSet.addAnimation(fadeEnd);

        animationSet.start();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
