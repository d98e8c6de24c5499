/*
 * Shows a settings screen built at run time from a configuration Bundle passed in the launching
 * Intent, and hands the edited Bundle back as the activity result. The Bundle's
 * "RX_LOGGER_CONFIG_KEYSET" list decides which keys appear and in what order. The type of each
 * value picks a category header, a text field or a checkbox. On any screen other than "Main",
 * every preference key gets a ':' and the plugin name added, so the shared preference store keeps
 * modules apart. The change listener is registered while the activity is resumed; it writes each
 * edit back into mConfig under the bare key, and onBackPressed returns that Bundle to the caller.
 */
package com.zalvidor.rxlogger.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SettingsPlugin extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static final String TAG = "RxLoggerSettings";
	public static final String VALIDATION_TAG = "InputVal";
	/**
	 * A String value whose key starts with this prefix becomes a category header titled with the
	 * value, not an editable field.
	 */
	public static final String CATEGORY_PREFIX_KEY = "-+-+(o)";
	int PluginCount = 1;
	/**
	 * Configuration received from the caller; edits are written back into it, and it is returned
	 * when back is pressed.
	 */
	Bundle mConfig = null;
	String mPluginName = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
        // Both extras are required; if either is missing, no hierarchy is built and the screen
        // stays empty.
        mConfig = getIntent().getBundleExtra("com.zalvidor.androidmonitor.settingsextraconfig");
        mPluginName = getIntent().getStringExtra("com.zalvidor.androidmonitor.settingsextraname");
		
        if(mConfig != null && mPluginName != null) {
			// Any exception while building is only logged; preferences added before it stay on
			// screen.
			try {
				createPreferenceHierarchy(mConfig);
			}
			catch(Exception e) {
				Log.d(TAG, "Exception" + e.toString());
			}
        }     
    } 

	@SuppressWarnings("deprecation")
	protected void onResume() {
		// getPreferenceScreen() is null when onCreate built nothing, so the NullPointerException
		// is caught and no listener is registered.
		try {
		 getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch(NullPointerException e) {
			Log.e(TAG, "NullPointerException", e);
		}			
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Maps one config entry to a widget by its exact runtime class. A String under a
	 * CATEGORY_PREFIX_KEY key gives a PreferenceCategory. Any other String, or an Integer, gives
	 * an EditTextPreference holding the value as text. A Boolean gives a checkbox titled and keyed
	 * by subKey. Any other class yields null. Only the bare key is set here;
	 * createPreferenceHierarchy adds the plugin suffix.
	 */
	Preference buildPreference(Object bundleObject, String subKey) {
		
		Preference pref = null;
		
		if( bundleObject.getClass() == String.class && subKey.startsWith(CATEGORY_PREFIX_KEY) ) {
			Log.i(TAG, "Found a category divider.");
			pref = new PreferenceCategory(this);
			pref.setTitle(bundleObject.toString());
		}
		else if (bundleObject.getClass() == String.class || bundleObject.getClass() == Integer.class ) {
			EditTextPreference etPref = MotoTextPreference.createEditTextPreference(this, bundleObject, subKey);
			etPref.setKey(subKey);
			etPref.setText(bundleObject.toString());
			pref = etPref;
		}
		else if ( bundleObject.getClass() == Boolean.class ) {
			CheckBoxPreference cbPrefGen = new CheckBoxPreference(this);
			cbPrefGen.setTitle(subKey);
			cbPrefGen.setKey(subKey);
			cbPrefGen.setChecked(true);
			cbPrefGen.setChecked((Boolean) bundleObject);
			pref = cbPrefGen;
		}
		return pref;
	}
	
    /**
     * Replaces the activity's screen with a fresh root and fills it in key-list order. It returns
     * the root even when the key list is absent, in which case the root stays empty.
     */
    public PreferenceScreen createPreferenceHierarchy(Bundle config) {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);

        PreferenceGroup currRoot = root;
        boolean isPlugin = true;
        
        // Is this plugin the main logging service preference screen, or is it
        // a module?
        if( mPluginName.equals("Main") ) {
        	isPlugin = false;
        }
        
        ArrayList<String> keyList = config.getStringArrayList("RX_LOGGER_CONFIG_KEYSET");
        
        // Browse the elements of the LogModule bundle extra and add them
        // to the UI.
		if(keyList != null ) {
			for(int i=0; i<keyList.size(); i++ ) {
				String subKey = keyList.get(i);
				Object bundleObject = config.get(subKey);
				Preference currPref = buildPreference(bundleObject, subKey);
				// Orders start at 1 so the preferences appear in the same order as the key list.
				currPref.setOrder(i+1);
				
				// If the plugin name is not "Main", then
				//  append the module name to each key so the service can
				//  differentiate configuration between modules.
				// E.g. Enable GPS Logging:GPS
				if( isPlugin ) {
					currPref.setKey(currPref.getKey() + ':' + mPluginName);
				}
				
				currRoot.addPreference(currPref);
				// Only Boolean entries on plugin screens are tied to the enable checkbox; text
				// fields stay editable when it is unchecked.
				if( isPlugin && bundleObject.getClass() == Boolean.class) {
					//
					// If the "Enable" checkbox for a plugin is unchecked, all
					//  other preferences should be greyed out.
					//
					if( !subKey.contentEquals("Enable Plugin") ){
						// The dependency is set after the preference is already in the hierarchy,
						// so "Enable Plugin:<name>" must have been added earlier. This means
						// "Enable Plugin" has to come before the other Boolean keys in the key
						// list.
						currPref.setDependency("Enable Plugin" + ':' + mPluginName);
					}
				}
			}
			return root;
		}
    	return root;
    }
    
    /**
     * Shows the current text of an edit field as its summary; other preference kinds, and null,
     * are left unchanged.
     */
    private void updatePrefSummary(Preference p) {
    	Log.d(TAG, "updatePrefSummary");
		if (p instanceof EditTextPreference) {
			
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}
    }

	public void onBackPressed()
	{
		// The caller gets back the Bundle as changed by onSharedPreferenceChanged, together with
		// the plugin name.
		Intent response = new Intent();
		response.putExtra("com.zalvidor.androidmonitor.settingsextraconfig", mConfig);
		response.putExtra("com.zalvidor.androidmonitor.settingsextraname", mPluginName);
		
		setResult(RESULT_OK, response);
		finish();
	}
	
	/**
	 * Reads an integer stored as a string and falls back to defaultInt for an empty string, zero
	 * or text that is not an integer: "250" gives 250, while "0", "" or "12a" gives defaultInt.
	 */
	@SuppressWarnings("boxing")
	protected int getIntPref(SharedPreferences sharedPreferences, String key, int defaultInt )
	{
		int retVal = defaultInt;
		
		String inputVal = "";
		try {
			inputVal = sharedPreferences.getString(key, Integer.toString(defaultInt));
			if( inputVal.length() <= 0 || Integer.parseInt(inputVal) == 0 ) {
				retVal = defaultInt;
			}
			else {
				retVal = Integer.parseInt(inputVal);
			}
		}
		catch (NumberFormatException e) {
			retVal = defaultInt;
		}
		finally {
			Log.d(VALIDATION_TAG, "getIntPref: " + key + " " + inputVal + "->" + Integer.toString(retVal));
		}
		return retVal;
	}
	
	/**
	 * Copies one changed preference back into mConfig. The type of the value already in mConfig
	 * chooses the getter, so the Bundle keeps its original types.
	 */
	@SuppressWarnings({ "boolean-auto-box", "deprecation" })
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String subkey) {
		
		String keyValue = "";
		Log.d(TAG, "onSharedPreferenceChanged: subkey=" + subkey);
		
		// Separate the key from the plugin name.
		// E.g. GPS Logging:GPS
		if( subkey.contains(":") ) {
			StringTokenizer tokens = new StringTokenizer(subkey, ":");
			// Only the text before the first ':' is kept, e.g. "Log interval (msec):GPS" gives
			// "Log interval (msec)", which is the key mConfig uses.
			String skey = tokens.nextToken();
			
			Object bundleObject = mConfig.get(skey);
			
			// Find the bundle extra element associated with this
			// preference key and set its value.
			if( bundleObject.getClass() == String.class ) {
				keyValue = sharedPreferences.getString(subkey, "").toString();
				mConfig.putString(skey, keyValue);
			}
			else if( bundleObject.getClass() == Integer.class ) {
				// The value already in mConfig, or 1 if it is absent, is the fallback when the
				// stored text is empty or zero.
				int defVal= mConfig.getInt(skey, 1);
				keyValue = Integer.toString(getIntPref(sharedPreferences, subkey, defVal) );
				mConfig.putInt(skey, Integer.parseInt(keyValue));
			}
			else if( bundleObject.getClass() == Boolean.class ) {
				// A missing boolean reads as true.
				keyValue = Boolean.toString(sharedPreferences.getBoolean(subkey, true));
				mConfig.putBoolean(skey, Boolean.parseBoolean(keyValue));
			}
		}
		else {
			// Unsuffixed keys come from the "Main" screen and map to mConfig directly.
			Object bundleObject = mConfig.get(subkey);
			if( bundleObject.getClass() == String.class ) {
				keyValue = sharedPreferences.getString(subkey, "").toString();
				mConfig.putString(subkey, keyValue);
			}
			else if( bundleObject.getClass() == Integer.class ) {
				int defVal = mConfig.getInt(subkey, 1);
				keyValue = Integer.toString(getIntPref(sharedPreferences, subkey, defVal));
				mConfig.putInt(subkey, Integer.parseInt(keyValue));
			}
			else if( bundleObject.getClass() == Boolean.class ) {
				keyValue = Boolean.toString(sharedPreferences.getBoolean(subkey, true));
				mConfig.putBoolean(subkey, Boolean.parseBoolean(keyValue));
			}
		}
		
		// Handle the special case where the log interval is changed
		if( subkey.equals("Log interval (msec)") )
		{
			// Only the unsuffixed key can match, so this runs for the Main screen. A value that is
			// zero, negative or not a number shows a toast instead of setting the msec summary.
			int num = 0;
			Preference prefLog = findPreference(subkey);
		    String str = sharedPreferences.getString(subkey, "");

			try {
				num = Integer.parseInt(str);
				if( num > 0 ) {
					prefLog.setSummary(sharedPreferences.getString(subkey, "") + " msec");  
				}
				else{
					Toast.makeText(getApplicationContext(), "Invalid entry.  Please enter a valid number.", Toast.LENGTH_SHORT).show();
				}
			}
			catch (NumberFormatException e) {
				Log.d(TAG, str + " is not a number");
				Toast.makeText(getApplicationContext(), "Invalid entry.  Please enter a valid number.", Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after every change, so edit fields show their newly saved text.
		updatePrefSummary(findPreference(subkey));
	}
}
