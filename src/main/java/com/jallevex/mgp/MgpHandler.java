/*
 * Carries requests from callers to the thread that owns this handler's looper and runs them there
 * against the engine and its parts. Each public on/start method builds a Message with a `what`
 * code, plus arguments in arg1, arg2 and obj, and queues it. `handleMessage` then dispatches on
 * that code to a private handler, which calls the engine, facility, slip, view or canvas. Timer
 * and animation requests are dropped while one of the same kind is still queued. Insert requests
 * are dropped the same way, except the final one. `m_count` numbers the timer ticks that are
 * delivered, until `resetCount` clears it.
 */
package com.jallevex.mgp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class MgpHandler
extends Handler
{
	/**
	 * These `what` codes must stay distinct, because dispatch, `hasMessages` and `removeMessages`
	 * all key on them.
	 */
	private static final int MESSAGE_TIMER = 0;
	private static final int MESSAGE_ANIMATION = 1;
	private static final int MESSAGE_NETWORK = 2;
	private static final int MESSAGE_SCROLL = 3;
	private static final int MESSAGE_INSERT = 4;
	private static final int MESSAGE_WAITER_TIMER = 5;
	private static final int MESSAGE_SHOW_WAITER = 6;
	private static final int MESSAGE_UPDATE_CID = 7;
	
	/**
	 * These sub-codes travel in arg1 of a MESSAGE_NETWORK message, and arg2 carries the serial.
	 */
	private static final int NETWORK_SEND = 0;
	private static final int NETWORK_DATA = 1;
	private static final int NETWORK_ERROR = 2;
	
	/**
	 * Counts timer messages delivered since construction or the last `resetCount`, not timer
	 * requests, since coalesced requests never arrive.
	 */
	private int m_count;
	private MgpEngine m_engine;
	
	
	public MgpHandler(MgpEngine a_engine)
	{
		m_engine = a_engine;
		m_count = 0;
	}

	
	public void handleMessage(Message a_msg)
	{
		// Unknown codes are only logged, and `super.handleMessage` still runs afterwards for every
		// message.
		switch(a_msg.what)
		{
		case MESSAGE_TIMER:
			handleMessageTimer(a_msg);
			break;
			
		case MESSAGE_ANIMATION:
			handleMessageAnimation(a_msg);
			break;
			
		case MESSAGE_NETWORK:
			handleMessageNetwork(a_msg);
			break;
			
		case MESSAGE_SCROLL:
			handleMessageScroll(a_msg);
			break;
			
		case MESSAGE_INSERT:
			handleMessageInsert(a_msg);
			break;
			
		case MESSAGE_WAITER_TIMER:
			handleMessageWaiterTimer();
			break;
			
		case MESSAGE_SHOW_WAITER:
			handleMessageShowWaiter(a_msg);
			break;
			
		case MESSAGE_UPDATE_CID:
			handleMessageUpdateCid();
			break;
			
		default: Log.w("Mgp", "MgpHandler.handleMessage: switch"); break;
		}
		
		super.handleMessage(a_msg);
	}
	
	
	public void resetCount()
	{
		m_count = 0;
	}
	
	
	private void handleMessageTimer(Message a_msg)
	{
		// The post-increment gives the engine 0 on the first tick after a reset, then 1, 2 and so
		// on.
		m_engine.onTimer(m_count++);
	}
	
	
	private void handleMessageAnimation(Message a_msg)
	{
		m_engine.m_facility.moveAnimation();
	}
	
	
	private void handleMessageNetwork(Message a_msg)
	{
		switch(a_msg.arg1)
		{
		case NETWORK_SEND:
			handleMessageNetworkSend(a_msg);
			break;
			
		case NETWORK_DATA:
			handleMessageNetworkData(a_msg);
			break;
			
		case NETWORK_ERROR:
			handleMessageNetworkError(a_msg);
			break;
			
		default:
			Log.w("Mgp", "MgpHandler.handleMessageNetwork: switch");
			break;
		}
	}
	
	
	private void handleMessageNetworkSend(Message a_msg)
	{
		m_engine.onNetworkSend(a_msg.arg2);
	}
	
	
	private void handleMessageNetworkData(Message a_msg)
	{
		// Only `onNetworkData` sets obj, so this cast to byte[] sees only messages built there.
		m_engine.onNetworkData(a_msg.arg2, (byte[])a_msg.obj);
	}
	
	
	private void handleMessageNetworkError(Message a_msg)
	{
		m_engine.onNetworkError(a_msg.arg2);
	}
	
	
	private void handleMessageScroll(Message a_msg)
	{
		int value;
		boolean flag;
		
		// arg1 holds two 16-bit values: high half first, low half second
		value = a_msg.arg1 & 0xffff;
		
		// A nonzero result from `onScroll` becomes true for the slip's `onNext`.
		flag = (m_engine.onScroll((a_msg.arg1 >> 16) & 0xffff, value,
		                          a_msg.arg2) != 0);
		m_engine.m_slip.onNext(flag);
	}
	
	
	private void handleMessageInsert(Message a_msg)
	{
		m_engine.m_activity.m_view.onInsert(a_msg.arg1);
	}
	
	
	private void handleMessageWaiterTimer()
	{
		m_engine.m_graphics.m_canvas.onWaiterTimer();
	}
	
	
	private void handleMessageShowWaiter(Message a_msg)
	{
		m_engine.m_graphics.m_canvas.showWaiter(a_msg.arg1, a_msg.arg2);
	}
	
	
	private void handleMessageUpdateCid()
	{
		m_engine.m_facility.updateCid();
	}
	
	
	public void onTimer()
	{
		Message msg;
		
		// If a tick is still queued because the thread is busy, this request is dropped so ticks
		// do not pile up.
		if(!hasMessages(MESSAGE_TIMER))
		{
			msg = new Message();
			msg.what = MESSAGE_TIMER;
			sendMessage(msg);
		}
	}
	
	
	public void startScroll(int a_first, int a_up, int a_high)
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_SCROLL;
		// first goes in the high 16 bits and up in the low 16 bits. For example, first=3 and
		// up=5 give 0x00030005. Both values must lie in 0..65535 to unpack unchanged.
		msg.arg1 = (a_first << 16) | a_up;
		// `a_high` is not packed and travels whole in arg2.
		msg.arg2 = a_high;
		
		sendMessage(msg);
	}
	
	
	public void cancelScroll()
	{
		// Only scroll messages still waiting in the queue are removed; one already being handled
		// finishes.
		removeMessages(MESSAGE_SCROLL);
	}
	
	
	public void onAnimation()
	{
		Message msg;
		
		if(!hasMessages(MESSAGE_ANIMATION))
		{
			msg = new Message();
			msg.what = MESSAGE_ANIMATION;
			sendMessage(msg);
		}
	}
	
	
	public void onNetworkSend(int a_serial)
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_NETWORK;
		msg.arg1 = NETWORK_SEND;
		msg.arg2 = a_serial;
		sendMessage(msg);
	}
	
	
	public void onNetworkData(int a_serial, byte[] a_data)
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_NETWORK;
		msg.arg1 = NETWORK_DATA;
		msg.arg2 = a_serial;
		// The array is queued by reference, so changes made to it before delivery are seen by
		// `onNetworkData`.
		msg.obj = a_data;
		sendMessage(msg);
	}
	
	
	public void onNetworkError(int a_serial)
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_NETWORK;
		msg.arg1 = NETWORK_ERROR;
		msg.arg2 = a_serial;
		sendMessage(msg);
	}
	
	
	public void onInsert(int a_count, int a_total)
	{
		Message msg;
		boolean flag;
		
		// Intermediate progress is dropped while an insert is pending, but the final count is
		// always queued so the view sees completion. For example, with 4 of 10 still queued, 5 of
		// 10 is dropped and 10 of 10 is sent.
		flag = (a_count == a_total);
		if(!hasMessages(MESSAGE_INSERT) || flag)
		{
			msg = new Message();
			msg.what = MESSAGE_INSERT;
			msg.arg1 = a_count;
			sendMessage(msg);
		}
	}
	
	
	public void onWaiterTimer()
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_WAITER_TIMER;
		sendMessage(msg);
	}
	
	
	/**
	 * Type and percent pass unchanged in arg1 and arg2 to the canvas's `showWaiter`.
	 */
	public void onShowWaiter(int a_type, int a_percent)
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_SHOW_WAITER;
		msg.arg1 = a_type;
		msg.arg2 = a_percent;
		sendMessage(msg);
	}
	
	
	public void onUpdateCid()
	{
		Message msg;
		
		msg = new Message();
		msg.what = MESSAGE_UPDATE_CID;
		sendMessage(msg);
	}
}
