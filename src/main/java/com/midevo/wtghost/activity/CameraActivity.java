/*
 * Shows a portrait camera preview and, when the shutter is pressed, saves the photo and passes its
 * path to EditActivity2. onCreate opens and sizes the camera, the surface callback starts the
 * preview once a surface exists, and the picture callback saves the photo. The camera opened here
 * is held until onDestroy releases it, so every step uses the same instance.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.utils.MyCamPara;
import com.midevo.wtghost.common.widget.MyToast;

import java.io.IOException;

/**
 * Camera preview and shutter; the photo taken goes on to EditActivity2.
 */
public class CameraActivity extends Activity {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Camera.open() with no argument takes the first back-facing camera. The instance is kept
        // in the field for the callbacks and for onDestroy.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Camera sizes are landscape: the screen's long side bounds the width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Both sizes are chosen from what this camera supports, given the screen sides in
        // landscape order. For example, a 1080 by 1920 screen is passed as 1920, 1080.
        Camera.Size previewSize = MyCamPara.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(), longSide, shortSide);
        Camera.Size pictureSize = MyCamPara.getInstance().getPictureSize(parameters.getSupportedPictureSizes(), longSide, shortSide);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(parameters);
        // Turns the landscape sensor image by 90 degrees so the preview reads upright on the
        // portrait screen.
        camera.setDisplayOrientation(90);

        SurfaceView svCamera = (SurfaceView) findViewById(R.id.sv_camera);
        svCamera.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The preview can only start once the surface exists, which is why it starts here
                // and not in onCreate. An IOException is only logged, and the preview never
                // appears.
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        findViewById(R.id.tv_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // data is the JPEG from the camera, at the picture size set above.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        try {
                            // Answers a file:// URI, what EditActivity2 hands to ImageLoader.
                            String path = BitmapUtils.saveImageToGallery(CameraActivity.this, bitmap);
                            Intent intent = new Intent(CameraActivity.this, EditActivity2.class);
                            intent.putExtra("path", path);
                            startActivity(intent);
                            // Because this screen finishes, Back from the editor does not return
                            // to the camera.
                            finish();
                        } catch (IOException e) {
                            // When the save fails, the user stays on this screen and no path is
                            // passed on.
                            MyToast.showToast(CameraActivity.this, "照片保存失败", R.drawable.xx, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });

        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera lets other apps, and the next opening of this screen, open it
        // again.
        camera.release();
    }
}
