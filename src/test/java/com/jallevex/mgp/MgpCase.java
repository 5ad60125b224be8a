/*
 * Base of the app tests: before each test it starts the app as MgpStart does and keeps the
 * controller and activity, after each it destroys that activity. Scripts sent with input play the
 * engine's part, and everything the app tells the engine is collected in ShadowMgpAdapter.CALLS,
 * which calls, lines, last and answer search by call name.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the start command does; the engine's part is played by scripts to input.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MgpCase {

	protected ActivityController<MgpActivity> m_controller;
	protected MgpActivity m_activity;

	@Before
	public void startApp() {
		m_controller = MgpStart.start();
		m_activity = m_controller.get();
	}

	/** Stops the engine timer and closes the engine, so nothing of this app reaches the next test. */
	@After
	public void stopApp() {
		// A test that has already destroyed the activity reaches here without a second destroy.
		if (!m_activity.isDestroyed()) {
			m_controller.pause().stop().destroy();
		}
	}

	/** Closes the app and starts it again, as a user does. */
	protected void restart() {
		stopApp();
		startApp();
	}

	/** Writes a file into the engine's cache, where MgpFacility.load and the @NAME arguments read. */
	protected void cacheFile(String name, byte[] data) throws Exception {
		// The cache directory under the files directory has to exist, as FileOutputStream does not
		// make it.
		try (FileOutputStream output = new FileOutputStream(new File(m_activity.getFilesDir(), "cache/" + name))) {
			output.write(data);
		}
	}

	/** Lets real time pass for the timers, then the main looper run. */
	protected static void step(long milliseconds) throws InterruptedException {
		// The sleep is real time, for timers that read the clock; the looper then runs what is
		// due, so step(0) only runs what is already queued.
		Thread.sleep(milliseconds);
		ShadowLooper.idleMainLooper();
	}

	protected void input(String script) {
		// The looper runs right after, so work the script posted is done before the test asserts.
		m_activity.m_engine.input(script.getBytes(StandardCharsets.UTF_8));
		ShadowLooper.idleMainLooper();
	}

	protected static List<ShadowMgpAdapter.Call> calls(String name) {
		List<ShadowMgpAdapter.Call> found = new ArrayList<ShadowMgpAdapter.Call>();
		// Copies the matches under the list's lock; the result is a snapshot that calls recorded
		// later do not change.
		synchronized (ShadowMgpAdapter.CALLS) {
			for (ShadowMgpAdapter.Call call : ShadowMgpAdapter.CALLS) {
				if (call.name.equals(name)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	protected static List<String> lines(String name) {
		List<String> found = new ArrayList<String>();
		for (ShadowMgpAdapter.Call call : calls(name)) {
			found.add(call.toString());
		}
		return found;
	}

	protected static Object last(String name) {
		List<ShadowMgpAdapter.Call> found = calls(name);
		assertTrue("the engine got no " + name, !found.isEmpty());
		// Gives the first argument of the latest call of that name, after failing the test if
		// there was none.
		return found.get(found.size() - 1).args[0];
	}

	/** Runs a one-line script and gives what the call answered. */
	protected Object answer(String script) {
		input(script);
		// The first two words name the answering call: "network apnList" is looked up as
		// "network.apnList ->".
		String[] words = script.split(" ");
		return last(words[0] + "." + words[1] + " ->");
	}

	/** A provider of the test's own: queries are the test's, other calls do nothing. */
	public abstract static class TableProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] arguments) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
			return 0;
		}
	}

	protected Bitmap screen() {
		return MgpStart.screen(m_activity);
	}
}
