package com.melririx.rogue;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

/**
 * Reports each text change in the activity's m_EditTextBox to the game, followed by the current
 * selection.
 */
public class OurEditTextBoxListener implements TextWatcher {
	/** A pointer to the high level game Activity */
	public RogueActivity m_Activity;

	@Override
	public void afterTextChanged(Editable theText) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Set while the activity changes the text itself, so those changes are not echoed back.
		if (m_Activity.m_bIgnoreEditTextChanges) {
			return;
		}

		m_Activity.MoveEditTextObjectOffScreen();

		final boolean bMultiLineAllowed = (m_Activity.m_EditTextBox
				.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		String sSelectionEvent = ("onSelectionChanged:"
				+ m_Activity.m_EditTextBox.getSelectionStart() + "," + m_Activity.m_EditTextBox
				.getSelectionEnd());

		String sTextEvent;
		// For example, a single-line box holding "hi\n" sends "OnSofttext:hi\n" as a submit.
		// Otherwise the text goes as "OnSofttextUpdate:".
		if ((m_Activity.m_EditTextBox.getText().toString().endsWith("\n"))
				&& (!bMultiLineAllowed)) {
			sTextEvent = ("OnSofttext:" + m_Activity.m_EditTextBox
					.getText().toString());
		}
		else {
			sTextEvent = ("OnSofttextUpdate:" + m_Activity.m_EditTextBox
					.getText().toString());
		}

		// So this is a bit awkward. This event is initated from a
		// change in the edittext obj.
		// But this edittext obj also had its value and selection state
		// set via android calls.
		// So we need to inform them of the state change, but then make
		// sure we don't get into an infinite loop

		if (m_Activity.m_bIgnoreSelectionChanges) {
			m_Activity.OtherEvent(sTextEvent);
			m_Activity.OtherEvent(sSelectionEvent);
		}
		else {
			// Raised only for the duration of these calls and then cleared. A flag that was
			// already set is left for its owner to clear.
			m_Activity.m_bIgnoreSelectionChanges = true;
			m_Activity.OtherEvent(sTextEvent);
			m_Activity.OtherEvent(sSelectionEvent);
			m_Activity.m_bIgnoreSelectionChanges = false;
		}
	}
}
