/*
 * Does a request and reply exchange over a non-blocking channel driven by a Selector on the thread
 * that calls run(). The key's interest moves from connect to write once finishConnect succeeds,
 * then from write to read once the whole buffer is sent, and stays on read only while the handler
 * answers DATA_MORE. Each handler callback is made under this object's monitor and is followed by
 * block(), so another thread must call unblock or unblock(data) before the loop goes on. close()
 * sets a flag and, while select() is running, wakes the selector so the loop can exit.
 */
package com.jallevex.mgp;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

public final class MgpSocket implements Runnable {
	private int m_id, m_port;
	private String m_ip;
	private ByteBuffer m_buffer;
	private SocketChannel m_channel;
	private Selector m_selector;
	private boolean m_connected, m_closed, m_finished, m_error, m_selecting, m_blocking;
	private int m_data;
	private MgpHandler m_handler;

	/**
	 * These are the values that unblock(data) gives after each reply: DATA_MORE reads again,
	 * DATA_NULL and DATA_FINISH both end the exchange, and any other value counts as an error.
	 */
	private final static int DATA_NULL = 0;// finish
	private final static int DATA_MORE = 1;// more
	private final static int DATA_FINISH = 2;// finish

	public MgpSocket(int id, String ip, int port, byte[] buffer,
			MgpHandler handler) {
		this.m_port = 0;
		this.m_connected = false;
		this.m_closed = false;
		this.m_finished = false;
		this.m_error = false;
		this.m_selecting = false;
		this.m_blocking = false;
		this.m_data = DATA_NULL;

		m_id = id;
		m_ip = ip;
		m_port = port;
		m_buffer = ByteBuffer.allocate(buffer.length);
		m_buffer.put(buffer, 0, buffer.length);
		m_buffer.flip();
		m_handler = handler;
	}

	@Override
	public void run() {
		try {
			m_channel = SocketChannel.open();
			m_channel.configureBlocking(false);
			// A true result means the link was made at once; that path reports through
			// onNetworkError and never enters the selector loop, so the buffer is sent only after
			// a pending connect.
			if (m_channel.connect(new InetSocketAddress(m_ip, m_port))) {
				onNetworkError();
			} else {
				m_selector = Selector.open();
				m_channel.register(m_selector, SelectionKey.OP_CONNECT);
				// m_error and m_finished are set by the event handlers on this thread; either one
				// ends the loop after the current pass.
				while (!m_error && !m_finished) {
					// Setting the flag before the closed check means a close() that lands between
					// the check and select() still calls wakeup, which makes the next select()
					// return at once.
					setSelecting(true);
					if (isClosed())
						break;
					int number = m_selector.select();
					setSelecting(false);
					if (isClosed())
						break;
					if (number > 0)
						access();
					// An error raised in this pass is reported here unless a reply already
					// finished the exchange; the loop condition then stops.
					if (m_error && !m_finished) {
						onNetworkError();
					}
				}
				m_selector.close();
			}
			m_channel.close();
		} catch (IOException e) {
			// An exception after a finished reply is only logged.
			if (!m_finished)
				onNetworkError();
			Log.w("Mgp", "MgpSocket.run: io");
		} catch (UnresolvedAddressException e) {
			onNetworkError();
			Log.w("Mgp", "MgpSocket.run: address");
		}
	}

	private void access() {
		Iterator<SelectionKey> keys = m_selector.selectedKeys().iterator();
		while (keys.hasNext()) {
			SelectionKey key = keys.next();
			if (key.isConnectable()) {
				onConnectable();
			} else if (key.isWritable()) {
				onWritable();
			} else if (key.isReadable()) {
				onReadable();
			}
		}
		// The selector never removes keys from the selected set on its own, so without clearing it
		// a handled key would be dispatched again on the next pass.
		m_selector.selectedKeys().clear();
	}

