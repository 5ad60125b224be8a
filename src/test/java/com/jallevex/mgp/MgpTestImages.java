package com.jallevex.mgp;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** Images the tests make. */
final class MgpTestImages {

	static Bitmap solid(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(format, 100, output);
		return output.toByteArray();
	}

	static byte[] jpeg(int width, int height) {
		return encode(solid(width, height, Color.RED), Bitmap.CompressFormat.JPEG);
	}

	static byte[] png(int width, int height, int color) {
		return encode(solid(width, height, color), Bitmap.CompressFormat.PNG);
	}
}
