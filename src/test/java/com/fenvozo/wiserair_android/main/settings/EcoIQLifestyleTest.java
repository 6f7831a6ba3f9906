/*
 * Switches Eco IQ on from the device page, opens the Eco IQ lifestyle activity from the next row,
 * and walks its two-page pager. The first page is the limits range bar, the second the lifestyle
 * slider. The limits are compared with the values read from the bar just before Set is pressed.
 * The offset is sent with the slider untouched. Both are checked through cloudSetting only once
 * the activity has finished, so the test shows that moved limits and an unmoved offset both reach
 * the stored settings.
 */
package com.fenvozo.wiserair_android.main.settings;

import static com.fenvozo.wiserair_android.main.settings.ReadyModesTest.cloudSetting;
import static com.fenvozo.wiserair_android.main.settings.ReadyModesTest.currentItem;
import static com.fenvozo.wiserair_android.main.settings.ReadyModesTest.currentPage;
import static com.fenvozo.wiserair_android.main.settings.ReadyModesTest.deviceSettings;
import static com.fenvozo.wiserair_android.main.settings.ReadyModesTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.widgets.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcoIQLifestyleTest {

    @Test
    public void limitsFromTheBarAndTheOffsetTheSliderShowsReachTheCloud() {
        SettingsFragment settings = SettingsSection.open();
        // Settings → the device card's edit → Eco IQ on; its Ready Modes row then opens Eco IQ
        SettingsSection.tapRow(deviceSettings(settings), 5);
        SettingsSection.dialog(settings, "Eco IQ").getDialog().findViewById(R.id.on_button).performClick();
        // Gives the on-press time to take effect before the device page is used again.
        AppTest.settle(300);
        SettingsSection.tapRow(SettingsSection.page(settings, DeviceSettingsFragment.class), 6);
        EcoIQLifestyleActivity eco = AppTest.startNext(settings.getActivity());
        // Kept for the cloud lookups at the end, which run after the activity has finished.
        String siteId = eco.siteId;
        String ldId = eco.logicalDeviceId;
        AppTest.settle(100);

        // Limits page: the seeded comfort temperatures 68-76 moved apart on the bar
        View limits = currentPage(eco, R.id.eco_iq_lifestyle_pager).getView();
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) limits.findViewById(R.id.seek_bar_layout)).getChildAt(0);
        assertEquals(68, bar.getSelectedMinValue().intValue());
        // The upper thumb goes from the right edge to 85% of the width, the lower from the left
        // edge to 15%; on a 200-pixel bar that is 199 to 170 and 1 to 30.
        drag(bar, bar.getWidth() - 1, bar.getWidth() * 0.85f);
        drag(bar, 1, bar.getWidth() * 0.15f);
        Number heat = bar.getSelectedMinValue();
        Number cool = bar.getSelectedMaxValue();
        // Set on the limits page is expected to advance the pager to item 1, which is awaited
        // next.
        limits.findViewById(R.id.set_setpoints_button).performClick();

        // Lifestyle page: the slider shows the stored offset of 4 degrees (progress 100), and the
        // button sends it unmoved
        assertTrue(AppTest.waitFor(() -> currentItem(eco, R.id.eco_iq_lifestyle_pager) == 1, 2000));
        View lifestyle = currentPage(eco, R.id.eco_iq_lifestyle_pager).getView();
        assertEquals(100, ((SeekBar) lifestyle.findViewById(R.id.lifestyle_slider)).getProgress());
        lifestyle.findViewById(R.id.set_lifestyle_button).performClick();

        // Setting the lifestyle closes the activity; only then are the stored values compared,
        // each within 0.001.
        assertTrue(AppTest.waitFor(eco::isFinishing, 10000));
        assertEquals(4.0, cloudSetting(siteId, ldId, "EcoIQLimitOffset"), 0.001);
        assertEquals(heat.doubleValue(), cloudSetting(siteId, ldId, "EcoIQHeatingComfortTemperature"), 0.001);
        assertEquals(cool.doubleValue(), cloudSetting(siteId, ldId, "EcoIQCoolingComfortTemperature"), 0.001);
    }
}
