package com.fenvozo.wiserair_android.main.navigationDrawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

/**
 * Builds the drawer rows. Each item's getType picks one of three layouts: a label, a button or a
 * site radio group.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    private final String TAG = "NavDrawerAdapter";

    private LayoutInflater inflater;

    private Typeface fontBold;
    private Typeface fontReg;

    private NavigationDrawerFragment frag;

    private Context mContext;

    /**
     * Constructor to initialize list of objects in the drawer.
     * @param context - The context of the adapter.
     * @param resource
     * @param objects - List of objects in the drawer.
     */
    public NavigationDrawerAdapter(Context context, int resource, ArrayList<NavigationDrawerItem> objects, NavigationDrawerFragment f) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);

        fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Black.ttf");
        fontReg = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

        frag = f;
        mContext = context;
    }

    /**
     * Overrides original getView from ArrayAdapter
     * @param position
     * @param convertView
     * @param parent
     * @return - The list of items in the drawer.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationDrawerItem menuItem = getItem(position);

        View view;
        // Any type other than 0 or 1 is treated as a radio group.
        if(menuItem.getType() == NavigationDrawerLabel.SECTION_TYPE)
            view = getLabelView(convertView, parent, menuItem);
        else if(menuItem.getType() == 1)
            view = getButtonView(position, convertView, parent, menuItem);
        else
            view = getRadioGroupView(convertView, parent, menuItem, position);

        return view;
    }

    /**
     * Holds items in the drawer list.
     */
    private static class NavMenuItemHolder {
        private TextView labelView;
    }

    /**
     * Creates a label section in the drawer.
     * @param convertView
     * @param parentView
     * @param navDrawerItem
     * @return
     */
    public View getLabelView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {

        // The holder caches the label TextView on the row's tag, so recycled rows skip
        // findViewById.
        NavigationDrawerLabel menuItem = (NavigationDrawerLabel) navDrawerItem;
        NavMenuItemHolder navMenuItemHolder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.drawer_label, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.navmenusection_label);
            labelView.setTypeface(fontBold);

            navMenuItemHolder = new NavMenuItemHolder();
            navMenuItemHolder.labelView = labelView;
            convertView.setTag(navMenuItemHolder);
        }
        if(navMenuItemHolder == null)
            navMenuItemHolder = (NavMenuItemHolder) convertView.getTag();

        navMenuItemHolder.labelView.setText(menuItem.getLabel());

        return convertView;
    }

    private class NavMenuSectionHolder {
        private TextView labelView;
    }

    /**
     * Creates the buttons in the drawer.
     * @param position
     * @param convertView
     * @param parentView
     * @param navDrawerItem
     * @return
     */
    public View getButtonView(int position, View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {

        NavigationDrawerButton menuSection = (NavigationDrawerButton) navDrawerItem;
        NavMenuSectionHolder navMenuItemHolder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.drawer_button, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.nav_drawer_button);
            labelView.setTypeface(fontReg);

            navMenuItemHolder = new NavMenuSectionHolder();
            navMenuItemHolder.labelView = labelView;
            convertView.setTag(navMenuItemHolder);
        }

        // The badge appears only on the button at position 4 when every device runs EcoIQ,
        // otherwise only at position 5, and only when the current site's count is above zero.
        // This is decided each time the row is shown, a reused row included.
        if(Account.getInstance() != null
                && Account.getInstance().getCurrentSite() != null
                && Account.getInstance().getCurrentSite().getBadgeCount() > 0
                && (((((MainActivity) frag.getActivity()).hasAllDevicesRunningEcoIQ()
                && position == 4)) || (!((MainActivity) frag.getActivity()).hasAllDevicesRunningEcoIQ()
                && position == 5))) {
            convertView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.badge)).setText(Integer.toString(Account.getInstance().getCurrentSite().getBadgeCount()));
        } else {
            convertView.findViewById(R.id.badge).setVisibility(View.INVISIBLE);
        }

        if(navMenuItemHolder == null)
            navMenuItemHolder = (NavMenuSectionHolder) convertView.getTag();

        navMenuItemHolder.labelView.setText(menuSection.getLabel());

        return convertView;
    }

    /**
     * Creates what's going to be listed on the radio buttons in the drawer.
     * @param convertView
     * @param parentView
     * @param navDrawerItem
     * @return
     */
    public View getRadioGroupView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem, final int pos) {
        NavigationDrawerRadioGroup menuSection = (NavigationDrawerRadioGroup) navDrawerItem;

        RadioButton first = null;

        // Always inflates a fresh row instead of reusing convertView, because radio buttons and
        // badges are added to it on every call.
        convertView = inflater.inflate(R.layout.drawer_radio, parentView, false);

        RadioGroup labelView = (RadioGroup) convertView.findViewById(R.id.radio_group);

        NavMenuRadioHolder navMenuItemHolder = new NavMenuRadioHolder();
        navMenuItemHolder.labelView = labelView;
        convertView.setTag(navMenuItemHolder);

        //Look at every site the user has and add it to a radio button list item
        for (int i = 0; i < menuSection.getLabels().size(); i++) {
            RadioButton radioButton = new RadioButton(getContext());
            // Button ids equal the label index. The checked listener treats checkedId as a site
            // index, so label order must match Account site order.
            radioButton.setId(i);
            //Determines the width and height of the radio buttons.
            LinearLayout.LayoutParams params;
            if(Account.getInstance().getSites().size() > 1)
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            else {
                float scale = mContext.getResources().getDisplayMetrics().density;
                // Converts 50dp to pixels, rounded to the nearest pixel. At density 2.0 this is
                // 100.5, which becomes 100.
                int dpAsPixels = (int) (50 * scale + 0.5f);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpAsPixels);
            }

            //The current site's button gets checked, otherwise the first one.
            if(i == 0 || i == Account.getInstance().getCurrentSiteIndex())
                first = radioButton;

            //Drawable used to theme the current site's button
            LayerDrawable drawEmpty = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.pressed_radio_button);
            // Mutating stops the layer colour change from leaking into other uses of the same
            // drawable resource.
            drawEmpty.mutate();

            //Tries to theme a radio button and displays empty radio buttons on any other items that don't need a theming
            try {
                if(i == Account.getInstance().getCurrentSiteIndex()) {
                    drawEmpty.setDrawableByLayerId(R.id.button_color, new ColorDrawable(Account.getInstance().getCurrentSite().getPrimaryColor()));
                    radioButton.setButtonDrawable(drawEmpty);
                }
                else
                    radioButton.setButtonDrawable(R.drawable.radio_button);
            } catch(Exception e) {
                // If the site colour can't be read, the current site's button falls back to the
                // app green.
                if(i == Account.getInstance().getCurrentSiteIndex()) {
                    drawEmpty.setDrawableByLayerId(R.id.button_color, new ColorDrawable(TrackApplication.getAppContext().getResources().getColor(R.color.SENowGreen)));
                    radioButton.setButtonDrawable(drawEmpty);
                }
                else
                    radioButton.setButtonDrawable(R.drawable.radio_button);
                Log.d(TAG, "EXCEPTION: Exception thrown attempting to theme radio button... " + e.toString());
            }
            //Shows the alert icon on the button of a site with a weather alert
            for(int j = 0; j < Account.getInstance().getSites().size(); j++) {

                try {
                    if ((Account.getInstance() != null
                            && Account.getInstance().getSites() != null
                            && Account.getInstance().getSites().size() > 0
                            && Account.getInstance().getSites().get(j) != null
                            && Account.getInstance().getSites().get(j).getSiteName() != null
                            && menuSection != null
                            && menuSection.getLabels() != null
                            && menuSection.getLabels().size() > 0
                            && menuSection.getLabels().get(i) != null
                            && Account.getInstance().getSites().get(j).getSiteName().equals(menuSection.getLabels().get(i))) && Account.getInstance().getSites().get(j).getWeatherAlert() != null) {
                        radioButton.setButtonDrawable(R.drawable.alert_icon);
                    }
                } catch(Exception e) {
                    Log.d(TAG, "EXCEPTION: Exception thrown while changing weather alert icon... " + e.toString());
                }
            }
            float scale = Resources.getSystem().getDisplayMetrics().density;
            params.weight = 1;

            radioButton.setGravity(Gravity.CENTER_VERTICAL);

            radioButton.setTypeface(fontReg);

            radioButton.setLayoutParams(params);
            radioButton.setText(menuSection.getLabels().get(i));
            radioButton.setTextSize(18);

            radioButton.setId(i);
            navMenuItemHolder.labelView.addView(radioButton);

            //Adds a badge with the site's badge count next to its radio button
            try {
                if(Account.getInstance().getSites().get(i).getBadgeCount() > 0) {
                    TextView chatBadge = (TextView) inflater.inflate(R.layout.badge, parentView, false);
                    chatBadge.setText(Integer.toString(Account.getInstance().getSites().get(i).getBadgeCount()));
                    RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    //Adjusts the top margin based on the radio button's position to ensure it's correctly positioned.
                    int topMargin;
                    // On density 2.0 with SDK above 16, badge i sits at 20 + 60*i px, so i=2 gives
                    // 140. Older versions use a 75px step, to follow the rows' spacing.
                    if(Build.VERSION.SDK_INT > 16)
                        topMargin = (Math.round(10 * scale) + (Math.round(30 * scale) * i));
                    else
                        topMargin = (Math.round(10 * scale) + (Math.round(37.5f * scale) * i));

                    badgeParams.setMargins(0, topMargin, Math.round(15 * scale), Math.round(10 * scale));
                    chatBadge.setLayoutParams(badgeParams);
                    ((RelativeLayout) convertView.findViewById(R.id.radio_group_layout)).addView(chatBadge);
                }
            } catch(Exception e) {
                Log.d(TAG, "EXCEPTION: Unable to load badge numbers in radio group... " + e.toString());
            }

            // A click also fires when the site is already checked, which does not trigger
            // onCheckedChanged, so Home is still selected.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Still selects Home if the site which is already active is clicked
                    frag.selectItem(NavigationDrawerFragment.HOME_POSITION);
                }
            });
        }



        navMenuItemHolder.labelView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //if new selected
                if (checkedId != Account.getInstance().getCurrentSiteIndex()) {
                    //Gets the previous site's colors to transfer to the new site.
                    if (Account.getInstance() != null
                            && Account.getInstance().getCurrentSite() != null) {
                        int transColor = Account.getInstance().getCurrentSite().getPrimaryColor();
                        int secondColor = Account.getInstance().getCurrentSite().getSecondColor();

                        Account.getInstance().setCurrentSite(checkedId);
                        Account.getInstance().getCurrentSite().setTransColor(transColor);
                        Account.getInstance().getCurrentSite().setSecondTransColor(secondColor);
                    }
                    try {
                        ((MainActivity) frag.getActivity()).volleyTask_loadWoeId(Account.getInstance().getCurrentSite().getId(), false);
                    } catch(NullPointerException npe) {
                        Log.d(TAG, "EXCEPTION: Unable to load the site image... " + npe.toString());
                    }
                    try {
                        if (Account.getInstance().getCurrentSite().getBrandLogo() != null)
                            ((ImageView) frag.getView().findViewById(R.id.drawer_logo)).setImageDrawable(Account.getInstance().getCurrentSite().getBrandLogo());
                        else
                            ((ImageView) frag.getView().findViewById(R.id.drawer_logo)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.schneider_wiser_header_logo));
                    } catch(Exception ex) {
                        Log.d(TAG, "EXCEPTION: Exception thrown during drawer logo load... " + ex.toString());
                        ((ImageView) frag.getView().findViewById(R.id.drawer_logo)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.schneider_wiser_header_logo));
                    }
                    frag.selectItem(NavigationDrawerFragment.HOME_POSITION);
                }

                //Shows the checked site's name in the label after the radio group
                ((NavigationDrawerLabel) getItem(pos+1)).setLabel(((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString().toUpperCase());
                notifyDataSetChanged();

            }
        });

        // Runs after the listener is attached, so the initial check also runs the listener and
        // fills in the site label.
        if(first != null)
            navMenuItemHolder.labelView.check(first.getId());

        if(navMenuItemHolder == null)
            navMenuItemHolder = (NavMenuRadioHolder) convertView.getTag();

        return convertView;
    }

    private class NavMenuRadioHolder {
        private RadioGroup labelView;
    }

    /**
     * Rounds to the nearest pixel. For example, 16dp at density 1.5 gives 24.
     */
    static public int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return Math.round(px);
    }

    @Override
    public int getViewTypeCount() {
        // Every getType value must lie between 0 and 2 for ListView recycling to pick the right
        // layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Labels and radio groups return false, so the list never treats those rows as clickable.
        return getItem(position).isEnabled();
    }
}
