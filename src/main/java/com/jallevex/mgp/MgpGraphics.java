/*
 * Wraps a canvas sized to the view, scales sizes given for a 240-pixel short side to the real
 * screen, resolves image and texture references to bytes, and runs animated screen transitions. A
 * reference of 16 lowercase hex digits names an offset and a length inside m_data; one starting
 * with "_" is loaded by name from the engine's facility; canvas caches are consulted first.
 * newCanvas() must run before any font, text or drawing call, since m_canvas is null until then.
 * insert() brackets a transition: its start snapshots the canvas and holds back repaints, and its
 * finish hands the snapshot to the view.
 */
package com.jallevex.mgp;

import android.graphics.Bitmap;

public final class MgpGraphics {

	/**
	 * Base font height in 240-pixel units; newCanvas scales it with adjust, and setFont adds its
	 * type argument before scaling.
	 */
	static private final int TEXT_HEIGHT = 12;
	/**
	 * Transition flags are OR-ed together: 0x01 to 0x08 pick the effect, 0x10 to 0x80 the
	 * direction, 0x100 and 0x200 the speed, and 0 means no transition is open.
	 */
	static private final int MGP_INSERT_NULL = 0x00;
	static private final int MGP_INSERT_WIPE = 0x01;
	static private final int MGP_INSERT_PUSH = 0x02;
	static private final int MGP_INSERT_FLY  = 0x04;
	static private final int MGP_INSERT_WITHDRAW = 0x08;
	static private final int MGP_INSERT_LEFT   = 0x010;
	static private final int MGP_INSERT_RIGHT  = 0x020;
	static private final int MGP_INSERT_TOP    = 0x040;
	static private final int MGP_INSERT_BOTTOM = 0x080;
	static private final int MGP_INSERT_SLOW  = 0x100;
	static private final int MGP_INSERT_FAST  = 0x200;

	/**
	 * Raw resource blob set by MgpEngine.loadResource; hex references give an offset and length
	 * into it, so it must be loaded before they are drawn.
	 */
	public byte[] m_data;
	public MgpCanvas m_canvas;

	private MgpView m_view;
	/**
	 * Flags of the transition in progress, MGP_INSERT_NULL when none; paintScreen checks it to
	 * hold back invalidation.
	 */
	private int m_insert;
	/**
	 * Snapshot of the canvas taken when a valid transition starts and dropped when it finishes.
	 */
	private Bitmap m_bitmap;

	public MgpGraphics(MgpView view) {
		m_data = null;
		m_insert = MGP_INSERT_NULL;
		m_bitmap = null;
		m_view = view;
	}

	/**
	 * Uses the view's current size, so the canvas matches the screen only once the view has been
	 * laid out; the font starts at the scaled base height with bold argument 0.
	 */
	public void newCanvas() {
		int width = getScreenWidth();
		int height = getScreenHeight();
		m_canvas = new MgpCanvas(width, height, m_view);
		m_canvas.setupFont(adjust(TEXT_HEIGHT), 0);
	}

	public int adjust(int value) { // scales a value given for a 240-pixel short side to the screen
		// Adding 120, half of 240, rounds to the nearest pixel: a 480x800 view gives min 480, and
		// adjust(12) = (5760 + 120) / 240 = 24.
		int denseMin = Math.min(getScreenWidth(), getScreenHeight());
		return (denseMin * value + 120) / 240;
	}

	public int getScreenWidth() {
		return m_view.getWidth();
	}

	public int getScreenHeight() {
		return m_view.getHeight();
	}

	public Bitmap getResourceImage(String offset) {
		// Anything but exactly 16 characters yields null instead of an image.
		if (offset == null || offset.length() != 16) {
			return null;
		}
		int s = 0;
		char c;
		// The first 8 hex digits, most significant first, give the start offset s and the last 8
		// the byte count n, e.g. "0000001000000020" gives s = 16 and n = 32; the asserts accept
		// only lowercase a to f.
		for (int i = 0; i < 8; ++i) {
			c = offset.charAt(i);
			if (c >= '0' && c <= '9') {
				s = s * 16 + (c - '0');
			} else if (c >= 'a' && c <= 'f'){
				s = s * 16 + 10 + (c - 'a');
			} else {
				assert (false);
			}
		}
		int n = 0;
		for (int i = 8; i < 16; ++i) {
			c = offset.charAt(i);
			if (c >= '0' && c <= '9') {
				n = n * 16 + (c - '0');
			} else if (c >= 'a' && c <= 'f'){
				n = n * 16 + 10 + (c - 'a');
			} else {
				assert (false);
			}
		}
		return m_canvas.decodeByteArray(m_data, s, n);
	}

