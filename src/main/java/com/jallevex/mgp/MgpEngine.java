/*
 * Builds the helper objects for one activity and forwards every lifecycle, input, network, timer
 * and data call to a private MgpAdapter, but only while the engine is open. open() opens the
 * adapter once with the facility, network and graphics objects. initialize() and start() then hand
 * it the saved private file and the raw start resource, and do nothing before open() or after
 * close(). The three network completion callbacks call m_network.unblock for their tag whether or
 * not the engine is open, and loadResource() fills the graphics data blob regardless of the open
 * state.
 */
package com.jallevex.mgp;

import android.content.res.Resources;
import android.util.Log;

import com.jallevex.mgp.member.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class MgpEngine {

	static public final String PRIVATE = "private";
	/**
	 * Pen event codes passed as the first argument of m_adapter.onPen by onPenDown, onPenUp and
	 * onPenMove.
	 */
	static private final int PEN_DOWN = 0;
	static private final int PEN_UP = 1;
	static private final int PEN_MOVE = 2;

	public MgpActivity m_activity;
	public MgpHandler m_handler;
	public MgpConnection m_connection;
	public MgpFacility m_facility;
	public MgpNetwork m_network;
	public MgpGraphics m_graphics;
	public MgpSlip m_slip;

	private MgpAdapter m_adapter;
	/**
	 * Gates every adapter call; false until open() and again after close(), so close() followed by
	 * open() reopens the same adapter.
	 */
	private boolean m_open;

	public MgpEngine(MgpActivity activity) {
		m_adapter = new MgpAdapter();
		m_open = false;
		m_activity = activity;
		m_handler = new MgpHandler(this);
		m_connection = new MgpConnection(activity);
		m_facility = new MgpFacility(activity);
		m_network = new MgpNetwork(this);
		// MgpGraphics keeps the activity's view, so activity.m_view must already be set when the
		// engine is built.
		m_graphics = new MgpGraphics(activity.m_view);
		m_slip = new MgpSlip(m_handler);
	}

	public void open() {
		if (!m_open) {
			m_adapter.open(m_facility, m_network, m_graphics);
			m_open = true;
		}
	}

	public void loadResource() {
		try {
			// The whole raw resource becomes m_graphics.m_data, the blob that MgpGraphics slices
			// with 16-hex-digit references; on failure only a warning is logged and m_data keeps
			// its earlier value.
			InputStream input = m_activity.getResources().openRawResource(R.raw.resource);
			int size = input.available();
			m_graphics.m_data = new byte[size];
			input.read(m_graphics.m_data);
			input.close();
		} catch (Resources.NotFoundException e) {
			Log.w("Mgp", "MgpEngine.loadResource: not found");
		} catch (IOException e) {
			Log.w("Mgp", "MgpEngine.loadResource: io");
		}
	}

	/**
	 * Must follow open() and MgpGraphics.newCanvas(), because the slip setup reads the text height
	 * from the canvas that newCanvas() creates.
	 */
	public void initialize() {
		if (m_open) {
			try {
				FileInputStream input = m_activity.openFileInput(PRIVATE);
				int size = input.available();
				byte[] data = new byte[size];
				input.read(data);
				input.close();
				m_adapter.initialize(data);
			} catch (FileNotFoundException e) {
				// A missing private file reaches the adapter as null rather than an empty array;
				// an IOException instead skips adapter initialization but still falls through to
				// the slip setup below.
				m_adapter.initialize(null);
			} catch (IOException e) {
				Log.w("Mgp", "MgpEngine.initialize: io");
			}
			// The scale is the screen height over 800, e.g. a view 1600 pixels tall gives 2.0.
			m_slip.initialize(m_graphics.getTextHeight(), (float) (m_graphics.getScreenHeight() * 1.0 / 800.0));
		}
	}

	public void start() {
		if (m_open) {
			try {
				InputStream input = m_activity.getResources().openRawResource(R.raw.start);
				int size = input.available();
				byte[] buffer = new byte[size];
				input.read(buffer);
				input.close();
				m_adapter.start(buffer);
			} catch (Resources.NotFoundException e) {
				Log.w("Mgp", "MgpEngine.start: not found");
			} catch (IOException e) {
				Log.w("Mgp", "MgpEngine.start: io");
			}
		}
	}

	public void input(byte[] data) {
		if (m_open) {
			m_adapter.input(data);
		}
	}

	public void repaint() {
		if (m_open) {
			m_adapter.repaint();
		}
	}

	public void onNetworkStatus(int status) {
		if (m_open) {
			m_adapter.onNetworkStatus(status);
		}
	}

	public void onNetworkSend(int tag) {
		if (m_open) {
			m_adapter.onNetworkSend(tag);
		}
		// The unblock runs even when closed, so m_network hears of every finished tag after
		// close() too.
		m_network.unblock(tag);
	}

	public void onNetworkData(int tag, byte[] data) {
		// Stays 0 when the engine is closed, and that 0 is what m_network.unblock receives.
		int result = 0;
		if (m_open) {
			result = m_adapter.onNetworkData(tag, data);
		}
		m_network.unblock(tag, result);
	}

	public void onNetworkError(int tag) {
		if (m_open) {
			m_adapter.onNetworkError(tag);
		}
		m_network.unblock(tag);
	}

	public void onTimer(int tag) {
		if (m_open) {
			m_adapter.onTimer(tag);
		}
	}

	public void onKey(int key) {
		if (m_open) {
			m_adapter.onKey(key);
		}
	}

	public void onPenDown(int x, int y) {
		if (m_open) {
			m_adapter.onPen(PEN_DOWN, x, y);
		}
	}

	public void onPenUp(int x, int y) {
		if (m_open) {
			m_adapter.onPen(PEN_UP, x, y);
		}
	}

	public void onPenMove(int x, int y) {
		if (m_open) {
			m_adapter.onPen(PEN_MOVE, x, y);
		}
	}

	/**
	 * Returns the adapter's answer while open, otherwise 0.
	 */
	public int onScroll(int first, int up, int high) {
		if (m_open) {
			return m_adapter.onScroll(first, up, high);
		}
		return 0;
	}

	public void onText(String text) {
		if (m_open) {
			m_adapter.onText(text);
		}
	}

	public void onUpdate(int update, String name) {
		if (m_open) {
			m_adapter.onUpdate(update, name);
		}
	}

	public void onPlayFinish(int error) {
		if (m_open) {
			m_adapter.onPlayFinish(error);
		}
	}

	public void onFile(byte[] data) {
		if (m_open) {
			m_adapter.onFile(data);
		}
	}

	/**
	 * Returns null while closed; length is handed through unchanged.
	 */
	public byte[] getData(String name, Integer length) {
		if (m_open) {
			return m_adapter.getData(name, length);
		}
		return null;
	}

	public String getString(String name) {
		if (m_open) {
			return m_adapter.getString(name);
		}
		return null;
	}

	public void setString(String name, String text) {
		if (m_open) {
			m_adapter.setString(name, text);
		}
	}

	public void invoke(String request) {
		if (m_open) {
			m_adapter.invoke(request);
		}
	}

	/**
	 * Closes the adapter at most once per open(); repeated calls do nothing.
	 */
	public void close() {
		if (m_open) {
			m_adapter.close();
			m_open = false;
		}
	}

}
