package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoTest extends MgpCase {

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

		byte[] jpeg = (byte[]) last("onFile");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(100, options.outWidth);
		assertEquals(50, options.outHeight);
	}

	@Test
	public void aCancelledPickGivesTheEngineNull() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		input("facility loadFile 100 photo");
		ShadowActivity.IntentForResult pick = shadowOf(m_activity).getNextStartedActivityForResult();
		shadowOf(m_activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("onFile null", lines("onFile").get(0));
	}

	@Test
	public void withoutExternalStorageTheEngineGetsNullAtOnce() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		input("facility loadFile 100 photo");
		assertEquals("onFile null", lines("onFile").get(0));
		assertNull(shadowOf(m_activity).getNextStartedActivity());
		assertEquals(m_activity.getString(R.string.need_sdcard), ShadowToast.getTextOfLatestToast());
	}
}
