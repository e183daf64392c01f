/*
 * Starts the app as the phone does, under Robolectric (the phone here), with the licence server's
 * stand-in running on 127.0.0.1 and the app pointed at it: it launches the launcher activity that
 * the manifest names, types the licence given as -Dlicence=XXXX-XXXX-XXXX into the focused field
 * (the app moves the focus on), presses Validate, prints what the screen shows before and after,
 * and saves the screen as a PNG (-Dscreenshot, default target/screen.png). Not a test: the README's
 * test command does not run it.
 */
package com.qualario.agsdlink510;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualario.agsdlink510.stubs.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LicenceServer server = new LicenceServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen before:\n" + describe(screen, new StringBuilder()));

            for (char key : System.getProperty("licence", "").replace("-", "").toCharArray()) {
                View field = screen.findFocus();
                if (!(field instanceof EditText)) {
                    // the user taps the first field
                    field = first(screen, EditText.class);
                    field.requestFocus();
                }
                ((EditText) field).append(String.valueOf(key));
            }
            Button validate = first(screen, Button.class);
            System.out.println("Pressing " + validate.getText());
            validate.performClick();

            String pressed = describe(screen, new StringBuilder()).toString();
            for (int i = 0; i < 100 && describe(screen, new StringBuilder()).toString().equals(pressed); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Screen after:\n" + describe(screen, new StringBuilder()));

            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String file = System.getProperty("screenshot", "target/screen.png");
            try (OutputStream png = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }

    /** The texts that a person sees, one line each. */
    private static StringBuilder describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