	private String getImageFormat() {
		return "gif\npng\njpg";
	}

	private int singleFont() {
		return m_canvas.singleFont();
	}

	private void setFont(int type, int bold) {
		// The type shifts the base height before scaling, e.g. type 2 on a 480-pixel short side
		// gives adjust(14) = (6720 + 120) / 240 = 28.
		m_canvas.setupFont(adjust(TEXT_HEIGHT + type), bold);
	}

	public int getTextHeight() {
		return m_canvas.getTextHeight();
	}

	private int getCharacterWidth(int wchar) {
		return m_canvas.getCharacterWidth(wchar);
	}

	private void clearScreen(int color) {
		// The clip is widened to the whole screen first, so an earlier clip region cannot leave
		// part of the screen uncleared.
		setClipRegion(0, 0, getScreenWidth(), getScreenHeight());
		m_canvas.clearScreen(color);
	}

	private void setClipRegion(int x, int y, int w, int h) {
		m_canvas.setClipRegion(x, y, w, h);
	}

	private void setColor(int type, int color) {
		m_canvas.setColor(type, color);
	}

	private void setDrawOrigin(int x, int y) {
		m_canvas.setDrawOrigin(x, y);
	}

	private void setDrawWidth(int width) {
		m_canvas.setDrawWidth(width);
	}

	private void setDrawHeight(int height) {
		m_canvas.setDrawHeight(height);
	}

	private void setBackground(String image, byte[] data) {
		m_canvas.setBackground(image, data);
	}

	private void clearBackground() {
		m_canvas.clearBackground();
	}

	private void saveRectangle(int left, int top, int right, int bottom) {
		m_canvas.saveRectangle(left, top, right, bottom);
	}

	private void copyRectangle(int left, int top, int right, int bottom, int x, int y) {
		m_canvas.copyRectangle(left, top, right, bottom, x, y);
	}

	private void drawRectangle(int fill, int gradual) {
		m_canvas.drawRectangle(fill, gradual);
	}

	private void drawTexture(int type, int transparency, String offset, byte[] data) {
		// Sources are tried in order: the canvas cache keyed by offset, the given data, a "_" name
		// loaded from the facility, then a 16-hex-digit slice of m_data; any other reference draws
		// nothing.
		if (m_canvas.drawTextureCache(type, offset)) {
			/* nothing */
		} else if (data != null) {
			m_canvas.drawTexture(type, transparency, offset, data, 0, data.length);
		} else if (offset != null && offset.length() > 2 && offset.charAt(0) == '_') {
			String name = offset.substring(1);
			byte[] content = m_view.m_activity.m_engine.m_facility.load(name);
			// A null load from the facility draws nothing.
			if (content != null) {
				m_canvas.drawTexture(type, transparency, offset, content, 0, content.length);
			}
		} else if (offset != null && offset.length() == 16) {
			int s = 0;
			char c;
			for (int i = 0; i < 8; ++i) {
				c = offset.charAt(i);
				if (c >= '0' && c <= '9') {
					s = s * 16 + (c - '0');
				} else if (c >= 'a' && c <= 'f'){
					s = s * 16 + 10 + (c - 'a');
				} else {
					assert (false);
				}
			}
			int n = 0;
			for (int i = 8; i < 16; ++i) {
				c = offset.charAt(i);
				if (c >= '0' && c <= '9') {
					n = n * 16 + (c - '0');
				} else if (c >= 'a' && c <= 'f'){
					n = n * 16 + 10 + (c - 'a');
				} else {
					assert (false);
				}
			}
			// Same hex decoding as getResourceImage, drawing n bytes of m_data starting at s.
			m_canvas.drawTexture(type, transparency, offset, m_data, s, n);
		}
	}

	private void drawRound(int fill, int radius) {
		m_canvas.drawRound(fill, radius);
	}

	private void drawHorizontalLine(int type) {
		m_canvas.drawHorizontalLine(type);
	}

	private void drawVerticalLine() {
		m_canvas.drawVerticalLine();
	}

	private void drawText(String text, int underline) {
		// Passes adjust(1), one 240-based unit scaled to the screen, along with the text.
		m_canvas.drawText(text, underline, adjust(1));
	}

