package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
		input("network setIp 127.0.0.1\nnetwork setPort " + m_server.getLocalPort() + "\nnetwork sendData " + data);
		return lines("network.sendData ->").get(lines("network.sendData ->").size() - 1);
	}

	/** Lets the main looper run until the engine got a call named name, or a second is over. */
	private void await(String name) throws Exception {
		for (int i = 0; i < 100 && calls(name).isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void aClosedSessionGetsNoLateReply() throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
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
		await("onNetworkSend");
		input("network closeSocket 1");
		closed.countDown();
		assertTrue(ended.await(2, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
		assertTrue(calls("onNetworkData").isEmpty());
	}
}
