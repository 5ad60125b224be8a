/*
 * Tests how a photo reaches the engine. A loadFile script opens the picker or the camera for a
 * result, the test answers as that screen would, and the engine must get a JPEG in onFile scaled
 * so its longer side is 100, the number in the script. A cancelled pick or missing external
 * storage answers null instead.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoTest extends MgpCase {

	/** The engine's last onFile holds a JPEG of width x height. */
	private static void assertEngineGotJpeg(int width, int height) {
		// Reads only the bounds, so no pixels are decoded, and checks the type and size of the
		// last onFile data.
		byte[] jpeg = (byte[]) last("onFile");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(width, options.outWidth);
		assertEquals(height, options.outHeight);
	}

	@Test
	public void aPickedPhotoReachesTheEngineScaledAsJpeg() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(m_activity.getCacheDir(), "picked.png");
		try (FileOutputStream output = new FileOutputStream(file)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		input("facility loadFile 100 photo");
		ShadowActivity.IntentForResult pick = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(MgpActivity.PHOTO_REQUEST, pick.requestCode);
		shadowOf(m_activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		// 400 x 200 comes out 100 x 50: the longer side takes 100 and the ratio is kept.
		assertEngineGotJpeg(100, 50);
	}

	/** The phone's media provider, played by the test: scan_file keeps the path and answers a content Uri. */
	public static class Media extends TableProvider {
		/**
		 * The path handed to call, which the camera test writes its photo to.
		 */
		String m_scanned;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			return null;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Keeps the path and answers a content Uri under EXTRA_STREAM.
			m_scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	@Test
	public void aCameraPhotoReachesTheEngineScaledAsJpeg() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		input("facility loadFile 100 camera");
		ShadowActivity.IntentForResult shot = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(MgpActivity.PHOTO_REQUEST, shot.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertNotNull(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes the photo where the camera would, at the path the app passed to the provider.
		try (FileOutputStream output = new FileOutputStream(media.m_scanned)) {
			output.write(MgpTestImages.jpeg(300, 600));
		}
		// The result carries no data, so the app must read the photo from its own output location.
		shadowOf(m_activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

		// 300 x 600 comes out 50 x 100, the longer side again at 100.
		assertEngineGotJpeg(50, 100);
	}

	@Test
	public void aCancelledPickGivesTheEngineNull() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		input("facility loadFile 100 photo");
		ShadowActivity.IntentForResult pick = shadowOf(m_activity).getNextStartedActivityForResult();
		// A cancelled result still answers the engine, with null.
		shadowOf(m_activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("onFile null", lines("onFile").get(0));
	}

	@Test
	public void withoutExternalStorageTheEngineGetsNullAtOnce() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		input("facility loadFile 100 photo");
		// The null comes during the script itself, no activity is started, and the user is told by
		// a toast.
		assertEquals("onFile null", lines("onFile").get(0));
		assertNull(shadowOf(m_activity).getNextStartedActivity());
		assertEquals(m_activity.getString(R.string.need_sdcard), ShadowToast.getTextOfLatestToast());
	}
}
