/*
 * Shows a swipeable tutorial dialog: a ViewPager of pages with a cross-fading background image
 * behind them and a line indicator under them. onCreateView wires up the pager, the
 * TutorialAdapter that builds one TutorialFragment per position, and a page listener. On each page
 * change, the listener swaps the background, and on the last page it relabels the skip button as
 * done. Pressing that button sends an analytics event, Complete or Skip depending on its current
 * label, and then cancels the dialog.
 */
package com.fenvozo.wiserair_android.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.viewpagerindicator.LinePageIndicator;

public class TutorialDialog extends DialogFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;

        rootView = inflater.inflate(R.layout.tutorial, container);
        pager = (ViewPager) rootView.findViewById(R.id.tutorial_pager);
        // The child fragment manager nests the page fragments inside this dialog fragment, so they
        // are saved and restored along with it rather than with the activity.
        adapter = new TutorialAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        final ViewSwitcher backgroundSwitcher = (ViewSwitcher)rootView.findViewById(R.id.background_switcher);
        backgroundSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in));
        backgroundSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

        ImageView bg_one = (ImageView)rootView.findViewById(R.id.background_one);
        ImageView bg_two = (ImageView)rootView.findViewById(R.id.background_two);

        // bg_one starts with position 0's background from getBackgroundResource, so the first page
        // opens with the right image; bg_two is preset to position 1's, though onPageSelected sets
        // the hidden view's image again before every switch.
        bg_one.setImageResource(R.drawable.introduction_2);
        bg_two.setImageResource(R.drawable.introduction_6);

        final TextView skip = (TextView) rootView.findViewById(R.id.skip_tutorial_button);
        skip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                // The label shows whether the last page was reached: onPageSelected sets it to
                // done there, so a press after that counts as Complete and any earlier press
                // counts as Skip.
                if(skip.getText().equals(getString(R.string.done)))
                    t.send(new HitBuilders.EventBuilder().setCategory("Tutorials").setAction("Complete").setLabel("Wiser Air").build());
                else
                    t.send(new HitBuilders.EventBuilder().setCategory("Tutorials").setAction("Skip").setLabel("Wiser Air").build());

                // Calling cancel() rather than dismiss() also fires any cancel listener set on the
                // dialog.
                getDialog().cancel();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // getNextView returns the currently hidden child, and loading the new image into
                // it before showNext makes the fade run from the old background to the new one.
                // For example, selecting page 1 from page 0 loads introduction_6 into the hidden
                // view and fades it in over introduction_2.
                ImageView bg = (ImageView)backgroundSwitcher.getNextView();
                bg.setImageResource(getBackgroundResource(position));
                backgroundSwitcher.showNext();

                // With three pages, getCount()-1 is 2, so only selecting the third page switches
                // the label to done.
                if (position == adapter.getCount()-1)
                {
                    skip.setText(R.string.done);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        LinePageIndicator indicator = (LinePageIndicator) rootView.findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
        indicator.setSelectedColor(getResources().getColor(R.color.white));

        return rootView;
    }

    /**
     * Maps a page position to its background drawable: positions 0 to 7 each have an image, and
     * any other position returns 0.
     */
    public int getBackgroundResource(int pos)
    {
        switch (pos)
        {
            case 0:
                return R.drawable.introduction_2;

            case 1:
                return R.drawable.introduction_6;

            case 2:
                return R.drawable.introduction_7;

            case 3:
                return R.drawable.introduction_3;

            case 4:
                return R.drawable.introduction_1;

            case 5:
                return R.drawable.introduction_4;

            case 6:
                return R.drawable.introduction_5;

            case 7:
                return R.drawable.introduction_8;

            default:
                return 0;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment the fragment manager
     * does not already hold, so a restored page keeps its existing instance instead of getting a
     * new one.
     */
    public class TutorialAdapter extends FragmentPagerAdapter
    {
        Context context;
        /**
         * Number of pages; positions run from 0 to size-1, and reaching the last one triggers the
         * done label.
         */
        int size = 3;

        public TutorialAdapter(Context ctx, FragmentManager mgr)
        {
            super(mgr);

            context = ctx;
        }

        @Override
        public int getCount()
        {
            return size;
        }

        @Override
        public Fragment getItem(int position)
        {
            TutorialFragment tf = new TutorialFragment();
            // The position is set through a setter rather than fragment arguments, so
            // TutorialFragment has to save it itself to survive recreation.
            tf.setmPosition(position);

            return tf;
        }


    }

    /**
     * Static so the framework can re-create it with its no-argument constructor after a
     * configuration change or process death.
     */
    public static class TutorialFragment extends Fragment
    {
        /**
         * Chooses the icon and texts; it stays 0, the first page, if never set.
         */
        private int mPosition = 0;

        public void setmPosition(int mPosition)
        {
            this.mPosition = mPosition;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putInt("position", mPosition);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // A re-created fragment is built without the setter call, so the position saved in
            // onSaveInstanceState is read back here; otherwise every restored page would show page
            // 0's content.
            if (savedInstanceState != null)
            {
                mPosition = savedInstanceState.getInt("position");
            }
            View v = inflater.inflate(R.layout.tutorial_page, container, false);

            ImageView icon = (ImageView)v.findViewById(R.id.tutorial_icon);
            TextView title = (TextView)v.findViewById(R.id.tutorial_title);
            TextView description = (TextView)v.findViewById(R.id.tutorial_descrip);

            // Positions outside 0 to 2 match no case and leave the layout's own content in place.
            switch (mPosition)
            {
                case 0:
                    icon.setImageResource(R.drawable.introduction_feature_eco_iq);
                    title.setText(R.string.tutorial_title_1);
                    description.setText(R.string.tutorial_text_1);
                    break;

                case 1:
                    icon.setImageResource(R.drawable.introduction_feature_heat_cool_blast);
                    title.setText(R.string.tutorial_title_2);
                    description.setText(R.string.tutorial_text_2);
                    break;

                case 2:
                    icon.setImageResource(R.drawable.introduction_feature_weather);
                    title.setText(R.string.weather);
                    description.setText(R.string.tutorial_text_3);
                    break;
            }

            return v;
        }
    }

    /**
     * Kept as fields because the page listener reads adapter.getCount() after onCreateView has
     * returned.
     */
    private TutorialAdapter adapter;
    private ViewPager pager;
}
