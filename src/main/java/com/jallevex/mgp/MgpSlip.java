/*
 * Turns a press and a release into a fling decision. onDown records when and where the gesture
 * began; onUp derives its direction and speed and, if the gesture qualifies, asks the handler to
 * start scrolling. onNext keeps the scroll going while the handler reports success, with m_first
 * set only on the first start.
 */
package com.jallevex.mgp;

public final class MgpSlip {
	private MgpHandler m_handler = null;			// 滚动处理对象
	private int m_step;								// 步长
	private float m_scale;							// 速度阈值因子
	private long m_firstTick;						// 第一次滑动开始时间
	private int m_firstPosition;					// 第一次起点
	private long m_lastTick;						// 最后一次滑动结束时间
	private int m_lastPosition;						// 最后一次终点
	private int m_first = 0;						// 启动滚动时标识
	private int m_up;								// 向上滚动标识
	private int m_high;								// 是否快速滚动
	private boolean m_scroll;						// 是否满足滚动条件

	public MgpSlip(MgpHandler h) {
		m_scale = 0.0f;
		m_handler = h;
		m_step = 0;
		m_firstTick = 0;
		m_firstPosition = 0;
		m_lastTick = 0;
		m_lastPosition = 0; 
		m_up = 0;
		m_high = 0;
		m_scroll = false;
	}

	public void initialize(int step, float scale) {
		m_step = step;
		m_scale = scale;
	}

	public void onNext(boolean success) {
		m_first = 0;
		if (success) {
			if (m_scroll) {
				startScroll();
			}
		}else {
			m_scroll = false;
		}
	}

	public void onDown(int position) {
		// 取消滚动
		cancelScroll();

		m_lastTick = tickCount();
		m_lastPosition = position;

		// 开始按下（间隔500毫秒则重新计算）
		if (m_firstTick == 0 || m_lastTick - m_firstTick > 500) {
			m_firstTick = m_lastTick;
			m_firstPosition = m_lastPosition;
		}
	}

	public void onUp(int position) {
		int interval = (int) (tickCount() - m_firstTick);	// 使用起点与终点的时间				
		int distance = position - m_firstPosition;			// 使用起点与终点的距离
		m_firstTick = 0;
		m_firstPosition = 0;
		if (distance > 0) {
			m_up = 1;
		} else {
			m_up = 0;
			distance = -distance;
		}

		// 判断滚动条件
		m_scroll = false;
		if (distance >= m_step && interval > 0) {
			// Speed is in pixels per 100 ms. Example: 150 pixels in 300 ms gives 50, which passes
			// the threshold of 30 when m_scale is 1. With m_step 10 the gesture also counts as
			// fast, since 150 >= 100.
			int speed = (distance * 100) / interval;		// 实际速度	
			if (speed >= 30 * m_scale) {
				m_scroll = true;
				m_high = 0;
				m_first = 1;
				if (distance >= m_step * 10) {
					m_high = 1;
				}
				startScroll();
			}
		}
	}

	public void onKey() {
		cancelScroll();
	}

	// 获取当前时钟
	private long tickCount() {
		return System.currentTimeMillis();
	}

	// 启动滚动
	private void startScroll() {
		cancelScroll();
		assert (m_scroll);
		
		// 通过handler执行滚动
		m_handler.startScroll(m_first, m_up, m_high);
	}

	// 取消滚动
	private void cancelScroll() {
		m_handler.cancelScroll();
	}
}
