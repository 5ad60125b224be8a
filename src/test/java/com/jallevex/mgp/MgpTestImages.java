/*
 * Builds images as encoded bytes for tests to feed the app: solid colours, bands of colours and
 * small GIFs. solid and bands draw into an ARGB_8888 bitmap and encode passes it to
 * Bitmap.compress at quality 100; gif writes its bytes by hand instead.
 */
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

	/** Bands of colours one after another, across (left to right) or down: bounds[i] ends band i. */
	static byte[] bands(int width, int height, boolean across, int[] bounds, int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int at = across ? x : y;
				int band = 0;
				// bounds must rise and end above the last x or y, or this loop runs past the
				// array; with bounds {2, 5} and width 5 across, x 0 and 1 take colors[0] and x 2
				// to 4 take colors[1].
				while (at >= bounds[band]) {
					band++;
				}
				bitmap.setPixel(x, y, colors[band]);
			}
		}
		return encode(bitmap, Bitmap.CompressFormat.PNG);
	}

	/**
	 * A GIF of the given version with one frame a colour of its two-colour table: each frame is a
	 * graphic control extension and an image whose LZW codes are all literals, with a clear code
	 * every two pixels so that the codes stay 3 bits wide.
	 */
	static byte[] gif(String version, int size, int... frames) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.writeBytes(version.getBytes());
		output.writeBytes(new byte[] { (byte) size, 0, (byte) size, 0, (byte) 0x80, 0, 0 });
		output.writeBytes(new byte[] { (byte) 0xff, 0, 0, 0, 0, (byte) 0xff }); // red, blue
		for (int index : frames) {
			output.writeBytes(new byte[] { 0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0 });
			output.writeBytes(new byte[] { 0x2c, 0, 0, 0, 0, (byte) size, 0, (byte) size, 0, 0, 2 });
			ByteArrayOutputStream codes = new ByteArrayOutputStream();
			int bits = 0;
			int count = 0;
			int pixels = size * size;
			// Each pass adds one 3-bit code: every third one is the clear code 4, the last is the
			// end code 5, the rest are index; for size 2 there are 4 pixels, so i runs 0 to 7 and
			// gives clear, pixel, pixel, clear, pixel, pixel, clear, end.
			for (int i = 0; i <= pixels + pixels / 2 + 1; i++) {
				int code = i == pixels + pixels / 2 + 1 ? 5 : i % 3 == 0 ? 4 : index;
				bits |= code << count;
				count += 3;
				// Full bytes leave low bits first; 8 codes of 3 bits make 24 bits, exactly three
				// bytes, so the tail write below is skipped.
				while (count >= 8) {
					codes.write(bits & 0xff);
					bits >>>= 8;
					count -= 8;
				}
			}
			if (count > 0) {
				codes.write(bits & 0xff);
			}
			byte[] data = codes.toByteArray();
			// The packed codes go out in sub-blocks of at most 255 bytes, each after its length,
			// and a 0 length ends the frame.
			for (int at = 0; at < data.length; at += 255) {
				int length = Math.min(255, data.length - at);
				output.write(length);
				output.write(data, at, length);
			}
			output.write(0);
		}
		output.write(0x3b);
		return output.toByteArray();
	}
}
