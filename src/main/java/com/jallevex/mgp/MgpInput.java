/*
 * Shows a modal text-entry dialog and reports the outcome to the activity's engine: OK passes the
 * typed text to `onText`, and Cancel passes null. The class is its own focus, click and text
 * listener, so `show` must run first to create the dialog and field the other methods use. The
 * text listener keeps OK enabled only while the length is acceptable.
 */
package com.jallevex.mgp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jallevex.mgp.member.R;

public final class MgpInput
implements
 View.OnFocusChangeListener, DialogInterface.OnClickListener, TextWatcher
{
	private AlertDialog m_dialog;
	/**
	 * This is the maximum text length, where 0 means no limit.
	 */
	private int m_maximum;
	private EditText m_view;
	private MgpActivity m_activity;
	
	
	public MgpInput(MgpActivity a_activity)
	{
		m_maximum = 0;
		m_activity = a_activity;
	}
	
	
	public void show(int a_digital, int a_maximum, String a_title,
	                 String a_content)
	{
		AlertDialog.Builder dialog;
		
		m_maximum = a_maximum;
		dialog = new AlertDialog.Builder(m_activity);
		dialog.setTitle(a_title);
		
		m_view = new EditText(m_activity);
		m_view.setOnFocusChangeListener(this);
		m_view.addTextChangedListener(this);
		// A nonzero `a_digital` restricts input to digits and a decimal point, with no sign.
		if(a_digital != 0)
			m_view.setKeyListener(new DigitsKeyListener(false, true));
		dialog.setView(m_view);
		
		dialog.setPositiveButton(R.string.button_ok, this);
		dialog.setNegativeButton(R.string.button_cancel, this);
		// Back and outside touches cannot dismiss it, so only the buttons or `cancel()` close it.
		dialog.setCancelable(false);
		
		// The text is set after `show` because `afterTextChanged` needs the shown dialog's button.
		// Setting the text runs that check; with no content the field stays empty, so OK is
		// disabled directly.
		m_dialog = dialog.show();
		if(a_content != null)
			m_view.setText(a_content);
		else
			m_dialog.getButton(DialogInterface.BUTTON_POSITIVE)
			 .setEnabled(false);
	}
	
	
	public String getContent()
	{
		return(m_view.getText().toString());
	}
	
	
	public void cancel()
	{
		m_dialog.dismiss();
	}
	
	
	public void onFocusChange(View a_view, boolean a_flag)
	{
		// The soft keyboard is forced visible whenever the field gains focus.
		if(a_flag)
		  m_dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	
	public void onClick(DialogInterface a_dialog, int a_which)
	{
		// No neutral button is set, so any other code is ignored.
		switch(a_which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			m_activity.m_engine.onText(m_view.getText().toString());
			break;
			
		case DialogInterface.BUTTON_NEGATIVE:
			m_activity.m_engine.onText(null);
			break;
		}
	}
	
	
	public void beforeTextChanged(CharSequence a_s, int a_start, int a_count,
	                              int a_after)
	{
	}
	
	
	public void onTextChanged(CharSequence a_s, int a_start, int a_before,
	                          int a_count)
	{
	}
	
	
	public void afterTextChanged(Editable a_editable)
	{
		int length;
		boolean flag;
		
		// OK is enabled only for non-empty text within the optional limit
		length = a_editable.length();
		flag = ((length > 0) &&
		 ((m_maximum == 0) || (length <= m_maximum)));
		m_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(flag);
	}
}
