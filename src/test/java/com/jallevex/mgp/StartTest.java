package com.jallevex.mgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Log;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends MgpCase {

	@Test
	public void startHandsRawStartToTheEngineAndShowsItsScreen() throws Exception {
		InputStream input = m_activity.getResources().openRawResource(R.raw.start);
		byte[] start = new byte[input.available()];
		input.read(start);
		assertEquals("initialize null", lines("initialize").get(0));
		assertArrayEquals(start, (byte[]) last("start"));

		Bitmap screen = screen();
		assertEquals(0xff203040, screen.getPixel(10, 400)); // background
		assertEquals(0xff404070, screen.getPixel(60, 140)); // the framed box
		assertEquals(0xff20c040, screen.getPixel(160, 220)); // the image from raw/resource
	}

	@Test
	public void crashHandlerLogsAndHandsOnToThePreviousHandler() {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		assertSame(MgpCrashHandler.instance(), original);
		final List<Throwable> handed = new ArrayList<Throwable>();
		try {
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
			MgpCrashHandler.instance().init(m_activity);
			RuntimeException boom = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertEquals(1, handed.size());
			assertSame(boom, handed.get(0));
			boolean logged = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mgp")) {
				logged |= item.type == Log.ERROR && item.msg.contains("RuntimeException: boom");
			}
			assertTrue(logged);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
