/*
 * A text preference whose keyboard is set for date and time entry; validateInput returns false for
 * every string.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputType;

class DateTimePreference extends MotoTextPreference
{
	public DateTimePreference(Context context, Object bundleObj, String key)
	{
		super(context, bundleObj, key);
		this.getEditText().setInputType(InputType.TYPE_CLASS_DATETIME);
	}
	
	@Override
	public boolean validateInput(String str)
	{
		// TODO Validate Date
		return false;
	}
}
