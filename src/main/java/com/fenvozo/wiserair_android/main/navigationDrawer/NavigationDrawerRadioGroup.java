package com.fenvozo.wiserair_android.main.navigationDrawer;

import java.util.ArrayList;

/**
 * Holds the site names shown as radio buttons. Button i corresponds to site index i.
 */
public class NavigationDrawerRadioGroup implements NavigationDrawerItem {
    /**
     * The adapter uses this as the view type, so it must stay below the adapter's count of 3.
     */
    public static final int SECTION_TYPE = 2;

    private int id;
    private ArrayList<String> label;

    private NavigationDrawerRadioGroup() { }

    /**
     * Function to create instance of radio group item in drawer.
     * @param id - Id of the radio group.
     * @param label - Strings of all the sites that are shown on radio group.
     * @return
     */
    public static NavigationDrawerRadioGroup create(int id, ArrayList<String> label) {
        NavigationDrawerRadioGroup r = new NavigationDrawerRadioGroup();
        r.setId(id);
        r.setLabel(label);
        return r;
    }

    public void setLabel(ArrayList<String> label) {
        // Keeps the caller's list rather than a copy, so later changes to that list appear in the
        // drawer.
        this.label = label;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getLabel() {

        // Returns the first site name. The list must be non-empty, or this throws.
        return label.get(0);
    }

    public ArrayList<String> getLabels() { return label; }

    @Override
    public int getType() {
        return SECTION_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

    @Override
    public boolean isRadioGroup() {
        return true;
    }
}
