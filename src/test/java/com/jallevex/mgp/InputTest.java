/*
 * Drives the engine's text input and voice recording through scripts, then plays the user on the
 * screens those scripts open. open and handBack share m_request and m_input and must be called in
 * that order: open starts the input activity from the request the main activity made, and handBack
 * carries its result back as Android would. The tests then read what the engine was told through
 * lines, one "onText" or "onFile" line per answer.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class InputTest extends MgpCase {

	private ShadowActivity.IntentForResult m_request;
	private MgpInputActivity m_input;

	/**
	 * Takes the next activity started for a result, so each call expects the script to have
	 * started exactly one, and builds the input activity from that intent up to resumed.
	 */
	private void open(String script) {
		input(script);
		m_request = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(MgpActivity.INPUT_REQUEST, m_request.requestCode);
		m_input = Robolectric.buildActivity(MgpInputActivity.class, m_request.intent).setup().get();
	}

	/**
	 * The input activity must already be finishing, so only after OK, Cancel or Back; its result
	 * code and intent are then delivered to the main activity under the same request.
	 */
	private void handBack() {
		assertTrue(m_input.isFinishing());
		shadowOf(m_activity).receiveResult(m_request.intent, shadowOf(m_input).getResultCode(), shadowOf(m_input).getResultIntent());
	}

	private EditText textbox() {
		return (EditText) m_input.findViewById(R.id.textbox);
	}

	@Test
	public void textInputGivesTheEngineTheTextOrNull() {
		// The four script arguments after inputText arrive as the digital, maximum, title and
		// content extras, here 1, 5, "Name" and "Bob".
		open("facility inputText 1 5 Name Bob");
		Intent intent = m_request.intent;
		assertEquals(Arrays.asList(1, 5, "Name", "Bob"), Arrays.asList(intent.getIntExtra("digital", 0),
				intent.getIntExtra("maximum", 0), intent.getStringExtra("title"), intent.getStringExtra("content")));
		Button ok = (Button) m_input.findViewById(R.id.input_button_ok);
		// OK follows the text length: "Bob" is 3 of at most 5 and enables it, "" disables it, 6
		// characters is over 5, and exactly 5 enables it again.
		assertTrue(ok.isEnabled());
		textbox().setText("");
		assertFalse(ok.isEnabled());
		textbox().setText("123456");
		assertFalse(ok.isEnabled());
		textbox().setText("12345");
		assertTrue(ok.isEnabled());
		ok.performClick();
		handBack();
		assertEquals("onText 12345", lines("onText").get(0));

		// Cancel and Back both answer the engine with null, so the two runs add two "onText null"
		// lines after the first answer.
		open("facility inputText 0 5 Name Bob");
		m_input.findViewById(R.id.input_button_cancel).performClick();
		handBack();
		open("facility inputText 0 5 Name Bob");
		m_input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		handBack();
		assertEquals(Arrays.asList("onText 12345", "onText null", "onText null"), lines("onText"));
	}

	@Test
	public void emoticonsAreLaidOutInsertedAndDeletedWhole() {
		// Four emoticon keys, and a value set for each of em000.png to em003.png.
		input("set __key_emoticon [a][bb][c][d]\nset em000.png 0000000000000081\nset em001.png 000000810000006c\n"
				+ "set em002.png 0000000000000081\nset em003.png 000000810000006c");
		open("facility inputText 0 0 [3]Pick Hi");
		// The bracketed prefix of the title argument does not show in the title.
		assertEquals("Pick", ((android.widget.TextView) m_input.findViewById(R.id.input_title)).getText().toString());
		View layout = ((ViewGroup) m_input.findViewById(android.R.id.content)).getChildAt(0);
		// the keyboard takes space: the emoticon button turns back to the emoticons
		layout.measure(View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(layout.getHeight() / 2, View.MeasureSpec.EXACTLY));
		View emoticons = ReflectionHelpers.getField(m_input, "m_buttonEmo"); // its id is its mode
		emoticons.performClick();
		assertEquals(View.VISIBLE, m_input.findViewById(R.id.emopagerlayout).getVisibility());

		List<View> pages = ReflectionHelpers.getField(m_input, "m_emoPages");
		TableLayout table = (TableLayout) pages.get(0).findViewById(R.id.emopagetable);
		// The four keys fill the first page as a row of three, then a row of one.
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());

		// With the caret after "H", the clicked emoticon goes in as "[bb]"; the Del button then
		// removes the whole key behind the caret, and a second click removes only "H".
		textbox().setSelection(1);
		pages.get(0).findViewById(100001).performClick();
		assertEquals("H[bb]i", textbox().getText().toString());
		m_input.findViewById(R.id.input_button_del).performClick();
		assertEquals("Hi", textbox().getText().toString());
		m_input.findViewById(R.id.input_button_del).performClick();
		assertEquals("i", textbox().getText().toString());
		// Selecting 1 to 4 of "Hello" covers "ell", so Del leaves "Ho".
		textbox().setText("Hello");
		textbox().setSelection(1, 4);
		textbox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("Ho", textbox().getText().toString()); // Del takes the selection
		View del = m_input.findViewById(R.id.input_button_del);
		// Only a touch down is sent, so the button counts as held; 1100 ms of looper time repeat
		// the delete on the caret.
		del.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("o", textbox().getText().toString()); // held, it repeats
		del.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// After the cancel, 1000 ms more must change nothing, so the repeat stopped with the
		// gesture.
		textbox().setText("Hi");
		textbox().setSelection(2);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("Hi", textbox().getText().toString()); // a cancelled hold stops

		// With no emoticon keys set, the emoticon button is GONE.
		m_activity.m_engine.setString("__key_emoticon", null);
		open("facility inputText 0 0 [3]Plain Hi");
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(m_input, "m_buttonEmo")).getVisibility());
	}

	@Test
	public void theInputDialogAllowsOkOnlyWithinItsMaximum() throws Exception {
		// The same limit holds in the dialog: empty content keeps OK off, "abcd" is over 3, "abc"
		// enables it; step(0) lets the posted answer reach the engine.
		MgpInput dialog = new MgpInput(m_activity);
		dialog.show(0, 3, "Code", null);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Button ok = shown.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText text = (EditText) shadowOf(shown).getView();
		assertFalse(ok.isEnabled());
		text.setText("abcd");
		assertFalse(ok.isEnabled());
		text.setText("abc");
		assertTrue(ok.isEnabled());
		ok.performClick();
		step(0);
		// Cancel answers null even though the dialog was opened with content "xyz".
		dialog.show(0, 3, "Code", "xyz");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		step(0);
		assertEquals(Arrays.asList("onText abc", "onText null"), lines("onText"));
	}

	/**
	 * Reads the record view's private button rectangle by field name and taps its centre with a
	 * down and an up; step(0) runs what the tap posted.
	 */
	private void tap(MgpRecordDialog record, String button) throws Exception {
		RectF rect = ReflectionHelpers.getField(record, button);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		step(0);
	}

	@Test
	public void aRecordingIsSentOrCancelled() throws Exception {
		input("facility loadFile 0 voice");
		Dialog popup = ShadowDialog.getLatestDialog();
		MgpRecordDialog record = (MgpRecordDialog) popup.findViewById(R.id.record);
		// Polls in steps of 20 ms, at most 50 of them, until the record view's text reads "59".
		for (int i = 0; i < 50 && !"59".equals(ReflectionHelpers.getField(record, "m_text")); i++) {
			step(20);
		}
		assertEquals("59", ReflectionHelpers.getField(record, "m_text"));
		// Six bytes written into the app's files as record.amr, which the send reads back.
		try (FileOutputStream output = m_activity.openFileOutput("record.amr", 0)) {
			output.write("#!AMR\n".getBytes());
		}
		tap(record, "m_sendRect");
		assertFalse(popup.isShowing());
		// The answer line holds the length, 6, and the content, with the newline shown as \n.
		assertEquals("onFile 6 #!AMR\\n", lines("onFile").get(0));

		input("facility loadFile 0 voice");
		tap((MgpRecordDialog) ShadowDialog.getLatestDialog().findViewById(R.id.record), "m_cancelRect");
		assertEquals("onFile null", lines("onFile").get(1));

		input("facility loadFile 0 voice");
		ShadowDialog.getLatestDialog().onBackPressed(); // Back cancels the recording too
		step(0);
		// The second and third onFile lines, from Cancel and from Back, are both null.
		assertEquals(Arrays.asList("onFile null", "onFile null"), lines("onFile").subList(1, 3));
	}
}
