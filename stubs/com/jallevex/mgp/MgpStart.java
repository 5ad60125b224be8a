// Stand-in for the phone that hosts the app: Robolectric runs the start command. See README.md.
package com.jallevex.mgp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of the start: Robolectric stands in for the phone. It builds MgpActivity (after
 * MgpApplication) on the 320x480 screen of robolectric.properties, lets the main looper run,
 * draws the window into target/mgp-screen.png; the engine stand-in prints its lines. Not a test:
 * run it with mvn test -Dtest=MgpStart -Dsurefire.failIfNoSpecifiedTests=false.
 */
@RunWith(RobolectricTestRunner.class)
public class MgpStart {

	public static ActivityController<MgpActivity> start() {
		ActivityController<MgpActivity> controller = Robolectric.buildActivity(MgpActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	public static Bitmap screen(MgpActivity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void run() throws IOException {
		Bitmap bitmap = screen(start().get());
		File file = new File("target/mgp-screen.png");
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("screen " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + file);
	}
}
