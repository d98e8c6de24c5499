/*
 * Restarts RxLoggerService when external media is unmounted. This happens only on API levels above
 * 18, and only if the "RxLoggerRunOnBoot" flag in the "RxLoggerSharedPrefs" store is set.
 */
package com.zalvidor.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class StorageListener extends BroadcastReceiver  {

	public StorageListener() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			if( context != null && intent != null)
			{
				Log.i("RxLoggerRestart", "StorageListener:" + "OnReceive:" + intent.getAction() + " api:" + currentapiVersion);
				// Any other broadcast action is logged and ignored.
				if( intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) && shouldRestartService(context))
				{
					// call the main service here
					context.startService(new Intent(context, RxLoggerService.class));
				}
			}
		}
	}

	boolean shouldRestartService(Context context)
	{
		// Any failure reading the preference leaves restart false, so the service is not started.
		boolean restart = false;
		try {
		    SharedPreferences sp = context.getSharedPreferences("RxLoggerSharedPrefs", Context.MODE_PRIVATE);
		    restart = sp.getBoolean("RxLoggerRunOnBoot",false);
		}
		catch (Exception ex) 
		{
    		// Do nothing
		}
		return restart;
	}
}
