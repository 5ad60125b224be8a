/*
 * Runs one voice recording. It shows a dialog holding an MgpRecordDialog, records into record.amr
 * under the app's files directory, and counts down from 60 seconds on a background thread. The
 * recording ends on timeout, on Back, or on the dialog's Send or Cancel. The engine's onFile then
 * gets the file bytes or null. m_stop is shared by the countdown thread and both end handlers.
 */
package com.jallevex.mgp;

import android.app.Dialog;
import android.content.DialogInterface;

import com.jallevex.mgp.member.R;

import java.io.FileInputStream;

public class MgpRecord implements DialogInterface.OnClickListener, RecordDialogListener {
	private MgpActivity m_activity = null;
	private MgpVoiceRecorder m_recorder = null;
	private String m_path = null;	// 音频文件路径

	private final int MAX_SECONDS = 60;			// 最大录音时间(秒)
	private final int INTERVAL = 1000;			// 显示时间间隔(毫秒)	

	private int m_counter = MAX_SECONDS;		// 计时器(秒)
	
	private Thread m_thread = null;
	private boolean m_stop = false;
	private Dialog m_dialog = null;
	private MgpRecordDialog m_record = null;

	public MgpRecord(MgpActivity activity) {
		m_activity = activity;
	}
	
	
	private void update() {
		m_thread = new Thread() {
			public void run() {
				// Any exception, including an interrupted sleep, ends the loop silently.
				try {
					while (true) {
						if (m_stop) {
							break;
						}
						
						// Starting from 60, the dialog shows 59 down to 0, one second apart. The
						// next pass drops below 0 and sends the recording as if Send had been
						// pressed.
						if (--m_counter < 0) {
							m_dialog.dismiss();
							onClick(null, DialogInterface.BUTTON_POSITIVE);	//超时
							break;
						}
		
		            	// 更新显示
						m_record.setCountdown(m_counter);
						
						Thread.sleep(INTERVAL);
					}
				} catch (Exception e) {}
			}
		};
		m_thread.start();
	}
	
	public void start() {
		m_dialog = new Dialog(m_activity, R.style.MgpPopup);
		m_dialog.setCancelable(true); 
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON_NEGATIVE);	// Back cancels the recording
			}
		});
		m_dialog.setCanceledOnTouchOutside(false);
		m_dialog.show();
		m_dialog.setContentView(R.layout.record);
		
		// The countdown view is looked up only after the layout is set, since findViewById
		// searches the content set on the dialog.
		m_record = (MgpRecordDialog) m_dialog.findViewById(R.id.record); 
		m_record.setListener(this);

		// Text sizes are scaled against a 320-pixel-wide reference, so a 640-pixel view gives
		// scale 2.
		float scale = m_activity.m_view.getWidth() / 320.0f; 
		m_record.setScale(scale);
		
		m_path = m_activity.getFilesDir().getAbsolutePath() + "/record.amr";	
		
		m_recorder = new MgpVoiceRecorder();
	   	m_recorder.start(m_path);
		update();
	}

	// 对话框按钮处理
	@Override
	public synchronized void onClick(DialogInterface dialog, int which) {
		// Values other than BUTTON_POSITIVE and BUTTON_NEGATIVE stop recording without calling
		// onFile. Only the first of onClick and onSend takes effect.
		if (m_stop) return;
		m_recorder.stop();
		m_stop = true;
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				// openFileInput reads the same file as m_path, which was built from getFilesDir.
				// available() sizes the buffer for a single read.
				FileInputStream fis = m_activity.openFileInput("record.amr");
				int size = fis.available();
				byte [] voice = new byte [size];
				fis.read(voice);
				fis.close();
				m_activity.m_engine.onFile(voice);
			} catch (Exception e) {
				e.printStackTrace();
				m_activity.m_engine.onFile(null);
			}
		}else if (which == DialogInterface.BUTTON_NEGATIVE) {
			m_activity.m_engine.onFile(null);
		}
	}

	@Override
	public synchronized void onSend(boolean send) {
		if (m_stop) return;
		// Reached through the dialog view's button messages, so the dialog is dismissed here. The
		// timeout path dismisses it before calling onClick.
		m_dialog.dismiss();
		m_recorder.stop();
		m_stop = true;
		if (send) {
			try {
				FileInputStream fis = m_activity.openFileInput("record.amr");
				int size = fis.available();
				byte [] voice = new byte [size];
				fis.read(voice);
				fis.close();
				m_activity.m_engine.onFile(voice);
			} catch (Exception e) {
				e.printStackTrace();
				m_activity.m_engine.onFile(null);
			}
		}else {
			m_activity.m_engine.onFile(null);
		}
	}
}
