/*
 * Live wallpaper service whose engine draws the camera preview on the wallpaper surface through
 * one CameraController per engine. The camera is held only while it is needed: creating the
 * surface, changing it or becoming visible starts or restarts the preview, and becoming hidden or
 * being destroyed releases the camera. A double tap takes a picture. A long press switches between
 * the back and front cameras and restarts the preview on the same surface.
 */
package com.jalletix.camerawallpaper.free;

import android.hardware.Camera;
import android.service.wallpaper.WallpaperService;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class TransparentWallpaper extends WallpaperService {
    private final String TAG = CameraEngine.class.getSimpleName();

    @Override
    public Engine onCreateEngine() {
        return new CameraEngine();
    }

    class CameraEngine extends Engine implements Camera.PreviewCallback {
        private final SparseIntArray orientations;
        GestureDetector gestureDetector;
        CameraController cameraController;

        private CameraEngine() {
            super();
            this.orientations = new SparseIntArray();
            this.orientations.append(0, 90);
            this.orientations.append(1, 0);
            this.orientations.append(2, 270);
            this.orientations.append(3, 180);
            gestureDetector = new GestureDetector(TransparentWallpaper.this.getApplicationContext(), new GestureListener());
            // CameraController's constructor opens a camera right away, before any surface exists.
            cameraController = new CameraController();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            cameraController.releaseCamera();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (holder.getSurface() != null) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // Restarting releases and reopens the camera, so startPreview applies the rotation
                // for the new orientation.
                cameraController.restartPreview(TransparentWallpaper.this, holder);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            cameraController.startPreview(TransparentWallpaper.this, holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                cameraController.restartPreview(TransparentWallpaper.this, getSurfaceHolder());
            } else {
                // Releasing while hidden frees the camera for other apps; the next visible call
                // opens it again.
                cameraController.releaseCamera();
            }
        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener {


            @Override
            public boolean onDoubleTap(MotionEvent e) {
                cameraController.takePicture();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // switchCamera already reopens a camera, and restartPreview releases and reopens
                // it once more before binding the surface.
                cameraController.switchCamera();
                cameraController.restartPreview(TransparentWallpaper.this, getSurfaceHolder());
            }
        }
    }
}
