/*
 * Launcher screen for the wallpaper. On Lollipop and later it asks for storage and camera
 * permissions through Dexter, and a denial restarts the activity so the request comes again. After
 * a grant, each resume fills a camera selector that writes the chosen position into the shared
 * config as the camera id. setLwp opens the live wallpaper chooser with TransparentWallpaper
 * preselected, or toasts and finishes when this package's wallpaper is already active. The
 * chooser's result, request 10, runs the same check again.
 */
package com.jalletix.camerawallpaper.free;

import android.Manifest;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * A name's index is the camera id saved in the config: 0 for back, 1 for front.
     */
    static final String[] lenseNames = {"Back Camera","Front Camera"};
    /**
     * Set only by the Dexter callback, which runs asynchronously.
     */
    boolean permissionGranted=false;

    /**
     * True only when the current wallpaper is a live wallpaper from this package; a static
     * wallpaper gives null info and so false.
     */
    public boolean isLiveWallpaperActive(Context context) {
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo();
        return wallpaperInfo != null && wallpaperInfo.getPackageName().equals(context.getPackageName());
    }
    /**
     * The spinner is filled only when the device reports more than one camera; its positions map
     * onto lenseNames by index, so cameras past its two names are not listed.
     */
    void setupCameraSelector(){
        // With three cameras, min(3, 2) = 2 gives "Back Camera,Front Camera", which split turns
        // into two entries; with one camera nothing is shown.
        int cameraCount = Math.min(Camera.getNumberOfCameras(), lenseNames.length);
        if(cameraCount>1) {
            // Names are joined with commas and split again, so a name must not contain a comma.
            StringBuffer nameBuffer=new StringBuffer();
            for(int i=0;i<cameraCount;i++){
                String name=lenseNames[i];
                nameBuffer.append(name);
                if(i!=cameraCount-1){
                    nameBuffer.append(",");
                }
            }
            ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line,nameBuffer.toString().split(","));

            AppCompatSpinner cameraSelector = findViewById(R.id.cameraSelector);
            cameraSelector.setAdapter(adapter);
            cameraSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                            // The position is used directly as the camera id and
                                                            // saved at once; CameraController reads it the next
                                                            // time it opens a camera.
                                                            App.getInstance().getConfig().setCameraId(pos);
                                                            App.getInstance().saveConfig();
                                                        }


                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> parent) {
                                                        }

                                                    }

            );
            // Shows the stored id; ids 0 and 1 match the spinner positions.
            cameraSelector.setSelection(App.getInstance().getConfig().cameraId);
        }
    }
    private void exitWithMessage(){
        String title = getResources().getString(R.string.app_name);
        Toast toast = Toast.makeText(this, "Enjoy " + title, Toast.LENGTH_LONG);
        toast.show();
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 10 is handled; a cancelled chooser is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                // The user may return from the chooser without applying the wallpaper.
                if(!isLiveWallpaperActive(this)){
                    String title = getResources().getString(R.string.app_name);
                    Toast toast = Toast.makeText(this,"Please set "+title , Toast.LENGTH_LONG);
                    toast.show();
                }else{
                    exitWithMessage();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // A denial finishes the activity and starts a new copy, which asks again until
                    // every permission is granted.
                    if (report.areAllPermissionsGranted()) {
                        permissionGranted=true;
                    } else {
                        Toast.makeText(MainActivity.this,"Please grant the permission to continue",Toast.LENGTH_LONG ).show();
                        finish();
                        startActivity(new Intent(MainActivity.this,MainActivity.class));
                        return;
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                    // Continues straight to the system dialog without showing any rationale UI.
                    token.continuePermissionRequest();
                }
            }).check();
        }
        // slide_in_left is used for both the entering and the exiting animation.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_in_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(android.R.anim.fade_out,android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The grant arrives asynchronously, so the first resume can run before it; the selector
        // then appears on a later resume.
        if(permissionGranted){
            setupCameraSelector();
        }
    }



    public void setLwp(View view) {
        //perform check to see if wallpaper currently active
        if (!isLiveWallpaperActive(this)) {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, TransparentWallpaper.class));

            // Request code 10 matches the check in onActivityResult.
            startActivityForResult(intent, 10);
        } else {
            exitWithMessage();
        }
    }

    public void onGetMore(View view) {
        // Opens a store search for the publisher's apps.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:Example+Developer")));
    }

    public void onRateUs(View view) {
        // Opens the store page for this app's own package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }
}
