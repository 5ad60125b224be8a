/*
 * Shows the camera preview in a SurfaceView and tries to decode every preview frame as a barcode
 * with a single zxing MultiFormatReader. The camera is opened in onResume and released in onPause,
 * so it is held only while the activity is in front. onPreviewFrame runs for each frame between
 * startPreview and the pause, and the first frame that decodes sets the result and finishes the
 * activity.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jallevex.mgp.member.R;

import java.io.IOException;

/**
 * Scans a barcode from the camera preview for MgpActivity.scanBarcode. The first frame that
 * decodes finishes with result code 0 and its text in the "result" extra; Back finishes with no
 * data.
 */
public final class CaptureActivity extends Activity implements Camera.PreviewCallback {
    
    private SurfaceView m_preview;
    /**
     * Null while paused; onPause checks it, so a pause that follows no resume does nothing.
     */
    private Camera m_camera = null;
    /**
     * One reader serves all frames; it is reset after every attempt so nothing carries from one
     * frame to the next.
     */
    private final MultiFormatReader m_reader = new MultiFormatReader();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        m_preview = (SurfaceView) findViewById(R.id.cameraPreview);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        m_camera = Camera.open();
        try {
            // A failure to attach the holder is only logged, and the callback and preview below
            // are still set up.
            m_camera.setPreviewDisplay(m_preview.getHolder());
        } catch (IOException e) {
            Log.w("Mgp", "CaptureActivity.onResume: io");
        }
        m_camera.setPreviewCallback(this);
        m_camera.startPreview();
    }
    
    @Override
    protected void onPause() {
        if (m_camera != null) {
            // The callback is cleared before stopping so that no frame reaches this activity once
            // the camera is released.
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
        super.onPause();
    }
    
    /**
     * Decodes the frame's Y plane; frames that hold no code are passed over.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only luminance is read: the first width times height bytes of data, which are the Y
        // plane. The crop is the whole frame and it is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = m_reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(0, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            m_reader.reset();
        }
    }
    
}
