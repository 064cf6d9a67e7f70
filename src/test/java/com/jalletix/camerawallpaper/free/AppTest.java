/*
 * Checks that App, started as in a fresh process, restores its camera config from shared
 * preferences. It also checks that a missing, incomplete or unparsable stored value falls back to
 * the default config (camera 0, size 0), both in memory and written back to preferences. Each
 * start commits the stored string under the key "config" before onCreate runs.
 */
package com.jalletix.camerawallpaper.free;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Preferences file named after the package, in mode 0; startApp writes the stored config here
     * before App starts.
     */
    SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);

    /** Starts App as Android does in a new process: attach, then onCreate. */
    App startApp(String stored) {
        // Uses commit, so the value is in place before onCreate reads it; putString with null
        // removes the key, which gives the no-config case.
        preferences.edit().putString("config", stored).commit();
        App app = new App();
        // attach is hidden, so it is called reflectively with the application's base context,
        // giving App a context before onCreate as the framework would.
        ReflectionHelpers.callInstanceMethod(app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    void assertDefaultsWritten(App app) throws Exception {
        assertEquals(0, app.getConfig().getCameraId());
        assertEquals(0, app.getConfig().size);
        // Parses what is stored after startup, proving the defaults were written back and not only
        // held in memory.
        CameraConfig written = new CameraConfig(preferences.getString("config", null));
        assertEquals(0, written.getCameraId());
        assertEquals(0, written.size);
    }

    @Test
    public void restoresStoredConfigElseWritesDefaults() throws Exception {
        CameraConfig saved = new CameraConfig(1, 3);
        saved.setSizeStr("800x600");
        App app = startApp(saved.toString());
        assertEquals(1, app.getConfig().getCameraId());
        assertEquals(3, app.getConfig().size);
        assertEquals("800x600", app.getConfig().sizeStr);

        assertDefaultsWritten(startApp(null));
        // JSON with only a camera field, then text that is not JSON at all: both must end in the
        // defaults.
        assertDefaultsWritten(startApp("{\"camera\":1}"));
        assertDefaultsWritten(startApp("not a config"));
    }
}
