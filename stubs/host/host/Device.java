package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric (test side): it reports OpenGL ES 2.0 and grants storage
 * permission; it runs the liveops server replacement; and it lets the main looper run the work that
 * background threads post to it.
 */
public class Device {

    private static LiveopsServer sLiveopsServer = null;

    public static void prepare() {
        Application application = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void startLiveopsServer() throws IOException {
        if (sLiveopsServer == null) {
            sLiveopsServer = new LiveopsServer();
        }
    }

    public static void stopLiveopsServer() {
        if (sLiveopsServer != null) {
            sLiveopsServer.stop();
            sLiveopsServer = null;
        }
    }

    /**
     * Runs the main looper until the condition holds; false when it still does not after 10 s.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
