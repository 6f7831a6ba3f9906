/*
 * Holds permission name strings as constants under Manifest.permission, so other code can refer to
 * them by symbol.
 */
package com.fenvozo.wiserair_android.main;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenvozo.wiserair_android.main.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.example.permission.MAPS_RECEIVE";
    }
}
