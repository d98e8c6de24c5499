/*
 * Edit-text preference for single-line free text. It gives MotoTextPreference its validation rule,
 * which rejects null or empty input, and the error message shown for rejected entries.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputType;

// Class is used to easily create basic EditTextPreference instances
// with custom input validation rules.
class SimpleStringPreference extends MotoTextPreference {
	public SimpleStringPreference(Context context, Object bundleObj,
			String msgText) {
		super(context, bundleObj, msgText);
		// Limit the entry mode to single-lines
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	// Method must be implemented to provide custom validation rules.
	@Override
	public boolean validateInput(String userInput) {
		// Only length is checked, so input made of spaces passes.
		return userInput != null && userInput.length() > 0; 
		};

	// Return the custom error message to be displayed when an invalid
	//  value is saved.
	@Override
	public String getInvalidMessage() {
		return "Entry must not be empty.";
	}
}
