/*
 * Shows the app's name and its version.
 */
package com.zalvidor.rxlogger.main;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class AboutActivity extends Activity
{
	public static final String TAG = "RxLoggerAbout";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// If the package lookup fails, version stays "", so the text shows the label followed by a
		// trailing space.
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Package not found", e);
		}
		((TextView) findViewById(R.id.about_version)).setText(getText(R.string.about_version) + " " + version);
	}
}
