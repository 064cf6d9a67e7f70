/*
 * Exercises TransparentWallpaper's engine end to end: the camera preview follows visibility and
 * rotation, a double tap focuses and saves a photo, a failed save is reported, and a long press
 * switches cameras and stores the choice. Each test goes through attach, which binds the service
 * and keeps the engine it hands back. attach then drains the looper, turns the display on and
 * makes the engine visible, and the preview is checked only after these steps. cameraEngine and
 * camera read private fields reflectively, so they depend on the names mEngine, cameraController
 * and camera.
 */
package com.jalletix.camerawallpaper.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives TransparentWallpaper as the system does: binds it, attaches an engine through its
 * IWallpaperService and talks to that engine through IWallpaperEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparentWallpaperTest {
    /**
     * Set by attachEngine during attach; every helper below needs it.
     */
    IWallpaperEngine engine;

    @Before
    public void addCameras() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Both cameras report a sensor orientation of 90 degrees, which is what gives the expected
        // display orientation of 90 in portrait.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, info);
    }

    void attach() throws Exception {
        TransparentWallpaper service = Robolectric.buildService(TransparentWallpaper.class).create().get();
        // The binder from onBind is wrapped as the system's IWallpaperService interface and
        // attached as a wallpaper window of 1080 by 1920 on the default display.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
                new IWallpaperConnection.Stub() {
                    // The only callback the test uses: it keeps the engine the service creates so
                    // the test can drive it.
                    public void attachEngine(IWallpaperEngine attached, int displayId) {
                        engine = attached;
                    }

                    public void engineShown(IWallpaperEngine shown) {
                    }

                    public ParcelFileDescriptor setWallpaper(String name) {
                        return null;
                    }

                    public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
                    }

                    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
                    }
                }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Drains the main looper so the engine is attached before the display and visibility
        // change.
        idle();
        screenOn();
        setVisible(true);
    }

    /** The engine shows only on a screen that is on; Robolectric leaves its state unknown. */
    void screenOn() {
        DisplayInfo screen = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        // Marks the default display as on, then pushes the changed info through the shadow so the
        // engine reads the new state.
        screen.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, screen));
    }

    void setVisible(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    WallpaperService.Engine cameraEngine() {
        // The IWallpaperEngine is the framework's wrapper; its mEngine field holds the app's
        // engine.
        return ReflectionHelpers.getField(engine, "mEngine");
    }

    Camera camera() {
        CameraController controller = ReflectionHelpers.getField(cameraEngine(), "cameraController");
        // Null once the engine has released the camera, as it does after turning invisible.
        return controller.camera;
    }

    void touch(int action, long downTime, long eventTime) throws Exception {
        // A single pointer at (100, 100) with meta state 0; the down and event times decide
        // between tap and long press.
        engine.dispatchPointer(MotionEvent.obtain(downTime, eventTime, action, 100, 100, 0));
    }

    void assertPreviewing(int cameraId, int displayOrientation) {
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // The preview must draw into the engine's own surface holder.
        assertSame(cameraEngine().getSurfaceHolder(), shadowOf(camera()).getPreviewDisplay());
        assertEquals(displayOrientation, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void previewFollowsVisibility() throws Exception {
        attach();
        assertPreviewing(0, 90);
        // With sensor orientation 90 in portrait, the picture rotation parameter is expected to be
        // 270.
        assertEquals(270, camera().getParameters().getInt("rotation"));

        Camera shown = camera();
        setVisible(false);
        // Turning invisible must both release the camera and clear the controller's reference to
        // it.
        assertTrue(shadowOf(shown).isReleased());
        assertNull(camera());

        // Switches to landscape, then turns the display on again before showing the engine.
        RuntimeEnvironment.setQualifiers("+land");
        screenOn();
        setVisible(true);
        // Robolectric's ShadowCamera writes the display orientation into the sensor orientation
        // that the landscape rotation reads, so only the display orientation is checked there.
        assertPreviewing(0, 180);

        shown = camera();
        // Destroying the engine must also release the camera it holds.
        engine.destroy();
        idle();
        assertTrue(shadowOf(shown).isReleased());
    }

    /** A double tap, then the camera focuses and captures. */
    Camera doubleTapAndCapture() throws Exception {
        attach();
        // Two taps of 50 ms each, 150 ms apart, so the gesture counts as a double tap and not as
        // two single taps.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t);
        touch(MotionEvent.ACTION_UP, t, t + 50);
        touch(MotionEvent.ACTION_DOWN, t + 150, t + 150);
        touch(MotionEvent.ACTION_UP, t + 150, t + 200);
        idle();
        Camera camera = camera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The device stops the preview for the capture.
        camera.stopPreview();
        // Reports a successful focus, which leads to the capture the calling tests then check.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        return camera;
    }

    @Test
    public void doubleTapTakesWidestPicture() throws Exception {
        Camera camera = doubleTapAndCapture();
        // Of the sizes the shadow camera offers, 800 by 600 is expected as the chosen picture
        // size.
        Camera.Size size = camera.getParameters().getPictureSize();
        assertEquals(800, size.width);
        assertEquals(600, size.height);
        // The photo goes to DCIM/Camera under a timestamped name, and exactly one file must exist.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                .listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("TransparentLWP_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Image saved ", ShadowToast.getTextOfLatestToast());
        // The preview must run again after the picture is handled.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void failedSaveIsNotReportedAsSaved() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A plain file where the Camera folder belongs: the photo cannot be written.
        assertTrue(new File(dcim, "Camera").createNewFile());
        Camera camera = doubleTapAndCapture();
        // The toast must say the image was not saved, and the preview must still restart.
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void longPressSwitchesCamera() throws Exception {
        attach();
        // Two long presses: the first moves from camera 0 to camera 1, the second moves back to 0.
        for (int expected : new int[] {1, 0}) {
            long t = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, t, t);
            // Advances the clock past the long-press timeout with the finger still down, so the
            // long press fires before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            touch(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
            idle();
            // The switch must be stored in the config, and the new camera reopened with the same
            // display orientation.
            assertEquals(expected, new CameraConfig(App.getInstance().preferences.getString("config", null)).getCameraId());
            assertPreviewing(expected, 90);
        }
    }
}
