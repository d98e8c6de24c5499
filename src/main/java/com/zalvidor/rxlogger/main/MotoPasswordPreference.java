/*
 * Masks the text as a password and accepts any non-empty entry, rejecting null or "".
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class MotoPasswordPreference extends MotoTextPreference {
	
	public MotoPasswordPreference(Context context, Object bundleObj, String key) {
		super(context, bundleObj, key);
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public boolean validateInput(String userInput) {
		return userInput != null && userInput.length() > 0;
	}

}
