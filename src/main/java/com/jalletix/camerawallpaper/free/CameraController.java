/*
 * Wraps one Camera for the wallpaper, opening the back camera (id 0) or the front camera (id 1) as
 * the shared config's camera id selects. startPreview binds the preview to a surface and sets
 * rotation from the screen orientation, and the picture path saves JPEGs under DCIM/Camera. The
 * camera field is opened lazily and cleared by releaseCamera, so the next startPreview opens it
 * again and reads the config again. takePicture autofocuses, chooses the widest supported picture
 * size and shoots; pictureCallback writes the file and restarts the preview, which the camera
 * stops after a capture.
 */
package com.jalletix.camerawallpaper.free;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraController {
    /**
     * Null whenever no camera is held; openCamera fills it and releaseCamera clears it.
     */
    Camera camera = null;
    boolean backCamera = true;
    /**
     * Snapshot taken when the camera opens; takePicture replaces it before changing the picture
     * size.
     */
    Camera.Parameters parameters = null;
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Type 1 selects the .jpg name; a null file skips both the write and resumePreview.
            File f = CameraController.createOutputFile(1);
            if (f != null) {
                try {
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    Toast.makeText(App.getInstance(), "Image saved ", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(App.getInstance(), "Image not saved", Toast.LENGTH_LONG).show();
                }
                resumePreview();
            }
        }
    };
    /**
     * Set just before the preview starts and cleared by releaseCamera.
     */
    boolean previewing = false;

    public CameraController() {
        this.backCamera = true;
        // Any camera id other than 0 selects the front camera.
        if (App.getInstance().getConfig().getCameraId() != 0) {
            this.backCamera = false;
        }
        openCamera();
    }

    /**
     * Type 1 gives TransparentLWP_<timestamp>.jpg, type 2 gives VID_<timestamp>.mp4, and any other
     * type returns null. The timestamp only goes down to the second, so two captures within the
     * same second get the same name.
     */
    private static File createOutputFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        File mediaFile = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "TransparentLWP_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    private Camera openCamera() {
        if (this.camera == null) {
            // The config is read again on every open, so an id changed by the selector in
            // MainActivity takes effect the next time the camera is opened.
            this.backCamera = true;
            if (App.getInstance().getConfig().getCameraId() != 0) {
                this.backCamera = false;
            }
            try {
                int i;
                if (this.backCamera) {
                    i = 0;
                } else {
                    i = 1;
                }
                // If Camera.open throws, for example because the camera is in use, the exception
                // is dropped, camera stays null and null is returned; the callers check for it.
                this.camera = Camera.open(i);
                this.parameters = this.camera.getParameters();
            } catch (Exception e) {
            }
        }
        return this.camera;
    }

    public void switchCamera() {
        // openCamera only opens a camera when the field is null, so the held camera is released
        // first so that the newly chosen one gets opened.
        releaseCamera();
        this.backCamera = !this.backCamera;
        // Uses the same encoding openCamera reads: 0 for back, 1 for front.
        App.getInstance().getConfig().setCameraId(this.backCamera ? 0 : 1);
        App.getInstance().saveConfig();
        openCamera();
    }

    public void startPreview(Context context, SurfaceHolder holder) {
        if (holder.getSurface() != null) {
            if (this.camera == null) {
                this.camera = openCamera();
            }
            if (this.camera != null) {
                try {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    this.camera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                        }
                    });
                    // Portrait turns the display 90 degrees, and the JPEG rotation is camera 0's
                    // sensor orientation minus 180, with 360 added to keep it non-negative. For
                    // example, a sensor at 90 gives (90 - 180 + 360) % 360 = 270.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Camera.CameraInfo camInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(0, camInfo);
                        Camera.Parameters params = this.camera.getParameters();
                        params.setRotation(((camInfo.orientation - 180) + 360) % 360);
                        this.camera.setParameters(params);
                        this.camera.setDisplayOrientation(90);
                    }
                    // Landscape turns the display 180 degrees and sets rotation to the sensor
                    // orientation plus 90; a sensor at 90 gives 180. Any other orientation leaves
                    // both settings unchanged.
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        this.camera.setDisplayOrientation(180);
                        Camera.CameraInfo camInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(0, camInfo);
                        Camera.Parameters params = this.camera.getParameters();
                        params.setRotation(((camInfo.orientation + 90) + 360) % 360);
                        this.camera.setParameters(params);
                    }
                    // The display has to be attached before startPreview; an IOException here
                    // skips the rest of the start.
                    this.camera.setPreviewDisplay(holder);
                    this.previewing = true;
                    this.camera.startPreview();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public List<Camera.Size> getPictureSizes() {
        // Needs an open camera.
        return this.camera.getParameters().getSupportedPictureSizes();
    }

    public void restartPreview(Context context, SurfaceHolder holder) {
        // Releasing first makes startPreview open a fresh camera and pick up the current config.
        if (this.camera != null) {
            releaseCamera();
        }
        startPreview(context, holder);
    }

    public void takePicture() {
        if (this.camera != null) {
            // The picture is taken in this callback whether or not focus succeeded.
            this.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {


                    try {
                        List<Camera.Size> sizes = getPictureSizes();
                        // Sorts by width, widest first, so sizes.get(0) is the widest size. Widths
                        // 640, 1920, 1280 come out as 1920, 1280, 640. Equal widths compare as 0
                        // and their heights are ignored.
                        Collections.sort(sizes, new Comparator<Camera.Size>() {

                            // Returns 1 when o1 is narrower so it sorts later, 0 when the widths
                            // are equal, and -1 when o1 is wider.
                            public int compareByWidthDesc(Camera.Size o1, Camera.Size o2) {
                                int i = -1;
                                int i2 = 1;
                                if (o1.width < o2.width) {
                                    return i2;
                                }
                                if (o1.width <= o2.width) {
                                    i2 = 0;
                                }
                                if (i2 == 0) {
                                    i = 0;
                                }
                                return i;
                            }

                            @Override
                            public int compare(Camera.Size s1, Camera.Size s2) {
                                return compareByWidthDesc(s1, s2);
                            }
                        });
                        // parameters is read again so that the rotation set by startPreview is
                        // kept; only the picture size changes.
                        parameters = CameraController.this.camera.getParameters();
                        parameters.setPictureSize(sizes.get(0).width, sizes.get(0).height);
                        CameraController.this.camera.setParameters(parameters);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The raw and postview callbacks are null, so only the JPEG reaches
                        // pictureCallback; an exception from the call shows the failure toast.
                        CameraController.this.camera.takePicture(null, null, pictureCallback);
                    } catch (Exception e) {
                        Toast.makeText(App.getInstance(), "Image not saved", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void releaseCamera() {
        if (this.camera != null) {
            try {
                try {
                    this.camera.stopPreview();
                } finally {
                    this.camera.release();
                    // camera becomes null only if release succeeds, even when stopping the
                    // preview fails; previewing is cleared either way.
                    this.camera = null;
                }
            } catch (Exception e) {
            }
        }
        // Cleared even when no camera was held.
        this.previewing = false;
    }

    public void resumePreview() {
        // Needs an open camera; pictureCallback calls it after a save.
        this.camera.startPreview();
    }
}
