/*
 * The start launcher (the host's part, stand-in for a device): starts the backend stand-in, gives
 * the device its ids, launches the manifest's launcher activity with the real MainApplication
 * under Robolectric, then starts each activity the app asks to start. Every screen it shows is
 * saved as a PNG under target/screens and its path printed. Run it with the README's start command.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Host.setUpDevice();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null && intent.getComponent() != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // A screen has settled when it asks for no other screen for a few seconds.
            boolean next = Host.await(() -> shadowOf(app).peekNextStartedActivity() != null, 4000);
            System.out.println("screen: " + Host.saveScreen(activity, screen + "-" + type.getSimpleName()).getAbsolutePath());
            intent = next ? shadowOf(app).getNextStartedActivity() : null;
        }
    }
}