	/**
	 * finishConnect is tried only while a connect is pending. On success, register on the already
	 * registered channel replaces its interest with writing. An empty request buffer is treated as
	 * an error because there would be nothing to send.
	 */
	private void onConnectable() {
		try {
			if (m_channel.isConnectionPending()) {
				if (m_channel.finishConnect())
					m_connected = true;
				else {
					m_error = true;
					Log.w("Mgp", "MgpSocket.onConnectable: finishConnect");
				}
			} else {
				m_error = true;
				Log.w("Mgp", "MgpSocket.onConnectable: pending");
			}

			if (m_connected) {
				if (m_buffer.remaining() > 0)
					m_channel.register(m_selector, SelectionKey.OP_WRITE);
				else {
					m_error = true;
					Log.w("Mgp", "MgpSocket.onConnectable: remaining");
				}
			}
		} catch (IOException e) {
			m_error = true;
			Log.w("Mgp", "MgpSocket.onConnectable: io");
		}
	}

	/**
	 * A non-blocking write may send only part of the buffer; the buffer position advances, so the
	 * next writable event continues from there. Interest switches to reading before the send
	 * callback, once nothing remains.
	 */
	private void onWritable() {
		try {
			if (m_buffer.remaining() > 0) {
				m_channel.write(m_buffer);
				if (m_buffer.remaining() > 0)
					m_channel.register(m_selector, SelectionKey.OP_WRITE);
				else {
					m_channel.register(m_selector, SelectionKey.OP_READ);
					onNetworkSend();
				}
			} else {
				m_error = true;
				Log.w("Mgp", "MgpSocket.onWritable: remaining");
			}
		} catch (IOException e) {
			m_error = true;
			Log.w("Mgp", "MgpSocket.onWritable: io");
		}
	}

	/**
	 * Each readable event reads at most 4096 bytes into a fresh buffer and copies exactly the
	 * bytes read into an array for the handler. A result of 0 or -1 (end of stream) sets m_error.
	 */
	private void onReadable() {
		ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
		buffer.clear();

		try {
			setSelecting(true);
			int number = m_channel.read(buffer);
			setSelecting(false);

			if (number > 0) {
				buffer.flip();
				int limit = buffer.limit();
				byte[] output = new byte[limit];
				buffer.get(output);
				onNetworkData(output);
				// m_data holds whatever the last unblock(data) stored; a plain unblock() keeps the
				// previous value, starting from DATA_NULL.
				switch (m_data) {
				case DATA_NULL:
					m_finished = true;
					break;
				case DATA_MORE:
					m_channel.register(m_selector, SelectionKey.OP_READ);
					break;
				case DATA_FINISH:
					m_finished = true;
					break;
				default:
					m_error = true;
					Log.w("Mgp", "MgpSocket.onReadable: data");
					break;
				}
			} else
				m_error = true;
		} catch (IOException e) {
			m_error = true;
			Log.w("Mgp", "MgpSocket.onReadable: io");
		}
	}

	private synchronized void onNetworkSend() {
		if (!m_closed) {
			m_handler.onNetworkSend(m_id);
			block();
		}
	}

	private synchronized void onNetworkData(byte[] buffer) {
		if (!m_closed) {
			m_handler.onNetworkData(m_id, buffer);
			block();
		}
	}

	private synchronized void onNetworkError() {
		if (!m_closed) {
			m_handler.onNetworkError(m_id);
			block();
		}
	}

	/**
	 * Called only from the synchronized callbacks, so wait() releases the monitor and unblock can
	 * enter; a call made while already blocking only logs.
	 */
	private void block() {
		if (!m_blocking) {
			m_blocking = true;
			try {
				wait();
			} catch (InterruptedException e) {
				Log.w("Mgp", "MgpSocket.block: wait");
			}
		} else
			Log.w("Mgp", "MgpSocket.block: blocking");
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

	public synchronized void setSelecting(boolean select) {
		m_selecting = select;
	}

	/**
	 * wakeup makes a running select() return so run() sees the flag; outside selection, the closed
	 * check before the next select() covers it.
	 */
	public synchronized void close() {
		if (!m_closed) {
			m_closed = true;
			if (m_selecting)
				m_selector.wakeup();
		}
	}

	private synchronized boolean isClosed() {
		return m_closed;
	}
}
