/*
 * A numeric text preference that limits typing to as many characters as Integer.MAX_VALUE has
 * digits, which is 10. It accepts input only when Integer.parseInt succeeds.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

class IntegerPreference extends MotoTextPreference
{
	public IntegerPreference(Context context, Object bundleObj, String key)
	{
		super(context, bundleObj, key);
		this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		String max = Integer.toString(Integer.MAX_VALUE);
		// Ten digits can still exceed the int range, as in 9999999999, which parseInt rejects, so
		// validateInput returns false.
		this.getEditText()
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max.length()) });
	}
	
	@Override
	public boolean validateInput(String str)
	{
		if (str != null && str.length() > 0)
		{
			try
			{
				Integer.parseInt(str);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}
}
