package com.fenvozo.wiserair_android.main.navigationDrawer;

import java.util.ArrayList;

/**
 * A non-clickable section title. The adapter also rewrites its text to show the checked site's
 * name.
 */
public class NavigationDrawerLabel implements NavigationDrawerItem {
    /**
     * The adapter uses this value directly as a view type, so it must stay between 0 and 2.
     */
    public static final int SECTION_TYPE = 0;

    private int id;
    private String label;

    private NavigationDrawerLabel() { }

    /**
     * Creates a new instance of a section item that can be added to the drawer.
     * @param id - Id of the section.
     * @param label - Name (title) of the section.
     * @return
     */
    public static NavigationDrawerLabel create(int id, String label) {
        NavigationDrawerLabel l = new NavigationDrawerLabel();
        l.setId(id);
        l.setLabel(label);
        return l;
    }

    public void setLabel(String label) {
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
        return label;
    }

    @Override
    public ArrayList<String> getLabels() {
        // Labels have no list of names, so callers must not iterate this result.
        return null;
    }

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
        return false;
    }
}
