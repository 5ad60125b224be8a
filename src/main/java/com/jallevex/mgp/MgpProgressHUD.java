/*
 * Draws a progress indicator on a TextView in one of two modes: a looping bitmap animation or a
 * circular arc. In the animation mode a java.util.Timer ticks every 100 ms on its own thread and
 * only forwards to the handler's onWaiterTimer. onTimer advances the frame index into
 * MgpCanvas.m_bitmaps and requests a redraw. In the arc mode setProgress stores a clamped value
 * and onDraw sweeps that share of a full circle. Both modes are centered on the rectangle built in
 * onSizeChanged, so nothing is placed until the view has a size.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallevex.mgp.member.R;

import java.util.Timer;
import java.util.TimerTask;

// 进度指示器
public class MgpProgressHUD extends TextView {
	/**
	 * Starts in the animation mode, and both constructors also start the timer, so the arc mode
	 * needs setMode(ProgressHUDModeDeterminate) to cancel it.
	 */
	public int m_mode = ProgressHUDModeIndeterminate;
	private int m_width;					// 线宽
	private boolean m_fill;					// 填充模式
	private int m_color;					// 前景色
	private int m_bgColor;					// 背景色
	private int m_padding;					// 内边距
	private int m_start;					// 开始角度
	private int m_current;					// 当前位置
	private int m_max;						// 最大值
	private Paint m_paint;					// 画笔
	private Paint m_bgPaint; 				// 背景画笔
	private RectF m_rect;					// 圆弧矩形
	private MgpHandler m_handler = null;
	
	private TimerTask m_task = null;		// 定时器任务
	private Timer m_timer = null;			// 定时器
	private int m_currentIdx;				// 当前动画图标索引 

	public MgpProgressHUD(Context context) {
		super(context);
		init();
		startAnim();
	}
	
	public MgpProgressHUD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		startAnim();
	}

	/**
	 * Cancels only the current timer; a later setMode back to the animation mode creates a new
	 * one.
	 */
	public void stop() {
		m_timer.cancel();
	}
	
	public void setScale(float scale) {
		// The inset takes effect only at the next onSizeChanged, which builds m_rect from these fields.
		m_padding *= scale;
		// Compound assignment truncates to int: a width of 5 scaled by 1.5 gives 7.
		m_width *= scale;
		m_paint.setStrokeWidth(m_width);
		m_bgPaint.setStrokeWidth(m_width);
	}
	
	public void setHandler(MgpHandler h) {
		m_handler = h;
	}
	
	/**
	 * Clamps to 0..m_max, so with m_max 100 an input of 150 draws a full circle and -5 draws none.
	 */
	public void setProgress(int progress) {
		synchronized (this) {
			m_current = progress;
			if (m_current < 0) {
				m_current = 0;
			}
			if (m_current > m_max) {
				m_current = m_max;
			}
			invalidate();
		}
	}
	
	// 设置模式（0=动画模式，1=指示器模式）
	public void setMode(int mode) {
		// Returning early keeps a repeated request for the animation mode from starting a second
		// timer.
		if (m_mode == mode) {
			return;
		}
		m_mode = mode;
		
		if (m_mode == ProgressHUDModeIndeterminate) {
			startAnim();
		}else if (m_mode == ProgressHUDModeDeterminate) {
			m_timer.cancel();
		}
	}
	
	public void onTimer() {
		m_currentIdx++;
		// Wraps to 0 after the last frame, so with 8 bitmaps the index cycles through 0..7.
		m_currentIdx %= MgpCanvas.m_bitmaps.length;
		invalidate();
	}
	
    private void init() {
	    m_width = 5;
	   	m_fill = false;
	    m_color = Color.WHITE;
	    m_bgColor = Color.GRAY;
	
	   	m_paint = new Paint();
	   	m_paint.setAntiAlias(true);
	   	m_paint.setStyle(Paint.Style.STROKE);
	   	m_paint.setStrokeWidth(m_width);
	   	m_paint.setColor(m_color);
	
	   	m_bgPaint = new Paint();
	   	m_bgPaint.setAntiAlias(true);
	   	m_bgPaint.setStyle(Paint.Style.STROKE);
	   	m_bgPaint.setStrokeWidth(m_width);
	   	m_bgPaint.setColor(m_bgColor);
	
	   	
	   	m_start = -90;
	   	m_current = 0;
		m_max = 100;
		
		m_padding = 0;
		m_rect = new RectF(0, 0, 0, 0);
    }
    
    private void init(Context context, AttributeSet attrs) {
	    m_start = -90;
	   	m_current = 0;
	    m_max = 100;
	   	m_padding = 0;
	   	
	    m_rect = new RectF(0, 0, 0, 0);

	   	m_paint = new Paint();
	   	m_paint.setAntiAlias(true);
	   
	   	m_bgPaint = new Paint();
	   	m_bgPaint.setAntiAlias(true);
	    
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MgpProgressHUD);
		
		m_width = a.getInt(R.styleable.MgpProgressHUD_width, 5);			// 线宽
		m_max = a.getInt(R.styleable.MgpProgressHUD_max, 100);			// 最大值
		m_fill = a.getBoolean(R.styleable.MgpProgressHUD_fill, false);	// 填充模式

		// In fill mode the arcs are drawn as wedges. A stroke width of 0 also stops onSizeChanged
		// from insetting the rectangle by half a line.
		if(m_fill) {
		   	m_paint.setStyle(Paint.Style.FILL);
		   	m_bgPaint.setStyle(Paint.Style.FILL);
			m_width = 0;
		}else {
		   	m_paint.setStyle(Paint.Style.STROKE);
		   	m_bgPaint.setStyle(Paint.Style.STROKE);
		}
		
		m_paint.setStrokeWidth(m_width);
		m_bgPaint.setStrokeWidth(m_width);

		m_color = a.getColor(R.styleable.MgpProgressHUD_color, Color.WHITE);		// 前景色
		m_paint.setColor(m_color);
	   	
		m_bgColor = a.getInt(R.styleable.MgpProgressHUD_bgcolor, Color.GRAY);		// 背景色
	   	m_bgPaint.setColor(m_bgColor);

		m_padding = a.getInt(R.styleable.MgpProgressHUD_padding, 0);					// 内边距
		
		a.recycle();
    }

    private void startAnim() {
    	m_currentIdx = 0;
		m_task = new TimerTask() {
			public void run() {
				// With no handler set, ticks are dropped and the frame never advances.
				if (m_handler != null) {
					m_handler.onWaiterTimer();
				}
			}
		};
		m_timer = new Timer();
		// First tick after 5 ms, then every 100 ms on the timer's own thread.
		m_timer.schedule(m_task, 5, 100);
    }

	@Override
	protected void onDraw(Canvas canvas) {
	   	super.onDraw(canvas);
	   	
	   	if (m_mode == ProgressHUDModeIndeterminate) {	// 动画模式 
			Bitmap b = MgpCanvas.m_bitmaps[m_currentIdx];
			int w = b.getWidth();
			int h = b.getHeight();
		
			// Centers the current frame on the arc rectangle; w / 2 and h / 2 are integer
			// divisions.
			float x = m_rect.centerX() - w / 2;
			float y = m_rect.centerY() - h / 2;
			canvas.drawBitmap(b, x, y, m_paint);
	   	}else if (m_mode == ProgressHUDModeDeterminate) {	// 圆弧模式
	    	canvas.drawArc(m_rect, 0, 360, m_fill, m_bgPaint);
	    	
	    	// The grey full circle is drawn first, underneath. Example: m_current 25 of 100 sweeps
	    	// 90 degrees clockwise from -90 (the 12 o'clock position) to 3 o'clock.
	    	float percent = (float) m_current / m_max;
	    	canvas.drawArc(m_rect, m_start, 360 * percent, m_fill, m_paint);
	   	}
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
 
		// Insets by half the stroke width so the line is not clipped at the edges. A non-zero
		// custom padding replaces the view's own padding. Example: w 100, width 5 and no padding
		// give left 2 and right 98.
		if (m_padding != 0) {
			m_rect.set(m_width / 2 + m_padding, m_width / 2 + m_padding, w - m_width / 2 - m_padding, 
					h - m_width / 2 - m_padding);
		}else {
			int sl = getPaddingLeft();
			int sr = getPaddingRight();
			int st = getPaddingTop();
			int sb = getPaddingBottom();

			m_rect.set(m_width / 2 + sl, m_width / 2 + st, w - sr - m_width / 2, h - sb - m_width / 2);
		}
	}

	public static final int ProgressHUDModeIndeterminate = 0;
	public static final int ProgressHUDModeDeterminate = 1;

	public static final int TIMER_ID = 99;	// 计时器ID

}
