package com.jallevex.mgp;

import android.media.MediaRecorder;

import java.io.IOException;

public class MgpVoiceRecorder {
	private MediaRecorder m_recorder;

	public MgpVoiceRecorder() {
		m_recorder = null;
	}

	/**
	 * Each start() makes a new recorder. The setters must run in this order, source then format
	 * then encoder then file, before prepare(). When prepare() or start() fails, the recorder is
	 * released and the failure thrown with its cause.
	 */
	public void start(String path) {
		m_recorder = new MediaRecorder();
		m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		m_recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		m_recorder.setOutputFile(path);

		try {
			m_recorder.prepare();
			m_recorder.start();
		} catch (RuntimeException e) {
			m_recorder.release();
			throw e;
		} catch (IOException e) {
			m_recorder.release();
			throw new IllegalStateException(e);
		}
		// getMaxAmplitude() reports the peak since its previous call, so this call sets the
		// baseline for later readings.
		m_recorder.getMaxAmplitude();
	}

	/**
	 * Only valid after start(); the recorder is released here.
	 */
	public void stop() {
		try {
			m_recorder.stop();
		} finally {
			m_recorder.release();
		}
	}

	public int getMaxAmplitude() {
		return m_recorder.getMaxAmplitude();
	}
}
