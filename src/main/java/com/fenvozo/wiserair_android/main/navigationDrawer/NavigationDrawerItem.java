/*
 * Common contract for drawer entries; the adapter picks each row's layout from getType and enables
 * rows by isEnabled.
 */
package com.fenvozo.wiserair_android.main.navigationDrawer;

import java.util.ArrayList;

public interface NavigationDrawerItem {
    public int getId();

    public String getLabel();

    public ArrayList<String> getLabels();

    public int getType();

    public boolean isEnabled();

    public boolean updateActionBarTitle();

    public boolean isRadioGroup();
}
