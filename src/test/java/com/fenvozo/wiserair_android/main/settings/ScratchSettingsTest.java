package com.fenvozo.wiserair_android.main.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.main.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class ScratchSettingsTest {
    @Test
    public void shots() throws Exception {
        SettingsFragment settings = SettingsSection.open();
        shot(settings, "/tmp/s_quick.png");
        SettingsSection.card(settings, 1).findViewById(R.id.system_mode_button).performClick();
        SettingsDialogFragment d = SettingsSection.dialog(settings, "System Mode");
        shotView(d.getDialog().getWindow().getDecorView(), "/tmp/s_mode.png");
        d.dismiss(); AppTest.settle(200);
        SettingsSection.card(settings, 1).findViewById(R.id.edit_device_button).performClick();
        AppTest.settle(500);
        shot(settings, "/tmp/s_device.png");
    }
    static void shot(SettingsFragment s, String f) throws Exception { View r = s.getActivity().getWindow().getDecorView(); DisplayMetrics dm = r.getResources().getDisplayMetrics(); r.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY)); r.layout(0,0,dm.widthPixels,dm.heightPixels); Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888); r.draw(new Canvas(b)); try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); } }
    static void shotView(View root, String f) throws Exception {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(root.getMeasuredWidth(), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
