/*
 * Performs one blocking TCP exchange on its own thread: it resolves the host, connects, writes the
 * copied request, then reads replies up to 4096 bytes at a time. After each event it calls the
 * handler while holding this object's monitor, then waits in block() until another thread calls
 * unblock or unblock(data). close() only sets a flag that is checked between steps, so a connect,
 * read or wait already in progress is not cut short by it.
 */
package com.jallevex.mgp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class MgpSock implements Runnable {
	private int m_id, m_port;
	private String m_ip;
	private byte[] m_buffer;
	private boolean m_closed, m_blocking;
	int m_data;
	private MgpHandler m_handler;

	private final static int DATA_NULL = 0;
	private final static int DATA_MORE = 1;

	public MgpSock(int id, String ip, int port, byte[] buffer,
			MgpHandler handler) {
		this.m_port = 0;
		this.m_buffer = null;
		this.m_closed = false;
		this.m_blocking = false;
		this.m_data = DATA_NULL;

		m_id = id;
		m_ip = ip;
		m_port = port;
		m_buffer = new byte[buffer.length];
		System.arraycopy(buffer, 0, m_buffer, 0, buffer.length);
		m_handler = handler;
	}

	private void block() {
		if (!m_blocking) {
			m_blocking = true;
			try {
				wait();
			} catch (InterruptedException e) {
				Log.w("Mgp", "MgpSock.block: wait");
			}
		} else
			Log.w("Mgp", "MgpSock.block: blocking");
	}

	public int id() {
		return m_id;
	}

	public synchronized void unblock() {
		if (m_blocking) {
			m_blocking = false;
			notify();
		}
	}

	public synchronized void unblock(int data) {
		if (m_blocking) {
			m_data = data;
			m_blocking = false;
			notify();
		}
	}

	@Override
	public void run() {
		access();
	}

	private void access() {
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;

		try {
			if (isClosed())
				return;

			InetAddress address = InetAddress.getByName(m_ip);

			synchronized (this) {
				socket = new Socket(address, m_port);
			}

			if (isClosed())
				return;

			output = socket.getOutputStream();
			output.write(m_buffer);

			// The handler runs under the lock, so an unblock from another thread waits until
			// wait() releases it; an unblock made from within the callback finds m_blocking still
			// false and has no effect.
			synchronized (this) {
				m_handler.onNetworkSend(m_id);
				block();
			}

			input = socket.getInputStream();
			byte[] buffer = new byte[4096];
			int length;

			for (;;) {
				if (isClosed())
					break;

				length = input.read(buffer);

				if (isClosed())
					break;

				// A read of -1 (end of stream) is reported as an error, and the loop stops once
				// the handler releases the wait.
				if (length <= 0) {
					synchronized (this) {
						m_handler.onNetworkError(m_id);
						block();
					}
					break;
				}

				byte[] b = new byte[length];
				System.arraycopy(buffer, 0, b, 0, length);

				synchronized (this) {
					m_handler.onNetworkData(m_id, b);
					block();
				}
				// Only DATA_MORE reads again. A plain unblock() leaves m_data at its last value,
				// which starts as DATA_NULL and so ends reading.
				if (m_data == DATA_MORE)
					continue;
				else
					break;
			}
		} catch (IOException e) {
			if (!isClosed())
				synchronized (this) {
					m_handler.onNetworkError(m_id);
					block();
				}
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isClosed() {
		return m_closed;
	}

	public synchronized void close() {
		m_closed = true;
	}
}
