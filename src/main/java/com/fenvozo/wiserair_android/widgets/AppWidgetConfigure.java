/*
 * Declares an activity subclass that adds no members of its own.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.Activity;

public class AppWidgetConfigure extends Activity {
}
