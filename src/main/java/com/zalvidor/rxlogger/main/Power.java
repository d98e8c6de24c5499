/*
 * Logs the battery state from the sticky ACTION_BATTERY_CHANGED broadcast: the level in percent,
 * the plug type, the charge status, the voltage and the temperature.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public class Power extends LogModule
{
	public static final String TAG = "Power";

	public Power(Handler h, Context c)
	{
		super(h, c);
		CSVBuilder header = new CSVBuilder();
		header.append("Battery Level (%)");
		header.append("Plugged");
		header.append("Battery Status");
		header.append("Voltage (mV)");
		header.append("Temperature (0.1 C)");
		setHeader(header.toString());
	}

	@Override
	public String collectData()
	{
		CSVBuilder logData = new CSVBuilder();
		Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
		{
			// No battery state yet: empty columns keep the row in step with the header.
			return logData.append("").append("").append("").append("").append("").toString();
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		logData.append(scale > 0 ? level * 100 / scale : level);
		logData.append(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
		logData.append(battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
		logData.append(battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
		logData.append(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
		return logData.toString();
	}
}
