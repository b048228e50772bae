package com.melririx.rogue;

import android.view.View;

/**
 * Shows the soft keyboard while the activity's m_EditTextBox has focus and hides it when the focus
 * leaves. OnPostRender applies the request on the next frame.
 */
public class OurEditTextBoxFocusListener implements View.OnFocusChangeListener {
	/** A pointer to the high level game Activity */
	public RogueActivity m_Activity;

	@Override
	public void onFocusChange(View view, boolean bHasFocus) {
		m_Activity.m_nShowSoftInput = bHasFocus ? 1 : 0;
	}
}
