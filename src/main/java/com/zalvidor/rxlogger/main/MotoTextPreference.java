/*
 * Builds settings dialogs for config values and checks the user's entry when the dialog is
 * confirmed. The factory picks the concrete dialog class from the value's runtime type and the
 * title text. The value's string form is used as summary, default and fallback text.
 */
package com.zalvidor.rxlogger.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.Log;

/**
 * An abstract child class of EditTextPreference for adding package specific user entry validation.
 * Also serves as a factory for returning the most concrete preference dialog matching the user's 
 * configured data type by a combination of introspection and keyword detection. 
 *
 */
abstract class MotoTextPreference extends EditTextPreference {

	/**
	 * Creates a preference dialog using the generic constructor then sets the title, summary and value.
	 * @param context An instance of the Context class.
	 * @param bundleObj An Object serving as a placeholder for holding the user entered data.
	 * @param title This value will appear as the dialog title.
	 */
	public MotoTextPreference(Context context, Object bundleObj, String title) {
		super(context);
		if(bundleObj != null) {
			// A null bundleObj keeps mDefaultText as the empty string from its initializer, which
			// runs after super(context) and before this line.
			mDefaultText = bundleObj.toString();
		}
		setTitle(title);
		setSummary(mDefaultText);
		setDefaultValue(mDefaultText);
	}

	protected String mDefaultText = "";

	// This following is a factory for producing the correct type of
	// MotoTextPreference Controller.
	/**
	 * The main factory method. Creates and returns one of the type MotoTexPerference
	 * sub-classes which extends EditTextPreference.For example, if passed value is
	 * of type Integer, a NonZeroPreference is instantiated and returned.
	 * @param context An instance of the Context class.
	 * @param bundleObj An Object serving as a placeholder for holding the user entered data.
	 * @param title This value will appear as the dialog title.
	 */
	static EditTextPreference createEditTextPreference(Context context, Object bundleObj, String title) {
		/* STEP 1: Identify the best concrete class preference based upon:
		 * - type introspection of the parameter.
		 * - keyword detection within the key value parameter.
		 */

		EditTextPreference txt = null;
		try {
			if (bundleObj != null) {
				// The exact class is compared, so only Integer values get NonZeroPreference;
				// Boolean or any other type falls through to the generic preference in finally.
				if (bundleObj.getClass() == Integer.class) {
					txt = new NonZeroPreference(context, bundleObj, title);
				} else if (bundleObj.getClass() == String.class) {
					String lowercaseKey = title.toLowerCase();
					// For example, the title "Log path" lowercases to "log path" and gets
					// FilePathPreference.
					if (lowercaseKey.endsWith("log path")) {
						txt = new FilePathPreference(context, bundleObj, title);
					} else if (lowercaseKey.endsWith("password")) {
						txt = new MotoPasswordPreference(context, bundleObj, title);
					} else if (!lowercaseKey.endsWith("filter")) {
						// filter keys fall through to the generic preference below
						if (lowercaseKey.contains("directory")
								&& (lowercaseKey.contains("local") || lowercaseKey
										.contains("temp"))) {
							// Matches titles containing "directory" together with "local" or
							// "temp", in any case.
							txt = new FilePathPreference(context, bundleObj, title);
						}
		
						// Any other String title gets SimpleStringPreference.
						if (txt == null) {
							txt = new SimpleStringPreference(context, bundleObj, title);
						}
					}
				}
			}
		} catch (Exception e) {

		} finally {
			// If somehow we couldn't get a preference, create a generic
			// preference class since there IS no generic interface, (default is
			// used)
			if (txt == null) {
				// Reached for a null value, for a title ending in "filter", for a
				// non-String, non-Integer value, or after a swallowed exception; this gives an
				// EditTextPreference with no input validation.
				txt = new EditTextPreference(context);
				txt.setTitle(title);
				if (bundleObj != null) {
					String value = bundleObj.toString();
					txt.setSummary(value);
					txt.setDefaultValue(value);
				}
			}
		}
		return txt;
	}

	/**
	 * Called then the user dismisses an EditTextPreference dialog box.
	 * If the user OK's the dialog, the entry is validated based upon the emulated sub-class.
	 * If the entry is found to be invalid, a proper message is displayed and the original value
	 * is restored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String userInput = getEditText().getText().toString();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// do validation here
			Log.d("InputVal", "Validate:[" + userInput + "] using:"
					+ this.getClass().toString());
			// On rejection the edit text is reset to the construction-time value before
			// super.onClick, so the dialog is left holding that original text instead of the
			// rejected entry.
			if (!validateInput(userInput)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getContext());
				alert.setMessage(getInvalidMessage());
				alert.setNeutralButton("Close", null).show();
				getEditText().setText(
						mDefaultText.toCharArray(), 0,
						mDefaultText.length());
			}
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}

		// Runs for every button, so the parent class still records which button closed the dialog.
		super.onClick(dialog, which);
	}

	/**
	 * Abstract method for validation of user entry. This method is redefined
	 * based upon the sub-classed instance of the MotoTextPreference.
	 * @param txt The text entered by the user.
	 * @return True if the entry is valid, false otherwise.
	 */
	public abstract boolean validateInput(String txt);
	
	/**
	 * Overridable method that returns a message if the user entry is invalid. 
	 * Basic implementation is "Invalid Entry"; but can be changed to accommodate 
	 * the type of sub-classed instance.
	 */
	public String getInvalidMessage()
	{
		return "Invalid Entry";
	}

}
