/*
 * Robolectric tests of the barcode round trip. The engine asks for a scan, and the test starts
 * CaptureActivity with the intent that MgpActivity sent. It then drives the camera callback or the
 * Back key and passes the finished activity's result back to MgpActivity to see what the engine
 * receives.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class CaptureTest extends MgpCase {

	private ShadowActivity.IntentForResult m_scan;
	private CaptureActivity m_capture;

	@Before
	public void startScan() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		input("facility loadFile 0 barcode");
		m_scan = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(MgpActivity.BARCODE_REQUEST, m_scan.requestCode);
		// setup runs onCreate and onResume, so the shadow camera is already open and its preview
		// callback is set.
		m_capture = Robolectric.buildActivity(CaptureActivity.class, m_scan.intent).setup().get();
	}

	/**
	 * Feeds the capture activity's result code and intent into MgpActivity's result handling, as
	 * the system would do after finish.
	 */
	private void handBack() {
		ShadowActivity capture = shadowOf(m_capture);
		assertTrue(m_capture.isFinishing());
		shadowOf(m_activity).receiveResult(m_scan.intent, capture.getResultCode(), capture.getResultIntent());
	}

	@Test
	public void aScannedQrCodeReachesTheEngine() throws Exception {
		// m_camera is private; it is read here so the test can drive the shadow camera directly.
		Camera camera = ReflectionHelpers.getField(m_capture, "m_camera");
		Camera.Parameters parameters = camera.getParameters();
		// The preview size must match the frame: onPreviewFrame takes width and height from these
		// parameters, and a 200x200 frame is 40000 bytes.
		parameters.setPreviewSize(200, 200);
		camera.setParameters(parameters);
		shadowOf(camera).invokePreviewCallback(new byte[200 * 200]); // a blank frame is passed over
		BitMatrix code = new QRCodeWriter().encode("mgp scan 42", BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Each luminance byte is 0 for a dark module and 255 for a light one, laid out row
				// by row as PlanarYUVLuminanceSource reads it.
				frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		handBack();
		// The 11 before the text is the length of "mgp scan 42".
		assertEquals("onFile 11 mgp scan 42", lines("onFile").get(0));
	}

	@Test
	public void backGivesTheEngineNull() {
		m_capture.onBackPressed();
		handBack();
		// Back finishes with no result intent, and the engine receives that as null.
		assertEquals("onFile null", lines("onFile").get(0));
	}
}
