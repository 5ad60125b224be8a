/*
 * Draws and drives the recording dialog's content: a countdown number, a microphone image,
 * optional volume bars, and Send and Cancel buttons. All of these are laid out in onSizeChanged
 * from the current text height. setCountdown and setAmplitude may be called from background
 * threads, so they post messages to RecordHandler. That handler runs on the thread that created
 * the view, updates the fields and requests a redraw. Touches go through the same path: releasing
 * on a button posts a message whose handling calls the listener's onSend with true for Send and
 * false for Cancel.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jallevex.mgp.member.R;

import java.lang.ref.WeakReference;

public class MgpRecordDialog extends TextView {
	/**
	 * Number of volume bars, and the number of levels the amplitude is mapped onto.
	 */
	private static final int MAX_VOLUME = 10;		// 最大音量
	private static final int MARGIN_MICROPHONE_X = 30;	// 麦克风图标水平边距
	private static final int MARGIN_BUTTON_X = 20;	// 按钮水平边距
	
	private String m_text = "";						// 显示信息
	private Bitmap m_microphoneImg;					// 麦克风图片
	private Paint m_paint;							// 线性画笔
	private Paint m_textPaint;						// 文本画笔
	private Paint m_counterPaint;					// 计数器画笔
	
    private RectF m_textRect;						// 文本显示区域 
    private RectF m_sendRect;						// 发送按钮显示区域
    private RectF m_cancelRect;						// 取消按钮显示区域 
    private RectF m_microphoneRect;					// 麦克风背景区域
    private RectF m_amplitudeRect;					// 音量区域

    private boolean m_selectSend;					// 是否已选中发送按钮
    private boolean m_selectCancel;					// 是否已选中取消按钮 

    /**
     * Chooses between the two layouts in onSizeChanged and gates drawAmplitude in onDraw.
     */
    private boolean m_drawAmplitude = false;		// 是否绘制音量
    private int m_amplitude;						// 音量
    
    public MgpRecordDialog(Context context) {
    	super(context);
    	init();
    }
    
    public MgpRecordDialog(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
    }
    
    /**
     * Only sets text sizes. The rectangles are computed from textHeight when the size changes, so
     * a later call does not move them until the next onSizeChanged.
     */
    public void setScale(float scale) {
    	m_textPaint.setTextSize(16 * scale);
    	m_counterPaint.setTextSize(32 * scale);
    }
    
    public void setListener(RecordDialogListener l) {
    	m_listener = l;
    }
    
    public void setAmplitude(int amplitude) {
		// 后台线程直接更新界面会产生异常，需要使用异步
	   	Message msg = m_handler.obtainMessage(MgpRecordDialog.AMPLITUDE_ID);
	   	msg.arg1 = amplitude;
	   	msg.sendToTarget();
    }
    
    public void setCountdown(int tick) {
    	// 后台线程直接更新界面会产生异常，需要使用异步
    	Message msg = m_handler.obtainMessage(MgpRecordDialog.TIMER_ID);
    	msg.arg1 = tick;
    	msg.sendToTarget();
    }
 
    private void init() {
    	m_microphoneImg = BitmapFactory.decodeResource(getResources(), R.drawable.mircophone);

    	m_paint = new Paint();
    	m_paint.setAntiAlias(true);
 		m_paint.setStyle(Paint.Style.STROKE);
    	m_paint.setTextSize(25);
    	
    	m_textPaint = new Paint();
    	m_textPaint.setAntiAlias(true);
 		m_textPaint.setStyle(Paint.Style.FILL);
 		m_textPaint.setColor(Color.WHITE);

 		m_counterPaint = new Paint();
 		m_counterPaint.setAntiAlias(true);
 		m_counterPaint.setStyle(Paint.Style.FILL);
 		m_counterPaint.setColor(Color.WHITE);

 		m_selectSend = false;
 		m_selectCancel = false;
 		
 		m_handler = new RecordHandler(this);
    }
    
    /**
     * Line height used for layout: the text size plus the descent below the baseline.
     */
    private float textHeight() {
        return m_textPaint.getTextSize() + m_textPaint.descent(); 
    }
    
    private void drawText(Canvas canvas, String text, RectF rect, int color, Paint paint, boolean align_center) {
    	paint.setColor(color);
        float w = paint.measureText(text);
        float h = paint.getTextSize() + paint.descent();
        
        float x = rect.centerX() - w / 2;
        // Left alignment keeps the vertical centering and only pins x to the rectangle's left
        // edge.
        if (!align_center) {
        	x = rect.left;
        }
        // Subtracting the negative ascent turns the top of the centered text box into a baseline.
        // Example: h 20 and ascent -15 put the top at centerY - 10 and the baseline at centerY +
        // 5.
        float y = rect.centerY() - h / 2 - paint.getFontMetrics().ascent;
        canvas.drawText(text, x, y, paint);
    }
    
    private void drawText(Canvas canvas, String text, RectF rect, int color) {
    	drawText(canvas, text, rect, color, m_textPaint, true);
    }

    private void drawImage(Canvas canvas, Bitmap bitmap, RectF rect) {
    	int w = bitmap.getWidth();
    	int h = bitmap.getHeight();
    	
    	float ww = w;
    	float hh = h;
    	
    	// Shrinks to fit while keeping the aspect ratio, and never enlarges. Example: a 200x100
    	// bitmap in a 100x100 rectangle becomes 100x50 and is centered, while a 40x40 bitmap is
    	// drawn at its own size.
    	boolean scale = false;
    	if (ww > rect.width()) {
    		ww = rect.width();
    		hh = (h * ww) / w;
    		scale = true;
    	}
    	
    	if (hh > rect.height()) {
    		hh = rect.height();
    		ww = (w * hh) / h;
    		scale = true;
    	}
    	

    	if (!scale) {
        	float x = rect.centerX() - w / 2;
        	float y = rect.centerY() - h / 2;
    		canvas.drawBitmap(bitmap, x, y, m_paint);
    	}else {
    		float xx = rect.centerX() - ww / 2;
    		float yy = rect.centerY() - hh / 2;
    		RectF dst = new RectF(xx, yy, xx + ww, yy + hh);
    		canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), dst, m_paint);
    	}
    }
    
    private void drawButton(Canvas canvas) {
    	m_paint.setColor(Color.WHITE);
    	
    	// 绘制发送按钮
    	if (m_selectSend == true) {
 	   		m_paint.setStyle(Paint.Style.FILL);
 	   		canvas.drawRoundRect(m_sendRect, 5, 5, m_paint);
 	   		drawText(canvas, getResources().getText(R.string.send).toString(), m_sendRect, Color.BLACK);
    	}else {
 	   		m_paint.setStyle(Paint.Style.STROKE);
 	   		canvas.drawRoundRect(m_sendRect, 5, 5, m_paint);
 	   		drawText(canvas, getResources().getText(R.string.send).toString(), m_sendRect, Color.WHITE);
    	}
    	
    	// 绘制取消按钮（发送按钮选中时不高亮）
    	if (m_selectCancel == true && m_selectSend == false) {
 	   		m_paint.setStyle(Paint.Style.FILL);
 	   		canvas.drawRoundRect(m_cancelRect, 5, 5, m_paint);
 	   		drawText(canvas, getResources().getText(R.string.button_cancel).toString(), m_cancelRect, Color.BLACK);
    	}else {
 	   		m_paint.setStyle(Paint.Style.STROKE);
 	   		canvas.drawRoundRect(m_cancelRect, 5, 5, m_paint);
 	   		drawText(canvas, getResources().getText(R.string.button_cancel).toString(), m_cancelRect, Color.WHITE);
    	}
    }
    
    private void drawAmplitude(Canvas canvas) {
    	// Maps a 16-bit amplitude onto 0..10 lit bars, truncating. 16384 gives 5.5, so 5 bars;
    	// 32767 gives 10.
    	int volume = (int) (m_amplitude * 1.0 / 32768 * (MAX_VOLUME + 1));
    	
    	m_paint.setStyle(Paint.Style.FILL);
    	float w = m_amplitudeRect.width();
    	float h = m_amplitudeRect.height();
    	
    	// Each bar is one step wider than the one below it. Bar 0 ends at the center and bar 9 at
    	// the right edge, since half the width is split into 9 steps.
    	float step_x = w / 2 / (MAX_VOLUME - 1);
    	float step_y = h / MAX_VOLUME;
    	
    	// 绘制音量背景区
    	m_paint.setColor(Color.GRAY);
    	m_paint.setAlpha(160);		// 透明度
    	// All 10 background bars are drawn translucent grey, then the first volume bars are
    	// redrawn opaque white over them.
    	for (int i = 0; i < MAX_VOLUME; i++) {
    		RectF rc = new RectF(m_amplitudeRect);

    		rc.right = rc.centerX() + i * step_x;
    		// Bars stack upward one step_y apart and are each half a step tall, which leaves a gap
    		// between them.
    		rc.bottom = rc.bottom - i * step_y;
    		rc.top = rc.bottom - step_y / 2;
    		canvas.drawRect(rc, m_paint);
    	}
    	
    	// 绘制音量区
    	m_paint.setAlpha(255);		// 透明度
    	m_paint.setColor(Color.WHITE);
    	for (int i = 0; i < volume; i++) {
    		RectF rc = new RectF(m_amplitudeRect);

    		rc.right = rc.centerX() + i * step_x;
    		rc.bottom = rc.bottom - i * step_y;
    		rc.top = rc.bottom - step_y / 2;
    		canvas.drawRect(rc, m_paint);
    	}
    }
    
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Layout with bars: a text row two line heights tall across the top, and buttons two line
		// heights tall ending one line height above the bottom edge. Send is in the left half and
		// Cancel in the right. The microphone and the bars sit side by side between them, half a
		// line height above the buttons.
		if (m_drawAmplitude) { 
			RectF tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.bottom = tmpRect.top + textHeight() * 2;
			m_textRect = tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.bottom -= textHeight();
			tmpRect.top = tmpRect.bottom - textHeight() * 2;
			tmpRect.right = tmpRect.width() / 2;
			m_sendRect = tmpRect;
			
			tmpRect = new RectF(m_sendRect);
			tmpRect.offset(tmpRect.width(), 0);
			m_cancelRect = tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.top = m_textRect.bottom;
			tmpRect.bottom = m_sendRect.top - textHeight() / 2;
			tmpRect.right = tmpRect.width() / 2;
			m_microphoneRect = tmpRect;

			tmpRect = new RectF(m_microphoneRect);
			tmpRect.offset(tmpRect.width(), 0);
			m_amplitudeRect = tmpRect;
			
			// 缩小发送、取消按钮宽度
			m_sendRect.left += MARGIN_BUTTON_X;
			m_sendRect.right -= MARGIN_BUTTON_X;
			
			m_cancelRect.left += MARGIN_BUTTON_X;
			m_cancelRect.right -= MARGIN_BUTTON_X;

			// 麦克风图片水平边距
			m_microphoneRect.left += MARGIN_MICROPHONE_X;
			m_amplitudeRect.right -= MARGIN_MICROPHONE_X;
		}else {
			RectF tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.bottom = tmpRect.top + textHeight() * 2;
			RectF textRect = tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.bottom -= textHeight();
			tmpRect.top = tmpRect.bottom - textHeight() * 2;
			tmpRect.right = tmpRect.width() / 2;
			m_sendRect = tmpRect;
			
			tmpRect = new RectF(m_sendRect);
			tmpRect.offset(tmpRect.width(), 0);
			m_cancelRect = tmpRect;

			tmpRect = new RectF(0, 0, w, h);
			tmpRect.top = textRect.bottom;
			tmpRect.bottom = m_sendRect.top - textHeight() / 2;
			tmpRect.right = tmpRect.width() / 2;
			m_microphoneRect = tmpRect;

			tmpRect = new RectF(m_microphoneRect);
			tmpRect.offset(tmpRect.width(), 0);
			m_textRect = tmpRect;
			
			// 缩小发送、取消按钮宽度
			m_sendRect.left += MARGIN_BUTTON_X;
			m_sendRect.right -= MARGIN_BUTTON_X;
			
			m_cancelRect.left += MARGIN_BUTTON_X;
			m_cancelRect.right -= MARGIN_BUTTON_X;

			// 文本区域水平边距
			m_textRect.left += MARGIN_MICROPHONE_X;
			m_textRect.right -= MARGIN_MICROPHONE_X;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制文本信息
		drawText(canvas, m_text, m_textRect, Color.YELLOW, m_counterPaint, false);
		drawImage(canvas, m_microphoneImg, m_microphoneRect);
		
		if (m_drawAmplitude) {
			drawAmplitude(canvas);
		}
		drawButton(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
    	float x = event.getX();
    	float y = event.getY();
 
    	boolean result = false;
    	switch (action) {
    		case MotionEvent.ACTION_DOWN:
    			// A press inside a button only highlights it. Returning true keeps this view
    			// receiving the matching up event.
    			if (m_sendRect.contains(x, y)) {
        			m_selectSend = true;
    			}else if (m_cancelRect.contains(x, y)) {
        			m_selectCancel = true;
    			}
    			// 更新选择状态
    	    	invalidate();
    			result = true;
    			break;
    		case MotionEvent.ACTION_UP:
    			m_selectSend = false;
    			m_selectCancel = false;
    			// 更新选择状态
    	    	invalidate();
    			
    			// The button under the release point decides. Pressing Send and releasing on
    			// Cancel cancels, and releasing outside both does nothing.
    			if (m_sendRect.contains(x, y)) {
    				send(1);
    			}else if (m_cancelRect.contains(x, y)) {
    				send(0);
    			}
    			result = true;
    			break;
    		default:
    			// Other actions, including moves and secondary pointer events, go to TextView's
    			// own handling.
    			result = super.onTouchEvent(event);
    	}
    	
	    return result;
    }    
	
	/**
	 * Created without a Looper, this Handler binds to the thread that constructs the view, so all
	 * the updates below run there.
	 */
	static class RecordHandler extends Handler {
		/**
		 * Weak, so a queued message does not keep the view alive.
		 */
		WeakReference<MgpRecordDialog> dialog;
		
		RecordHandler(MgpRecordDialog d) {
			this.dialog = new WeakReference<MgpRecordDialog>(d);
		}

		@Override
		public void handleMessage(Message msg) {
	        MgpRecordDialog d = dialog.get();
			if (msg.what == MgpRecordDialog.TIMER_ID) {
				d.m_text = "" + msg.arg1;
			    d.invalidate();
			}else if (msg.what == MgpRecordDialog.AMPLITUDE_ID) {
				d.m_amplitude = msg.arg1;
			    d.invalidate();
			}else if (msg.what == MgpRecordDialog.BUTTON_ID) {
				// arg1 is 1 for Send and 0 for Cancel, as set by send.
				d.m_listener.onSend(msg.arg1 == 1);
			}
		}
	}

	private void send(int send) {
		// 异步
	   	Message msg = m_handler.obtainMessage(MgpRecordDialog.BUTTON_ID);
	   	msg.arg1 = send;
	   	msg.sendToTarget();
	}

	private RecordHandler m_handler;
	private RecordDialogListener m_listener;

	/**
	 * Message codes for countdown, amplitude and button messages; each message carries its value
	 * in arg1.
	 */
	public static final int TIMER_ID = 100;			// 倒计时
	public static final int AMPLITUDE_ID = 101;		// 音量
	public static final int BUTTON_ID = 102;		// 发送/取消按钮
}
