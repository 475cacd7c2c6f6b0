/*
 * Enables a button only while the edited text's length lies between minLength and maxLength
 * inclusive; a maxLength of 0 or less means no upper bound. Example: with min 2 and max 4, lengths
 * 2 to 4 enable the button. A null button makes it do nothing.
 */
package com.raldefen.utils.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public class LengthTextWatcher implements TextWatcher {
	private Button button;
	private int minLength;
	private int maxLength;
	
	public LengthTextWatcher(Button button, int minLength, int maxLength) {
		this.button = button;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
	
	@Override
	public void afterTextChanged(Editable editable) {
		if (button != null) {
			if (maxLength > 0) {
				if ((editable.length() < minLength) || (editable.length() > maxLength)) {
					button.setEnabled(false);
				} else {
					button.setEnabled(true);
				}
			} else {
				if (editable.length() < minLength) {
					button.setEnabled(false);
				} else {
					button.setEnabled(true);
				}
			}
		}
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
