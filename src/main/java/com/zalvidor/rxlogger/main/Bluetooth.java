/*
 * Reports Bluetooth state as a CSV row of three columns, in the order the constructor sets as the
 * header. Each static query fetches the default adapter and returns 1 or 0. On a device without an
 * adapter, every column is 0.
 */
package com.zalvidor.rxlogger.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

public class Bluetooth extends LogModule
{
	public static final String TAG = "Bluetooth";
	
	public Bluetooth(Handler msgRepeaterHandler, Context context)
	{
		super(msgRepeaterHandler, context);
		CSVBuilder headerTitles = new CSVBuilder();
		headerTitles.append("BT Enabled");
		headerTitles.append("BT Discoverable");
		headerTitles.append("BT Connected"); // not implemented
		setHeader(headerTitles.toString());
	}
	
	/**
	 * Returns if Bluetooth is currently enabled.
	 */
	public static int IsEnabled()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled())
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Returns if Bluetooth is currently in discoverable mode.
	 */
	public static int IsDiscoverable()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Only connectable-and-discoverable mode counts; a connectable-only scan mode gives 0.
		if (btAdapter != null && btAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			return 1;
		}
		return 0;
	}
	
	/**
	 * Connection state is not implemented; always returns 0.
	 */
	public static int IsConnected()
	{
		BluetoothAdapter.getDefaultAdapter();
		return 0;
	}

	/**
	 * Connected device name is not implemented.
	 */
	public static String GetConnectedDeviceName()
	{
		return "not implemented";
	}
	
    @Override
	public String collectData()
	{
		// Values are appended in header order (enabled, discoverable, connected) so each lands in
		// its column.
		CSVBuilder row = new CSVBuilder();
		
		row.append(IsEnabled());
		row.append(IsDiscoverable());
		row.append(IsConnected());
		
		return row.toString();
	}
}
