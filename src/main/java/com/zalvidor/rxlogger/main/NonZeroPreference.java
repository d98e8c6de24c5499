/*
 * Accepts an entry only when the parent IntegerPreference check passes and the entry is not zero.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;

/**
 * A child class to IntegerPreference to test for valid Integer value that cannot be zero.
 *
 */
class NonZeroPreference extends IntegerPreference {

	/**
	 * The constructor simply invokes the parent class IntegerPreference.
	 */
	public NonZeroPreference(Context context, Object bundleObj, String title) {
		super(context, bundleObj, title);
	}

	@Override
	public boolean validateInput(String txt) {
		boolean result = super.validateInput(txt);
		if (result) {
			// For example, "0" and "000" both parse to zero and are rejected.
			result = Integer.parseInt(txt) != 0;
		}
		return result;
	}

	@Override
	public String getInvalidMessage() {
		return "Entry must be a valid integer greater then 0.";
	}

}
