/*
 * The host's part of running the app under Robolectric (stand-in for a device): what a phone has
 * (a device id, an ANDROID_ID), a fresh start of the app's process-wide singletons for each run,
 * waiting for work that finishes on other threads, and saving what a screen shows as a PNG.
 * Used by the start launcher (StartApp) and by the tests.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.im.ConversationStore;
import com.calmevel.hyrz.network.im.WebSocketClient;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.koalahttp.OkHttpUtils;
import com.calmevel.hyrz.persistence.DBOperate;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    /**
     * Gives the device the ids a phone has, and drops the singletons a previous run of the app
     * left in this class loader (a real process starts with none).
     */
    public static void setUpDevice() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // a phone's shared storage is mounted (Robolectric starts with it removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a phone's default HTTPS host check reads the certificate's names (the JVM's refuses every host);
        // the OSS SDK asks it for its endpoint host
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
        for (Class<?> c : new Class<?>[]{PreferencesStore.class, DBOperate.class, WebSocketClient.class,
                ConversationStore.class, OkHttpUtils.class, NetworkConstants.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        try {
            // ToastUtil keeps the last text it showed and skips a repeat of it
            Field text = ToastUtil.class.getDeclaredField("text");
            text.setAccessible(true);
            text.set(null, null);
            Field f = EventBus.class.getDeclaredField("subscriptions");
            f.setAccessible(true);
            ((List<?>) f.get(EventBus.getDefault())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper (its clock moves on 50 ms a round) until the condition holds, while
     * requests finish on worker threads. Returns whether it held within the timeout.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Waits until no request the app sent is still on its way, then delivers the answers posted to
     * the main thread, so that none reaches the screens of the next run.
     */
    public static void settle() {
        try {
            Field f = ExecuteHelper.class.getDeclaredField("running");
            f.setAccessible(true);
            List<?> running = (List<?>) f.get(ExecuteHelper.getLogicHelper());
            await(running::isEmpty, 10000);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Draws the activity's window into a PNG under target/screens and returns the file.
     */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            int w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
            decor.measure(w, h);
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
