package com.fenvozo.wiserair_android.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.models.Account;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test of the suite (its name matches no test pattern): under
 * Robolectric it starts the cloud replacement with its seed, launches the launcher activity,
 * prints the texts on screen and writes a screenshot PNG (app.screenshot, start.png by default).
 * With app.login=email:password it signs in first and shows Home; with app.drawer=true the drawer
 * is open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = AppTest.launchLoggedOut();
        Activity screen = AppTest.startNext(main);

        String login = System.getProperty("app.login");
        if (login != null) {
            AppTest.signIn(screen, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            screen = AppTest.backToMain(AppTest.waitForStart(screen));
            AppTest.waitFor(() -> Account.getInstance().getCurrentSite() != null, 10000);
            AppTest.settle(1000);
        }
        if (Boolean.getBoolean("app.drawer")) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            AppTest.settle(200);
        }

        View root = screen.getWindow().getDecorView();
        DisplayMetrics display = screen.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);

        System.out.println("==== On screen: " + screen.getClass().getSimpleName() + " " + screen.getTitle());
        printTexts(root);
        System.out.println("====");

        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("app.screenshot", "start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /** The texts of the visible text views, hints in brackets. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println(text.getText());
            else if (text.getHint() != null && text.getHint().length() > 0)
                System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
