/*
 * The camera is opened in onResume and released in onPause, while the preview surface arrives
 * separately through the SurfaceHolder callbacks. Preview starts only once both exist, so
 * whichever of onResume or surfaceCreated comes second calls startPreview. Each preview frame's
 * luminance is binarised and passed to the QR reader. On the first success, the frame callback is
 * removed, the text is set as the result and the activity finishes.
 */
package com.app.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.elvalio.revetwofa.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the back camera. Each preview frame (NV21, whose first width*height bytes
 * are the luminance) is decoded with ZXing; the first text found is returned with RESULT_OK in
 * the extra "SCAN_RESULT". Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null whenever the camera is not open, before onResume and after onPause; both startPreview
     * callers check it.
     */
    Camera camera;
    SurfaceHolder surfaceHolder;
    /**
     * Read again on every resume and used to tell ZXing each frame's width and height, so it must
     * match the frames the camera delivers.
     */
    Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview is turned for a portrait screen (setDisplayOrientation below).
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.capture_activity);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns null when there is no back camera and throws when the camera
            // is in use; both cases end in the toast and finish below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Only the on-screen preview turns; the byte arrays given to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        // On the first resume the surface may not exist yet; surfaceCreated then starts the
        // preview.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The frame callback is removed before stopping and releasing, so no frame is handled
            // for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /**
     * Precondition: camera and surfaceHolder are both non-null; each of its two callers checks the
     * one the other may lack.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next surfaceCreated stores the new holder and reattaches the preview.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop is the whole frame (left 0, top 0, full width and height), and the last
        // argument false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Clearing the callback first stops further frames from being decoded while finish()
            // takes effect.
            camera.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No readable QR code in this frame; the next frame is tried.
        } finally {
            // Runs after both a hit and a miss, so no reader state is carried from one frame to
            // the next.
            reader.reset();
        }
    }
}