	private void drawImage(String name, int position, byte[] content, int radius, int width, int color) {
		if (content != null) {
			// The cache key joins name, byte length and the three style values, e.g. name "a", 100
			// bytes, radius 4, width 2, color 255 gives "a_100_42255", so changing any of them
			// draws afresh instead of reusing the cache.
			StringBuilder offsetBuilder = new StringBuilder();
			offsetBuilder.append(name);
			offsetBuilder.append("_");
			offsetBuilder.append(content.length);
			offsetBuilder.append("_");
			offsetBuilder.append(radius);
			offsetBuilder.append(width);
			offsetBuilder.append(color);
			if (m_canvas.drawImageCache(offsetBuilder.toString())) {
				/* nothing */
			} else {
				m_canvas.drawImage(offsetBuilder.toString(), content, 0, content.length, radius, width, color);
			}
		} else if (name != null && name.length() > 2 && name.startsWith("_")) {
			// For a "_" name the key leaves out the underscore and the byte length, and the
			// facility is read only on a cache miss.
			String paramname = name.substring(1);
			StringBuilder offsetBuilder = new StringBuilder();
			offsetBuilder.append(paramname);
			offsetBuilder.append("_");
			offsetBuilder.append(radius);
			offsetBuilder.append(width);
			offsetBuilder.append(color);
			if (m_canvas.drawImageCache(offsetBuilder.toString())) {
				/* nothing */
			} else {
				byte[] buffer = m_view.m_activity.m_engine.m_facility.load(paramname);
				if (buffer != null) {
					m_canvas.drawImage(offsetBuilder.toString(), buffer, 0, buffer.length, radius, width, color);
				}
			}
		} else if (name == null || name.length() != 16) {
			return;
		} else if (m_canvas.drawImageCache(name)) {
			return;
		} else {
			int s = 0;
			char c;
			for (int i = 0; i < 8; ++i) {
				c = name.charAt(i);
				if (c >= '0' && c <= '9') {
					s = s * 16 + (c - '0');
				} else if (c >= 'a' && c <= 'f'){
					s = s * 16 + 10 + (c - 'a');
				} else {
					assert (false);
				}
			}
			int n = 0;
			for (int i = 8; i < 16; ++i) {
				c = name.charAt(i);
				if (c >= '0' && c <= '9') {
					n = n * 16 + (c - '0');
				} else if (c >= 'a' && c <= 'f'){
					n = n * 16 + 10 + (c - 'a');
				} else {
					assert (false);
				}
			}
			m_canvas.drawImage(name, m_data, s, n, radius, width, color);
		}
	}

	private void drawTriangle(int vertex) {
		m_canvas.drawTriangle(vertex);
	}

	private void drawCircle(int fill, int border, String text) {
		m_canvas.drawCircle(fill, border, text);
	}

	private void drawWaiter(int command, int percent) {
		m_canvas.drawWaiter(command, percent);
	}

	private void removeImage(String name) {
		m_canvas.removeImage(name);
	}

	private void cleanupImage() {
		m_canvas.cleanupImage();
	}

	private void paintScreen() { // Paint Screen
		// While a transition is open the view is not invalidated, so drawing builds up unseen
		// until insert() finishes the transition.
		if (m_insert == MGP_INSERT_NULL) {
			m_view.invalidate();
		}
	}

	/**
	 * A nonzero value starts a transition with count as its flags and asserts none is open; zero
	 * finishes it and asserts the same flags. The snapshot and the animation happen only when
	 * checkInsert accepts the flags, but every finish resets m_insert so painting resumes.
	 */
	private void insert(int value, int count) { // starts (value != 0) or finishes a screen transition
		if (value != 0) {
			assert (m_insert == MGP_INSERT_NULL);
			m_insert = count;
			if (checkInsert()) {
				copyBitmap();
			}
		} else {
			assert (m_insert == count);
			if (checkInsert()) {
				doInsert();
				deleteBitmap();
			}
			m_insert = MGP_INSERT_NULL;
		}
	}

	private void copyBitmap() {
		// A mutable ARGB_8888 copy keeps the pre-transition picture fixed while the canvas goes on
		// changing.
		m_bitmap = m_canvas.bitmap().copy(Bitmap.Config.ARGB_8888, true);
	}

	private void deleteBitmap() {
		m_bitmap = null;
	}

