package com.ralvivo.aliexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): Robolectric is the Android host here. It launches the app from its
 * launcher intent, as a home screen does, with the stand-in servers of stubs/ running, follows it
 * from screen to screen, prints each activity it reaches and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Stubs.start();
        // Android installs the content providers of the manifest before the first activity.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                String file = "target/start-" + screen + "-" + type.getSimpleName() + ".png";
                screenshot(activity, file);
                System.out.println("START - reached " + type.getSimpleName() + ", screenshot " + file);
                intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
            }
        } finally {
            Stubs.stop();
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
