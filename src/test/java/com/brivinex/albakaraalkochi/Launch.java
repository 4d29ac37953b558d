/*
 * The activity class comes from the package manager's launch intent, and the activity is built
 * from that same intent. Started services are then drained one at a time, with the main looper
 * idled after each so their posted results reach the screen. The decor view is then walked for its
 * texts and drawn into a bitmap, which the NATIVE graphics mode renders into real pixels.
 */
package com.brivinex.albakaraalkochi;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, and no more: launches the app's LAUNCHER activity under Robolectric, runs each
 * service intent the app starts until none is left, then prints the texts the screen shows and
 * writes target/screen.png. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
        // The loop ends when getNextStartedService returns null, so services started while another
        // is being handled are picked up in later rounds.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // An IntentService's intent is handled synchronously and the service destroyed; any
            // other service gets onStartCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            else
                Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            // Delivers whatever the service posted to the main thread before the next service
            // runs.
            ShadowLooper.idleMainLooper();
        }
        View screen = activity.getWindow().getDecorView();
        // Runs any work still posted to the main thread, so the texts and the picture reflect the
        // settled screen.
        ShadowLooper.idleMainLooper();
        printTexts(screen);
        // Sized to the decor view's laid-out size; createBitmap throws IllegalArgumentException if
        // either side is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the stream closes even if compress
        // throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/screen.png");
    }

    /**
     * Walks the tree depth first, printing parents before their children; a view that is not
     * VISIBLE hides its whole subtree, and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
