/*
 * Shows the engine's drawing, forwards touches to the engine, and plays slide transitions between
 * a given bitmap and the engine's current bitmap. An insert call stores the transition state and
 * starts a worker thread that steps an index from 0 up to the view's width or height, passing each
 * step to the engine handler's onInsert. onInsert(index) here stores the step and invalidates, and
 * onDraw composes the frame for that step. After the frame where the index equals the total, the
 * state is cleared and drawing returns to the engine output plus any running animation.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

public final class MgpView extends View {
	public static final int MGP_DIRECTION_NULL = 0;
	public static final int MGP_DIRECTION_LEFT = 1;
	public static final int MGP_DIRECTION_RIGHT = 2;
	public static final int MGP_DIRECTION_TOP = 3;
	public static final int MGP_DIRECTION_BOTTOM = 4;

	public static final int MGP_SPEED_NULL = 0;
	public static final int MGP_SPEED_SLOW = 1;
	public static final int MGP_SPEED_NORMAL = 2;
	public static final int MGP_SPEED_FAST = 3;

	private final static int MGP_INSERT_NULL = 0;
	private final static int MGP_INSERT_WIPE = 1;
	private final static int MGP_INSERT_PUSH = 2;
	private final static int MGP_INSERT_FLY = 3;
	private final static int MGP_INSERT_WITHDRAW = 4;

	/**
	 * The constructor casts the context, so the view must be created with an MgpActivity; all
	 * drawing and touch input reach the engine through it.
	 */
	public MgpActivity m_activity;
	private int m_insert;
	private int m_direction, m_speed;
	/**
	 * m_index is the current step in pixels and m_total is the step count: the view width for left
	 * and right, or the height for top and bottom. Both are 0 while no transition runs.
	 */
	private int m_index, m_total;
	/**
	 * Non-null only while a transition is active; it is the image that gets covered or moved away
	 * as m_index grows.
	 */
	private Bitmap m_bitmap;

	public MgpView(Context context) {
		super(context);
		m_insert = MGP_INSERT_NULL;
		m_direction = MGP_DIRECTION_NULL;
		m_speed = MGP_SPEED_NULL;
		m_index = 0;
		m_total = 0;
		m_bitmap = null;

		m_activity = (MgpActivity) context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every size change, including the first layout, tells the activity that the view now has
		// a size.
		m_activity.onViewReady();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_bitmap != null) {
			drawInsert(canvas);
			assert m_total > 0;
			// The final frame is drawn before clearing, and clearing does not invalidate, so
			// normal drawing returns on the next redraw.
			if (m_index == m_total)
				cleanupInsert();
		} else {
			// With direct graphics the engine paints straight into this frame's canvas; otherwise
			// its offscreen bitmap is copied at the origin.
			if (MgpFacility
					.support(MgpFacility.Support.MGP_SUPPORT_GRAPHICS_DIRECT
							.ordinal()) == 1) {
				m_activity.m_engine.m_graphics.m_canvas.setCanvas(canvas);
				m_activity.m_engine.repaint();
			} else
				canvas.drawBitmap(m_activity.m_engine.m_graphics.m_canvas
						.bitmap(), 0, 0, null);
			if (m_activity.m_engine.m_facility.m_animation != null)
				m_activity.m_engine.m_facility.m_animation.draw(
						m_activity.m_engine.m_graphics, canvas);
		}
	}

	public void onInsert(int index) {
		// Steps that arrive after the transition was cleared are ignored.
		if (m_bitmap != null) {
			m_index = index;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel; for
		// example, 10.6 becomes 11.
		int x = (int) (event.getX() + 0.5);
		int y = (int) (event.getY() + 0.5);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			m_activity.m_engine.onPenDown(x, y);
			m_activity.m_engine.m_slip.onDown(y);
			return true;
		case MotionEvent.ACTION_MOVE:
			m_activity.m_engine.onPenMove(x, y);
			// A move passes y to m_slip.onDown just as a down does; only ACTION_UP calls onUp.
			m_activity.m_engine.m_slip.onDown(y);
			return true;
		case MotionEvent.ACTION_UP:
			m_activity.m_engine.onPenUp(x, y);
			m_activity.m_engine.m_slip.onUp(y);
			return true;
		}
		// Other actions, such as cancel, fall back to the default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * A zero-sized view gives a total of 0, and then the worker reports only step 0.
	 */
	private int totalInsert() {
		int total = 0;
		switch (m_direction) {
		case MGP_DIRECTION_LEFT:
		case MGP_DIRECTION_RIGHT:
			total = getWidth();
			break;
		case MGP_DIRECTION_TOP:
		case MGP_DIRECTION_BOTTOM:
			total = getHeight();
			break;
		default:
			assert false;
		}
		return total;
	}

	private void cleanupInsert() {
		m_bitmap = null;
		m_insert = MGP_INSERT_NULL;
		m_direction = MGP_DIRECTION_NULL;
		m_speed = MGP_SPEED_NULL;
		m_index = 0;
		m_total = 0;
	}

	private void runInsert() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The worker reads m_total and m_speed after the insert call has set them, because
				// they are assigned before the thread starts.
				int total = m_total;
				int milliseconds = 0;
				// Each speed maps to 600, 400 or 300 ms, which is passed to MgpDelay along with
				// the step count; any other speed leaves the value at 0.
				switch (m_speed) {
				case MGP_SPEED_SLOW:
					milliseconds = 600;
					break;
				case MGP_SPEED_NORMAL:
					milliseconds = 400;
					break;
				case MGP_SPEED_FAST:
					milliseconds = 300;
					break;
				default:
					assert false;
				}
				MgpDelay d = new MgpDelay(milliseconds, total);
				// Step 0 is always reported. For later steps MgpDelay gives the wait, and a -1
				// skips reporting that step unless it is the last, so index == total is always
				// reported and the transition can end.
				for (int index = 0; index <= total; index++) {
					if (index != 0) {
						int delay = d.delay(index);
						if (delay == -1 && index != total)
							continue;
						if (delay > 0)
							d.sleep(delay);
					}
					m_activity.m_engine.m_handler.onInsert(index, total);
				}
			}
		};
		new Thread(r).start();
	}

	public void insertWipe(Bitmap bitmap, int direction, int speed) {
		assert bitmap != null;
		// A request made while a transition is running is dropped; each insert method has the same
		// guard.
		if (m_bitmap == null) {
			m_bitmap = bitmap;
			m_insert = MGP_INSERT_WIPE;
			m_direction = direction;
			m_speed = speed;
			m_index = 0;
			// totalInsert reads m_direction, so the direction must be stored before this call.
			m_total = totalInsert();
			runInsert();
		}
	}

	public void insertPush(Bitmap bitmap, int direction, int speed) {
		assert bitmap != null;
		if (m_bitmap == null) {
			m_bitmap = bitmap;
			m_insert = MGP_INSERT_PUSH;
			m_direction = direction;
			m_speed = speed;
			m_index = 0;
			m_total = totalInsert();
			runInsert();
		}
	}

	public void insertFly(Bitmap bitmap, int direction, int speed) {
		assert bitmap != null;
		if (m_bitmap == null) {
			m_bitmap = bitmap;
			m_insert = MGP_INSERT_FLY;
			m_direction = direction;
			m_speed = speed;
			m_index = 0;
			m_total = totalInsert();
			runInsert();
		}
	}

	public void insertWithdraw(Bitmap bitmap, int direction, int speed) {
		assert bitmap != null;
		if (m_bitmap == null) {
			m_bitmap = bitmap;
			m_insert = MGP_INSERT_WITHDRAW;
			m_direction = direction;
			m_speed = speed;
			m_index = 0;
			m_total = totalInsert();
			runInsert();
		}
	}

	private void drawInsert(Canvas canvas) {
		switch (m_insert) {
		case MGP_INSERT_WIPE:
			drawInsertWipe(canvas);
			break;
		case MGP_INSERT_PUSH:
			drawInsertPush(canvas);
			break;
		case MGP_INSERT_FLY:
			drawInsertFly(canvas);
			break;
		case MGP_INSERT_WITHDRAW:
			drawInsertWithdraw(canvas);
			break;
		default:
			assert false;
		}
	}

	/**
	 * Region.Op.REPLACE sets the clip to this rectangle whatever the earlier clip was, so each
	 * call is absolute rather than narrowing the last one.
	 */
	private static void setClip(Canvas canvas, int left, int top, int right,
			int bottom) {
		RectF rect = new RectF(left, top, right, bottom);
		canvas.clipRect(rect, Region.Op.REPLACE);
	}

	private void drawInsertWipe(Canvas canvas) {
		final int width = getWidth(), height = getHeight();
		final Bitmap bitmap = m_activity.m_engine.m_graphics.m_canvas.bitmap();
		assert bitmap != null;
		assert m_bitmap != null;

		// For LEFT with width 480 and m_index 120, columns 0–120 show the engine bitmap and
		// columns 120–480 still show m_bitmap; at 480 only the engine bitmap remains.
		if (m_direction == MGP_DIRECTION_LEFT) {
			setClip(canvas, 0, 0, m_index, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, m_index, 0, width, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
		} else if (m_direction == MGP_DIRECTION_RIGHT) {
			setClip(canvas, width - m_index, 0, width, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width - m_index, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
		} else if (m_direction == MGP_DIRECTION_TOP) {
			setClip(canvas, 0, 0, width, m_index);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, m_index, width, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
		} else if (m_direction == MGP_DIRECTION_BOTTOM) {
			setClip(canvas, 0, height - m_index, width, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height - m_index);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
		}
		// Restores the full clip so that later drawing on this canvas is not confined to the last
		// strip.
		setClip(canvas, 0, 0, width, height);
	}

	private void drawInsertPush(Canvas canvas) {
		final int width = getWidth(), height = getHeight();
		final Bitmap bitmap = m_activity.m_engine.m_graphics.m_canvas.bitmap();
		assert bitmap != null;
		assert m_bitmap != null;

		// Both images move together. For LEFT at m_index 120 and width 480, the engine bitmap sits
		// at x = -360 and shows its right 120 columns, while m_bitmap sits at x = 120 and loses
		// its right 120 columns off screen.
		if (m_direction == MGP_DIRECTION_LEFT) {
			canvas.drawBitmap(bitmap, m_index - width, 0, null);
			canvas.drawBitmap(m_bitmap, m_index, 0, null);
		} else if (m_direction == MGP_DIRECTION_RIGHT) {
			canvas.drawBitmap(bitmap, width - m_index, 0, null);
			canvas.drawBitmap(m_bitmap, -m_index, 0, null);
		} else if (m_direction == MGP_DIRECTION_TOP) {
			canvas.drawBitmap(bitmap, 0, m_index - height, null);
			canvas.drawBitmap(m_bitmap, 0, m_index, null);
		} else if (m_direction == MGP_DIRECTION_BOTTOM) {
			canvas.drawBitmap(bitmap, 0, height - m_index, null);
			canvas.drawBitmap(m_bitmap, 0, -m_index, null);
		}
	}

	private void drawInsertFly(Canvas canvas) {
		final int width = getWidth(), height = getHeight();
		final Bitmap bitmap = m_activity.m_engine.m_graphics.m_canvas.bitmap();
		assert bitmap != null;
		assert m_bitmap != null;

		// m_bitmap stays in place, clipped to the part not yet covered, while the engine bitmap
		// slides over it; for LEFT at m_index 120 and width 480, it is drawn at x = -360.
		if (m_direction == MGP_DIRECTION_LEFT) {
			setClip(canvas, m_index, 0, width, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(bitmap, m_index - width, 0, null);
		} else if (m_direction == MGP_DIRECTION_RIGHT) {
			setClip(canvas, 0, 0, width - m_index, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(bitmap, width - m_index, 0, null);
		} else if (m_direction == MGP_DIRECTION_TOP) {
			setClip(canvas, 0, m_index, width, height);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(bitmap, 0, m_index - height, null);
		} else if (m_direction == MGP_DIRECTION_BOTTOM) {
			setClip(canvas, 0, 0, width, height - m_index);
			canvas.drawBitmap(m_bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(bitmap, 0, height - m_index, null);
		}
	}

	private void drawInsertWithdraw(Canvas canvas) {
		final int width = getWidth(), height = getHeight();
		final Bitmap bitmap = m_activity.m_engine.m_graphics.m_canvas.bitmap();
		assert bitmap != null;
		assert m_bitmap != null;

		// The reverse of fly: the engine bitmap stays in place, clipped to the uncovered strip,
		// while m_bitmap slides out. For LEFT at m_index 120 and width 480, the strip is 360–480
		// and m_bitmap is drawn at x = -120.
		if (m_direction == MGP_DIRECTION_LEFT) {
			setClip(canvas, width - m_index, 0, width, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(m_bitmap, -m_index, 0, null);
		} else if (m_direction == MGP_DIRECTION_RIGHT) {
			setClip(canvas, 0, 0, m_index, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(m_bitmap, m_index, 0, null);
		} else if (m_direction == MGP_DIRECTION_TOP) {
			setClip(canvas, 0, height - m_index, width, height);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(m_bitmap, 0, -m_index, null);
		} else if (m_direction == MGP_DIRECTION_BOTTOM) {
			setClip(canvas, 0, 0, width, m_index);
			canvas.drawBitmap(bitmap, 0, 0, null);
			setClip(canvas, 0, 0, width, height);
			canvas.drawBitmap(m_bitmap, 0, m_index, null);
		}
	}
}
