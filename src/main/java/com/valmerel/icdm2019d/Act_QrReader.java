/*
 * The SurfaceView's holder callbacks drive the camera: once the surface exists the camera is
 * opened and previews into it, and every preview frame is passed to a ZXing QR decoder. The camera
 * field is shared by those callbacks, onPause and the decode path, and releaseCamera is the one
 * place that frees it.
 */
package com.valmerel.icdm2019d;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

// Scans camera preview frames for a QR whose text is a JSON object such as {"qrType":"session","sessionId":"12"}
// and returns its fields as string extras; anything else keeps scanning
public class Act_QrReader extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null whenever no camera is held; releaseCamera checks this, so repeated releases do nothing.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() takes the first back-facing camera and throws a RuntimeException if it
            // is busy or absent, which closes the screen.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null" for the log.
            Log.e("QR", String.valueOf(e.getMessage()));
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Preview frames default to NV21, whose first width*height bytes are the luminance plane
        // this source reads; the crop covers the whole frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // A frame with no readable code throws a ReaderException, and text that is not a JSON
            // object throws a JSONException; both cases just wait for the next frame.
            JSONObject qr = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
            Intent result = new Intent();
            for (Iterator<String> keys = qr.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString coerces numbers and booleans to strings, so every field comes back as
                // a string extra.
                result.putExtra(key, qr.getString(key));
            }
            // A valid JSON code without "qrType" is ignored and scanning goes on.
            if (result.getStringExtra("qrType") != null) {
                setResult(RESULT_OK, result);
                // Releasing before finish stops further frames from reaching this callback after
                // the result is set.
                releaseCamera();
                finish();
            }
        } catch (ReaderException | JSONException e) {
            Log.d("QR", "no code in this frame");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives while the camera is being stopped
            // and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
