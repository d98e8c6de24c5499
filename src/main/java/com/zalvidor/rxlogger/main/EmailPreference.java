/*
 * A text preference whose keyboard is set for email addresses; validateInput returns false for
 * every string.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class EmailPreference extends MotoTextPreference
{
	public EmailPreference(Context context, Object bundleObj, String key)
	{
		super(context, bundleObj, key);
		this.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
	
	@Override
	public boolean validateInput(String str)
	{
		// TODO Validate Email
		return false;
	}
}
