/*
 * An EditText that captures soft-keyboard input for the game and reports it as text events to
 * RogueActivity. Touches are not consumed. Any key press moves the box off screen, and Enter in a
 * single-line box sends "OnSofttext:" with the text and "onSelectionChanged:" with the selection,
 * then hides the keyboard. m_Activity must be set before key events arrive, because the key
 * handlers use it without a null check.
 */
package com.melririx.rogue;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class OurEditTextBox extends EditText {

	public OurEditTextBox(Context context) {
		super(context);
	}

	public OurEditTextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OurEditTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A pointer to the high level game Activity */
	public RogueActivity m_Activity = null;

	public boolean onTouchEvent(MotionEvent mtEvent) {
		return false;
	}

	public boolean onKeyDown(int aKeyCode, KeyEvent aMsg) {
		m_Activity.MoveEditTextObjectOffScreen();
		return super.onKeyDown(aKeyCode, aMsg);
	}

	public boolean onKeyUp(int aKeyCode, KeyEvent aMsg) {
		RogueActivity.Log_d("onKeyUp");

		final boolean bMultiLineAllowed = (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		if ((aKeyCode == KeyEvent.KEYCODE_ENTER) && (!bMultiLineAllowed)) {
			RogueActivity.Log_d("onKeyUp1");
			m_Activity.OtherEvent("OnSofttext:"
					+ getText().toString());
			m_Activity.OtherEvent("onSelectionChanged:"
					+ m_Activity.m_EditTextBox.getSelectionStart() + ","
					+ m_Activity.m_EditTextBox.getSelectionEnd());
			m_Activity.HideSoftKeyboard();
			// Returning false here skips the base handling of this Enter key-up.
			return false;

		}
		RogueActivity.Log_d("onKeyUp2");
		return super.onKeyUp(aKeyCode, aMsg);
	}

	public void onSelectionChanged(int theStart, int theEnd) {
		// Reports are suppressed while m_bIgnoreSelectionChanges is set; OurEditTextBoxListener
		// raises that flag while it sends its own selection event.
		if ((m_Activity != null) && (!m_Activity.m_bIgnoreSelectionChanges)) {
			m_Activity.OtherEvent("onSelectionChanged:" + theStart
					+ "," + theEnd);
		}

	}
}
