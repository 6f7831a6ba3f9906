/*
 * Checks that the widget configuration activity, once Robolectric has taken it through create,
 * start and resume, does not finish itself straight away.
 */
package com.fenvozo.wiserair_android.widgets;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetConfigureTest {

    @Test
    public void widgetConfigurationOpens() {
        Activity configure = Robolectric.buildActivity(AppWidgetConfigure.class).setup().get();

        assertFalse(configure.isFinishing());
    }
}
