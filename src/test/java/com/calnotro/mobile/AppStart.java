package com.calnotro.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotro.mobile.stub.device.DeviceContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app under Robolectric against the stand-in servers, as a new user
 * (-Dstart.user=new) or a registered one (the default), then saves the screen as a PNG
 * (-Dstart.png, default target/start.png) and prints the visible texts. The device's address book comes
 * from -Dstart.contacts (default: the sample in stubs/server/.../stub/device/address_book.txt).
 * Not a test: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The device's address book, which the contacts page syncs.
        DeviceContactsProvider.install(new File(System.getProperty("start.contacts",
                "stubs/server/com/calnotro/mobile/stub/device/address_book.txt")));
        Activity shown;
        if ("new".equals(System.getProperty("start.user"))) {
            shown = AppHarness.next(AppHarness.launch().get());
        } else {
            shown = AppHarness.launchLoggedIn().get();
        }
        AppHarness.settle(2000);

        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen: " + shown.getClass().getSimpleName() + ", saved to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
