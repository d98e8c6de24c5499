/*
 * Lists each config section, the "Main" log and each plugin, and opens SettingsPlugin with a
 * section's bundle when it is tapped; the edited bundle comes back and replaces that section in a
 * local copy. Save returns the whole copy as RESULT_OK under SETTINGS_EXTRA_CONFIG, while Cancel
 * finishes with no result, so the caller keeps its config.
 */
package com.zalvidor.rxlogger.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsMain extends Activity
{
	public static final String TAG = "RxLoggerSettings";
	public static final String KEY_PREFCAT_MAIN_LOG = "Main";
	/**
	 * The same key carries the whole config into this screen and one plugin's section to and from
	 * SettingsPlugin.
	 */
	public static final String SETTINGS_EXTRA_CONFIG = 
			"com.zalvidor.androidmonitor.settingsextraconfig";
	public static final String SETTINGS_EXTRA_PLUGIN_NAME = 
			"com.zalvidor.androidmonitor.settingsextraname";
	/**
	 * Request code that onActivityResult checks to recognise replies from SettingsPlugin.
	 */
	public static final int PLUGIN_SETTINGS_RESULT = 1;
	Bundle mConfig = null;
	Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		final String prefCatMain = KEY_PREFCAT_MAIN_LOG;
		Bundle intentConfig = getIntent().getBundleExtra(SETTINGS_EXTRA_CONFIG);

		setContentView(R.layout.activity_settings);
		//Clear out any leftover default shared preferences
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		// A shallow copy: edits replace whole sections with putBundle, so the bundle in the
		// caller's intent stays unchanged until Save returns the copy.
		mConfig = new Bundle(intentConfig);
		if (mConfig != null)
		{
			ListView listView = (ListView) findViewById(R.id.settings_listview);
			ArrayList<String> l_list = new ArrayList<String>();
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, 
							android.R.layout.simple_list_item_1,
							l_list);
			// Bundle key order is not fixed, so "Main" is moved to the head while the other
			// sections keep the order they come in.
			for (String string : mConfig.keySet())
			{
				if (string.equals(prefCatMain))
				{
					//Always put main log config first in list
					l_list.add(0, string);
				}
				else
				{
					l_list.add(string);
				}
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id)
				{
					// simple_list_item_1 rows are TextViews whose text is the section key, which
					// is then used to look the section up.
					TextView tv = (TextView)view;
					Log.d(TAG,tv.getText() + " clicked");
					String pluginname = tv.getText().toString();
					Bundle b = mConfig.getBundle(pluginname);
					// Keys whose value is not a bundle open nothing.
					if (b != null)
					{
						//Start plugin settings screen
						Intent preferencesActivity = new Intent(mContext, SettingsPlugin.class);
						preferencesActivity.putExtra(SETTINGS_EXTRA_CONFIG, b);
						preferencesActivity.putExtra(SETTINGS_EXTRA_PLUGIN_NAME, pluginname);
						startActivityForResult(preferencesActivity, PLUGIN_SETTINGS_RESULT);
					}
				}
			});
			Button buttonSave = (Button) findViewById(R.id.settings_save_button);
			Button buttonCancel = (Button) findViewById(R.id.settings_cancel_button);
			buttonSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only this path sets a result; the back key and Cancel both leave the caller
					// with no config.
					if (mConfig != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.putExtra(SETTINGS_EXTRA_CONFIG, mConfig);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			});
			buttonCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// A reply changes the copy only when it is RESULT_OK and carries both the bundle and the
		// plugin name.
		if (requestCode == PLUGIN_SETTINGS_RESULT)
		{
			if(resultCode == RESULT_OK)
			{
				if(data != null)
				{
					Bundle b = data.getBundleExtra(SETTINGS_EXTRA_CONFIG);
					String plugin = data.getStringExtra(SETTINGS_EXTRA_PLUGIN_NAME);
					if(b != null && plugin != null)
					{
						Log.d(TAG, "Received plugin settings");
						// Replaces the section under the name SettingsPlugin returned; nothing
						// reaches the service until Save.
						mConfig.putBundle(plugin, b);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
