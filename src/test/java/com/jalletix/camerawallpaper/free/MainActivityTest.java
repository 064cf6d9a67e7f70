/*
 * Tests MainActivity under Robolectric, from its permission request through Dexter to the camera
 * selector, the set-wallpaper button and the store links. Most tests open the screen, which starts
 * DexterActivity. That activity is built from the captured intent and given the user's answer,
 * then the main looper is drained and the screen is paused and resumed. openGranted instead grants
 * the permissions up front, so Dexter answers without its activity. The controller is a field, so
 * every helper acts on the same MainActivity instance.
 */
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
import android.view.View;
import com.karumi.dexter.DexterActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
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
    /**
     * The three permissions the screen must request; opensAndAsksForPermissions compares them as
     * sets, so order does not matter.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Built but not yet created; openScreen or openGranted drives it through setup.
     */
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);

    /** Opens the screen; Dexter's own activity then asks the system for the permissions. */
    ActivityController<DexterActivity> openScreen() {
        screen.setup();
        // Dexter asks from its own activity, so the request exists only after this started intent
        // is launched as a real activity.
        Intent dexter = shadowOf(screen.get()).getNextStartedActivity();
        return Robolectric.buildActivity(DexterActivity.class, dexter).setup();
    }

    /** The user's answer, then back on the screen as Dexter's activity closes. */
    void answer(ActivityController<DexterActivity> dexter, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        // The same result goes to every requested permission: either all are granted or all are
        // denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Grants them in the application too, so later permission checks agree with the answer
            // delivered to Dexter.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the answer posted to the main looper before the screen resumes.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
    }

    /** The screen of a user who granted the permissions before: Dexter answers at once. */
    MainActivity openGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return screen.setup().get();
    }

    void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by their visible text, so the labels must match exactly; the first match
        // is clicked, and performClick returns true only if a click listener ran.
        screen.get().getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    void makeThisWallpaperActive() throws Exception {
        // Grants the permission setWallpaperComponent needs, then makes TransparentWallpaper the
        // current wallpaper, which the screen checks before opening the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(screen.get()).setWallpaperComponent(
                new ComponentName(screen.get(), TransparentWallpaper.class));
    }

    /**
     * Registers the given number of cameras with default CameraInfo, then opens the screen and
     * grants, so the selector is filled from that count.
     */
    AppCompatSpinner selector(int cameras) {
        for (int i = 0; i < cameras; i++) {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
        answer(openScreen(), true);
        return screen.get().findViewById(R.id.cameraSelector);
    }

    @Test
    public void opensAndAsksForPermissions() {
        ActivityController<DexterActivity> dexter = openScreen();
        assertNotNull(screen.get().findViewById(R.id.cameraSelector));
        assertEquals(new TreeSet<>(Arrays.asList(PERMISSIONS)),
                new TreeSet<>(Arrays.asList(shadowOf(dexter.get()).getLastRequestedPermission().requestedPermissions)));
        answer(dexter, true);
    }

    @Test
    public void grantedFillsSelectorAndStoresChoice() {
        // Chosen before the screen opens, so the selector sitting at position 1 shows it was read
        // from the config.
        App.getInstance().getConfig().setCameraId(1);
        AppCompatSpinner selector = selector(2);
        assertEquals(2, selector.getAdapter().getCount());
        assertEquals("Back Camera", selector.getAdapter().getItem(0));
        assertEquals("Front Camera", selector.getAdapter().getItem(1));
        assertEquals(1, selector.getSelectedItemPosition());

        // The spinner's listener runs once the looper drains; it must update the config and store
        // it as JSON holding "camera":0.
        selector.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, App.getInstance().getConfig().getCameraId());
        assertTrue(App.getInstance().preferences.getString("config", "").contains("\"camera\":0"));
    }

    @Test
    public void grantedWithOneCameraLeavesSelectorEmpty() {
        // With a single camera no adapter is set at all, rather than an empty one.
        assertNull(selector(1).getAdapter());
    }

    @Test
    public void grantedWithThreeCamerasListsBackAndFront() {
        // Three cameras still give two entries, back and front.
        assertEquals(2, selector(3).getAdapter().getCount());
    }

    @Test
    public void refusedFinishesAndStartsScreenAgain() {
        // Denying must show the toast, finish this screen and start a fresh MainActivity, so the
        // request repeats.
        answer(openScreen(), false);
        assertEquals("Please grant the permission to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        Intent again = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void rationaleContinuesTheRequest() {
        // The system reports that a rationale should be shown for the camera, yet the request must
        // still reach Dexter's activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<DexterActivity> dexter = openScreen();
        assertNotNull(shadowOf(dexter.get()).getLastRequestedPermission());
        answer(dexter, true);
    }

    @Test
    public void setWallpaperOpensPickerUnlessActive() throws Exception {
        MainActivity activity = openGranted();
        click("Set wallpaper");
        // While another wallpaper is active, the click starts the live wallpaper picker for a
        // result with request code 10, with this app's service preselected.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, picker.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
        assertEquals(new ComponentName(activity, TransparentWallpaper.class),
                picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Once this is the active wallpaper, a second click opens nothing, shows a toast and
        // finishes.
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
        // A cancelled picker shows no toast and keeps the screen open.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());

        // RESULT_OK while this is still not the active wallpaper only prompts again, and the
        // screen stays open.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Please set Camera Wallpaper", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        makeThisWallpaperActive();
        // After the wallpaper becomes active, the same result shows the closing toast and
        // finishes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Enjoy Camera Wallpaper", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensStoreSearch() {
        assertStoreOpens("More apps", "market://search?q=pub:Example+Developer");
    }

    @Test
    public void rateUsOpensThisAppsListing() {
        assertStoreOpens("Rate us", "market://details?id=com.jalletix.camerawallpaper.free");
    }

    /**
     * Each store button must start a plain ACTION_VIEW intent whose data is exactly the given
     * market URI.
     */
    void assertStoreOpens(String button, String uri) {
        MainActivity activity = openGranted();
        click(button);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(uri, store.getDataString());
    }
}