	private boolean checkInsert() {
		// Effects are tested in the order WIPE, PUSH, FLY, WITHDRAW, and the chosen one is valid
		// only with a direction bit, e.g. 0x101 (WIPE with SLOW, no direction) returns false, so
		// no snapshot or animation happens.
		boolean result;
		if ((m_insert & MGP_INSERT_WIPE) != 0) {
			result = checkInsertWipe();
		} else if ((m_insert & MGP_INSERT_PUSH) != 0) {
			result = checkInsertPush();
		} else if ((m_insert & MGP_INSERT_FLY) != 0) {
			result = checkInsertFly();
		} else if ((m_insert & MGP_INSERT_WITHDRAW) != 0) {
			result = checkInsertWithdraw();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * The four check methods apply the same direction test and differ only in which effect bit
	 * their assert requires.
	 */
	private boolean checkInsertWipe() {
		assert ((m_insert & MGP_INSERT_WIPE) != 0);
		return ((m_insert & MGP_INSERT_LEFT) != 0)
				|| ((m_insert & MGP_INSERT_RIGHT) != 0)
				|| ((m_insert & MGP_INSERT_TOP) != 0)
				|| ((m_insert & MGP_INSERT_BOTTOM) != 0);
	}

	private boolean checkInsertPush() {
		assert ((m_insert & MGP_INSERT_PUSH) != 0);
		return ((m_insert & MGP_INSERT_LEFT) != 0)
				|| ((m_insert & MGP_INSERT_RIGHT) != 0)
				|| ((m_insert & MGP_INSERT_TOP) != 0)
				|| ((m_insert & MGP_INSERT_BOTTOM) != 0);
	}

	private boolean checkInsertFly() {
		assert ((m_insert & MGP_INSERT_FLY) != 0);
		return ((m_insert & MGP_INSERT_LEFT) != 0)
				|| ((m_insert & MGP_INSERT_RIGHT) != 0)
				|| ((m_insert & MGP_INSERT_TOP) != 0)
				|| ((m_insert & MGP_INSERT_BOTTOM) != 0);
	}

	private boolean checkInsertWithdraw() {
		assert ((m_insert & MGP_INSERT_WITHDRAW) != 0);
		return ((m_insert & MGP_INSERT_LEFT) != 0)
				|| ((m_insert & MGP_INSERT_RIGHT) != 0)
				|| ((m_insert & MGP_INSERT_TOP) != 0)
				|| ((m_insert & MGP_INSERT_BOTTOM) != 0);
	}

	/**
	 * Direction precedence is LEFT, RIGHT, TOP, then BOTTOM, e.g. 0x012 (PUSH with LEFT) gives
	 * MGP_DIRECTION_LEFT.
	 */
	private int getDirection() {
		int direction;
		if ((m_insert & MGP_INSERT_LEFT) != 0) {
			direction = MgpView.MGP_DIRECTION_LEFT;
		} else if ((m_insert & MGP_INSERT_RIGHT) != 0) {
			direction = MgpView.MGP_DIRECTION_RIGHT;
		} else if ((m_insert & MGP_INSERT_TOP) != 0) {
			direction = MgpView.MGP_DIRECTION_TOP;
		} else {
			assert ((m_insert & MGP_INSERT_BOTTOM) != 0);
			direction = MgpView.MGP_DIRECTION_BOTTOM;
		}
		return direction;
	}

	/**
	 * SLOW wins over FAST, e.g. 0x302 gives MGP_SPEED_SLOW.
	 */
	private int getSpeed() {
		return ((m_insert & MGP_INSERT_SLOW) != 0) ? MgpView.MGP_SPEED_SLOW
				: ((m_insert & MGP_INSERT_FAST) != 0) ? MgpView.MGP_SPEED_FAST
				: MgpView.MGP_SPEED_NORMAL;
	}

	private void doInsert() {
		// Same precedence as checkInsert, so 0x13 (WIPE, PUSH and LEFT) runs a wipe.
		if ((m_insert & MGP_INSERT_WIPE) != 0) {
			doInsertWipe();
		} else if ((m_insert & MGP_INSERT_PUSH) != 0) {
			doInsertPush();
		} else if ((m_insert & MGP_INSERT_FLY) != 0) {
			doInsertFly();
		} else if ((m_insert & MGP_INSERT_WITHDRAW) != 0) {
			doInsertWithdraw();
		}
	}

	private void doInsertWipe() {
		assert (checkInsertWipe());
		assert (m_bitmap != null);
		// Each doInsert method hands the view the snapshot together with the direction and speed
		// decoded from the same flags.
		m_view.insertWipe(m_bitmap, getDirection(), getSpeed());
	}

	private void doInsertPush() {
		assert (checkInsertPush());
		assert (m_bitmap != null);
		m_view.insertPush(m_bitmap, getDirection(), getSpeed());
	}

	private void doInsertFly() {
		assert (checkInsertFly());
		assert (m_bitmap != null);
		m_view.insertFly(m_bitmap, getDirection(), getSpeed());
	}

	private void doInsertWithdraw() {
		assert (checkInsertWithdraw());
		assert (m_bitmap != null);
		m_view.insertWithdraw(m_bitmap, getDirection(), getSpeed());
	}

}
