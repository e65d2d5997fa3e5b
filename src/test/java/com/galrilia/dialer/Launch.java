package com.galrilia.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amplifyframework.core.Amplify;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app as a phone would: Robolectric creates the manifest's Application and this
 * launches the manifest's MAIN/LAUNCHER activity, then follows the screens that the app sends the
 * user to. It prints the screen that stays with its visible texts and saves a screenshot in
 * target/. It asserts nothing. Run: mvn test -Dtest=Launch (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends TestSupport {

    @Test
    public void launch() throws Exception {
        if (System.getProperty("dialer.api.url") == null)
            startApi(Files.readAllLines(Paths.get("stubs/api/jobs.csv")).toArray(new String[0]));
        // -Dlaunch.user=email:password:phone starts as that user with the first-run setup done
        String user = System.getProperty("launch.user");
        if (user != null) {
            String[] parts = user.split(":", 3);
            Amplify.Auth.signIn(parts[0], parts[1], result -> {}, error -> System.out.println("Sign-in failed: " + error));
            prefs.setAccount(parts[0]);
            prefs.setPhoneNum(parts[2]);
            prefs.setDisclaimerAccept(true);
            prefs.setSkipOnTop(true);
            shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        }
        // the launcher activity, then each screen it sends the user to while it finishes
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        while ((activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get()).isFinishing())
            intent = shadowOf(app).getNextStartedActivity();
        // let the API's answers arrive
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("Shown: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
