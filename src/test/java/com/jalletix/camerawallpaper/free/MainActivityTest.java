package com.jalletix.camerawallpaper.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import com.karumi.dexter.DexterActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);

    /** Opens the screen and lets Dexter's own activity show the system's permission request. */
    ActivityController<DexterActivity> openScreen() {
        screen.setup();
        Intent dexter = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        return Robolectric.buildActivity(DexterActivity.class, dexter).setup();
    }

    /** The user's answer to the request, then back on the screen as Dexter's activity closes. */
    void answer(ActivityController<DexterActivity> dexter, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
    }

    /** The screen of a user who granted the permissions before: Dexter answers at once. */
    MainActivity openGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return screen.setup().get();
    }

    void click(String word) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        screen.get().getWindow().getDecorView().findViewsWithText(found, word, android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(word, 1, found.size());
        assertTrue(found.get(0).performClick());
    }

    void makeThisWallpaperActive() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setWallpaperComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), TransparentWallpaper.class));
    }

    void addCameras(int count) {
        for (int i = 0; i < count; i++) {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
    }

    @Test
    public void opensWithLayoutAndAsksForPermissions() {
        ActivityController<DexterActivity> dexter = openScreen();
        assertNotNull(screen.get().findViewById(R.id.cameraSelector));
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(PERMISSIONS)),
                new java.util.TreeSet<>(java.util.Arrays.asList(request.requestedPermissions)));
        answer(dexter, true);
    }

    @Test
    public void grantedFillsSelectorAndStoresChoice() {
        addCameras(2);
        App.getInstance().getConfig().setCameraId(1);
        ActivityController<DexterActivity> dexter = openScreen();
        answer(dexter, true);
        assertTrue(dexter.get().isFinishing());
        AppCompatSpinner selector = screen.get().findViewById(R.id.cameraSelector);
        assertEquals(2, selector.getAdapter().getCount());
        assertEquals("Back Camera", selector.getAdapter().getItem(0));
        assertEquals("Front Camera", selector.getAdapter().getItem(1));
        assertEquals(1, selector.getSelectedItemPosition());

        selector.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, App.getInstance().getConfig().getCameraId());
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0)
                .getString("config", null);
        assertTrue(saved, saved.contains("\"camera\":0"));
    }

    @Test
    public void grantedWithOneCameraLeavesSelectorEmpty() {
        addCameras(1);
        answer(openScreen(), true);
        AppCompatSpinner selector = screen.get().findViewById(R.id.cameraSelector);
        assertNull(selector.getAdapter());
    }

    @Test
    public void refusedFinishesAndStartsScreenAgain() {
        answer(openScreen(), false);
        assertEquals("Please grant the permission to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        Intent again = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        AppCompatSpinner selector = screen.get().findViewById(R.id.cameraSelector);
        assertNull(selector.getAdapter());
    }

    @Test
    public void rationaleContinuesTheRequest() {
        screen.setup();
        Intent dexterIntent = shadowOf(screen.get()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup();
        assertNotNull(shadowOf(dexter.get()).getLastRequestedPermission());
        answer(dexter, true);
    }

    @Test
    public void setWallpaperOpensPickerUnlessActive() throws Exception {
        MainActivity activity = openGranted();
        click("Set wallpaper");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, picker.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
        assertEquals(new ComponentName(activity, TransparentWallpaper.class),
                picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertFalse(activity.isFinishing());

        makeThisWallpaperActive();
        click("Set wallpaper");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Enjoy Camera Wallpaper", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerResultAsksAgainOrFinishes() throws Exception {
        MainActivity activity = openGranted();
        click("Set wallpaper");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Please set Camera Wallpaper", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        makeThisWallpaperActive();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Enjoy Camera Wallpaper", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensStoreSearch() {
        MainActivity activity = openGranted();
        click("More apps");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:Example+Developer", store.getDataString());
    }

    @Test
    public void rateUsOpensThisAppsListing() {
        MainActivity activity = openGranted();
        click("Rate us");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.jalletix.camerawallpaper.free", store.getDataString());
    }
}
