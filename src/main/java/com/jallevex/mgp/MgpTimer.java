/*
 * A Timer that, once start(ms) is called, runs a single repeating task every ms milliseconds on
 * the timer thread, calling onAnimation or onTimer as chosen at construction; because the task can
 * be scheduled only once, start() works once per instance.
 */
package com.jallevex.mgp;

import java.util.Timer;
import java.util.TimerTask;

public final class MgpTimer extends Timer {
	private MgpHandler m_handler;
	private boolean m_animation;

	public MgpTimer(MgpHandler handler, boolean animation) {
		m_handler = handler;
		m_animation = animation;
	}

	public void start(int milliseconds) {
		schedule(task, milliseconds, milliseconds);
	}

	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (m_animation)
				m_handler.onAnimation();
			else
				m_handler.onTimer();
		}
	};
}
