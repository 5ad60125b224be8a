/*
 * Draws a stop control at the top right of a text view: a light grey circle outline with a blue
 * square inside, sized from the view width. A touch inside the circle's bounding box stops music
 * playback through the owning MgpActivity's engine, and other touches go to the normal text view
 * handling.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

public class MgpPlayer extends TextView
{
	private Paint       m_paint     = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private RectF       m_oval      = null;
	private RectF       m_rect      = null;
	private MgpActivity m_activity  = null;
	
	public MgpPlayer(Context context) 
	{
		super(context);
		m_activity = (MgpActivity)context;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// For a width of 480: x = 320, y = 7.5, and the oval spans 53 pixels (integer division),
		// so the square is inset 13.25 on each side.
		float x = w - w/3;
		float y = 7.5f*w/480;
		float radius = w/9;
		m_oval = new RectF(x,y, x+radius, y+radius);
		m_rect = new RectF(m_oval);
		m_rect.left   += m_oval.width()/4;
		m_rect.right  -= m_oval.width()/4;                               
		m_rect.top    += m_oval.height()/4;                              
		m_rect.bottom -= m_oval.height()/4; 
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(2);
		m_paint.setARGB(0xff,200,200,200);
		canvas.drawArc(m_oval, 0, 360, false, m_paint);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setARGB(0xff,51,142,191);
		canvas.drawRect(m_rect, m_paint);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = true;
		if (m_oval.contains(event.getX(), event.getY())) 
		{
			m_activity.m_engine.m_facility.stopPlay(MgpFacility.MGP_PLAY_MUSIC);
		}
		else
		{
			handled = super.onTouchEvent(event);
		}
	    return handled;
	}
}
