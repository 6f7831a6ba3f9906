package com.fenvozo.wiserair_android.main.navigationDrawer;

import java.util.ArrayList;

/**
 * A clickable drawer row that opens a section. Its id is the section's number, the same
 * "section_number" the section's fragment reports.
 */
public class NavigationDrawerButton implements NavigationDrawerItem {
    /**
     * The adapter treats type 1 as a button.
     */
    public static final int ITEM_TYPE = 1;

    private int id;
    private String label;

    private NavigationDrawerButton() { }

    /**
     * Creates a new button that can be added to the drawer.
     * @param id - Section number the button opens.
     * @param label - Text of the button.
     * @return
     */
    public static NavigationDrawerButton create(int id, String label) {
        NavigationDrawerButton b = new NavigationDrawerButton();
        b.setId(id);
        b.setLabel(label);
        return b;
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

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public ArrayList<String> getLabels() {
        return null;
    }

    @Override
    public int getType() {
        return ITEM_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean updateActionBarTitle() {
        return true;
    }

    @Override
    public boolean isRadioGroup() {
        return false;
    }
}
