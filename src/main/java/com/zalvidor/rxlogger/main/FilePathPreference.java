/*
 * A text preference for a filesystem path. validateInput accepts a path that already exists and is
 * writable. It also accepts one whose canonical form passes, walking from the root, a writable
 * existing directory before reaching the first missing component. Null, empty or any input that
 * throws is rejected.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.text.InputType;
import android.util.Log;

import java.io.File;

class FilePathPreference extends MotoTextPreference
{
	public FilePathPreference(Context context, Object bundleObj, String key)
	{
		super(context, bundleObj, key);
		this.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
	}
	
	@Override
	public boolean validateInput(String str)
	{
		if(str != null && str.length() > 0)
		{
			try
			{
				boolean val = false;
				
				File test = new File(str);
				if(test.exists() && test.canWrite())
				{
					// The full path already exists writable. We're good.
					Log.d("InputVal", "Base path already exists and is writable.");
					return true;
				}
				
				// This check runs after the exists-and-writable test, so an existing writable path
				// containing ".." still passes.
				if(str.matches(".*\\.{2}.*"))
				{
					// Do not allow access to parent paths (no '..' in path.)
					Log.w("InputVal", "Path contains '..'");
					return false;
				}
				
				// For an absolute canonical path the rebuilt prefix starts with the separator, so
				// each partial path stays absolute.
				String wip = test.getCanonicalPath().substring(0, 1);
				if(!wip.equals(File.separator))
				{
					wip = "";
				}
				
				String[] parts = test.getCanonicalPath().split(File.separator);
				// Stops at the first writable directory. For example, "/sdcard/logs/new" with
				// /sdcard writable returns true after one step, before "new" is checked.
				for(int p = 0; p < parts.length && val == false; p++)
				{
					if(parts[p].length() > 0)
					{
						wip += parts[p];
						File dir = new File(wip);
						
						if(dir.isDirectory())
						{
							val |= dir.canWrite();
						}
						else if(!dir.isFile() && !dir.exists())
						{
							dir.getCanonicalPath();
							Log.i("InputVal", "Found non existant dir. Writable?" + val);
							break;
						}
						wip += File.separator;
					}
				}
				return val;
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}
	
	@Override
	public String getInvalidMessage()
	{
		return "Entry must be a valid, writable filesystem path.";
	}
}
