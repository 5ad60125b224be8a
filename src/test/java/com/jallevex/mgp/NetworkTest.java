/*
 * Checks the engine's network calls against a real server: each test gets a loopback ServerSocket
 * on a free port, and server threads play the far end while scripts drive the engine. Answers
 * reach the engine as onNetworkSend, onNetworkData and onNetworkError calls, which await polls for
 * before the assertions read them. Some tests also play the carriers table or call MgpSocket
 * directly.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NetworkTest extends MgpCase {

	private ServerSocket m_server;

	@Before
	public void listen() throws Exception {
		m_server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void stopListening() throws Exception {
		m_server.close();
	}

	private String session(String data) {
		// Addresses the engine at this test's server, then sends; the returned line carries the id
		// the engine gave the session.
		input("network setIp 127.0.0.1\nnetwork setPort " + m_server.getLocalPort() + "\nnetwork sendData " + data);
		return "network.sendData -> " + last("network.sendData ->");
	}

	/** Lets the main looper run until the engine got count calls named name, or two seconds are over. */
	private void await(String name, int count) throws Exception {
		// At most 200 rounds of 10 ms; on timeout it returns quietly and the caller's assertion
		// reports the miss.
		for (int i = 0; i < 200 && calls(name).size() < count; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void aClosedSessionGetsNoLateReply() throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
		// The server holds its reply back until the session is closed, then writes "late" and
		// reads until the connection ends, counting down ended only then.
		Thread server = new Thread(() -> {
			try (Socket client = m_server.accept()) {
				InputStream input = client.getInputStream();
				input.read(new byte[64]);
				closed.await(5, TimeUnit.SECONDS);
				client.getOutputStream().write("late".getBytes());
				while (input.read() != -1) {
					// until the session lets the connection go
				}
				ended.countDown();
			} catch (Exception e) {
				// the test fails on its own assertions
			}
		});
		server.start();
		assertEquals("network.sendData -> 1", session("hello"));
		await("onNetworkSend", 1);
		// The close comes before closed.countDown, so the reply can only arrive after the session
		// is gone.
		input("network closeSocket 1");
		closed.countDown();
		assertTrue(ended.await(2, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
		// The looper runs once more so a posted late reply would show as a data call.
		assertTrue(calls("onNetworkData").isEmpty());
	}

	/** One server thread that answers the next connections in turn. */
	interface Answer {
		void answer(Socket client) throws Exception;
	}

	private Thread serve(Answer... answers) {
		// Connections are taken in order, one per answer; any exception, including the refused
		// accept after m_server is closed, ends the thread and leaves later answers unserved.
		Thread server = new Thread(() -> {
			for (Answer answer : answers) {
				try (Socket client = m_server.accept()) {
					answer.answer(client);
				} catch (Exception e) {
					return;
				}
			}
		});
		server.start();
		return server;
	}

	private static String request(Socket client) throws Exception {
		byte[] buffer = new byte[64];
		// A single read of up to 64 bytes, which the short test requests fit.
		return new String(buffer, 0, client.getInputStream().read(buffer));
	}

	@Test
	public void aRequestGetsItsReplyOrAnError() throws Exception {
		// The first connection gets "pong", the second is read and closed without a reply, giving
		// data for id 1 and an error for id 2.
		serve(client -> {
			assertEquals("ping", request(client));
			client.getOutputStream().write("pong".getBytes());
		}, client -> request(client));
		assertEquals("network.sendData -> 1", session("ping"));
		await("onNetworkData", 1);
		// A data line holds the id, the length and the bytes: 1, 4, "pong".
		assertEquals(Arrays.asList("onNetworkSend 1", "onNetworkData 1 4 pong"), exchange());

		assertEquals("network.sendData -> 2", session("ping"));
		await("onNetworkError", 1);
		assertEquals(Arrays.asList("onNetworkSend 2", "onNetworkError 2"), exchange().subList(2, 4));

		// With the listener closed the connect fails, and id 3 gets an error.
		m_server.close();
		assertEquals("network.sendData -> 3", session("ping"));
		await("onNetworkError", 2);
		assertEquals("onNetworkError 3", lines("onNetworkError").get(1));
	}

	/** The engine's send, data and error calls, in order. */
	private static List<String> exchange() {
		List<String> found = new ArrayList<String>();
		synchronized (ShadowMgpAdapter.CALLS) {
			for (ShadowMgpAdapter.Call call : ShadowMgpAdapter.CALLS) {
				if (call.name.matches("onNetwork(Send|Data|Error)")) {
					found.add(call.toString());
				}
			}
		}
		return found;
	}

	@Test
	public void onAMobileNetworkTheRequestGoesToTheDefaultProxy() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network makes the app route through the http proxy properties set
		// next, here pointing at this test's server.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(m_server.getLocalPort()));
		try {
			serve(client -> client.getOutputStream().write(request(client).getBytes()));
			// The engine is aimed at localhost port 9, yet the echo server sees the request, so
			// the data "via" came through the proxy.
			input("network setIp localhost\nnetwork setPort 9\nnetwork sendData via");
			await("onNetworkData", 1);
			assertEquals("onNetworkData 1 3 via", lines("onNetworkData").get(0));
		} finally {
			// The properties are process-wide, so they are cleared even when the test fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** A carriers table of the test's own: CMNET (1) is preferred, CMWAP (2) is the other. */
	public static class Carriers extends TableProvider {
		/**
		 * Static because the test cannot easily reach the provider instance; the test resets both
		 * before use.
		 */
		static int s_preferred = 1;
		static int s_updates = 0;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			// The preferapn query gives one row with the preferred id; any other query lists both
			// carriers.
			if (uri.getPath().endsWith("preferapn")) {
				MatrixCursor preferred = new MatrixCursor(new String[] { "_id" });
				preferred.addRow(new Object[] { s_preferred });
				return preferred;
			}
			MatrixCursor carriers = new MatrixCursor(new String[] { "_id", "name", "apn", "proxy", "port", "current" });
			carriers.addRow(new Object[] { 1, "CMNET", "cmnet", "", "", 1 });
			carriers.addRow(new Object[] { 2, "CMWAP", "cmwap", "10.0.0.172", "80", 1 });
			return carriers;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
			// Records the chosen apn_id as the new preference and counts the write.
			s_preferred = values.getAsInteger("apn_id");
			s_updates++;
			return 1;
		}
	}

	@Test
	public void anApnSwitchHoldsRequestsUntilTheChangeIsObserved() throws Exception {
		Carriers.s_preferred = 1;
		Carriers.s_updates = 0;
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		// The restart lets the app start with the telephony provider in place.
		restart();
		assertEquals("NULL", answer("network apnList"));
		input("network setApn NULL\nnetwork setApn CMNET");
		// Neither NULL nor CMNET, which is already preferred, writes the table.
		assertEquals(0, Carriers.s_updates);

		input("network setApn CMWAP");
		assertEquals(1, Carriers.s_updates);
		assertEquals(2, Carriers.s_preferred);
		Answer echo = client -> client.getOutputStream().write(request(client).getBytes());
		serve(echo, echo);
		assertEquals("network.sendData -> 1", session("held"));
		assertEquals("network.sendData -> 2", session("also"));
		// After 300 ms neither session has even sent, so both are held.
		step(300);
		assertTrue(calls("onNetworkSend").isEmpty());

		// The change notice on preferapn releases them; containsAll allows either order.
		m_activity.getContentResolver().notifyChange(Uri.parse("content://telephony/carriers/preferapn"), null);
		await("onNetworkData", 2);
		assertTrue(lines("onNetworkData").containsAll(Arrays.asList("onNetworkData 1 4 held", "onNetworkData 2 4 also")));
	}

	@Test
	public void mgpSocketSendsThenReadsOnWhileToldMore() throws Exception {
		final CountDownLatch more = new CountDownLatch(1);
		serve(client -> {
			assertEquals("ask", request(client));
			client.getOutputStream().write("one".getBytes());
			more.await(5, TimeUnit.SECONDS);
			client.getOutputStream().write("two".getBytes());
		});
		// Runs an MgpSocket with id 7 on its own thread, posting to the engine's handler.
		MgpSocket socket = new MgpSocket(7, "127.0.0.1", m_server.getLocalPort(), "ask".getBytes(), m_activity.m_engine.m_handler);
		Thread reader = new Thread(socket);
		reader.start();
		await("onNetworkSend", 1);
		assertEquals("onNetworkSend 7", lines("onNetworkSend").get(0));
		// The socket waits for unblock between steps: the plain call lets the first read run,
		// unblock(1) asks for another, and unblock(0) lets the thread end within 2 s.
		socket.unblock();
		await("onNetworkData", 1);
		assertEquals("onNetworkData 7 3 one", lines("onNetworkData").get(0));
		socket.unblock(1);
		more.countDown();
		await("onNetworkData", 2);
		assertEquals("onNetworkData 7 3 two", lines("onNetworkData").get(1));
		socket.unblock(0);
		reader.join(2000);
		assertFalse(reader.isAlive());

		final CountDownLatch ended = new CountDownLatch(1);
		// The server thread holds the connection open until ended counts down at the end of the
		// test.
		serve(client -> ended.await(5, TimeUnit.SECONDS)); // connects, then never answers
		socket = new MgpSocket(8, "127.0.0.1", m_server.getLocalPort(), "ask".getBytes(), m_activity.m_engine.m_handler);
		reader = new Thread(socket);
		reader.start();
		await("onNetworkSend", 2);
		socket.unblock();
		Thread.sleep(100);
		socket.close(); // while it waits in select() for the reply
		reader.join(2000);
		assertFalse(reader.isAlive());
		ended.countDown();
	}
}
