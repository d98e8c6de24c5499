/*
 * Logs the cellular data state, the network type and the last reported signal strength as a CSV
 * row matching the header built in the constructor. Signal strength is not polled. A
 * PhoneStateListener registered in Init caches each update, DeInit stops it, and until the first
 * callback the column reads -1. The TelephonyManager and the listener are static, so the most
 * recently built instance's objects serve all instances and the static getters.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class WAN extends LogModule
{
	public static final String TAG = "Cellular";
	private static Context _context = null;
	private static TelephonyManager tm = null;
	private static SignalStrengthListener ssl = null;
	
	public WAN(Handler h, Context c)
	{
		super(h, c);
		_context = c;
		tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		ssl = new SignalStrengthListener(tm);
		CSVBuilder header = new CSVBuilder();
		header.append("WAN State");
		header.append("WAN Type");
		header.append("Signal Strength");
		setHeader(header.toString());
	}
	
	public void Init()
	{
		super.Init();
		tm.listen(ssl, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void DeInit()
	{
		super.DeInit();
		tm.listen(ssl, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Maps the four TelephonyManager data states to text; any other value gives an empty string.
	 */
	public static String getWANState()
	{
		String dataStatus="";
		int dataState = tm.getDataState();
		
		if (dataState == TelephonyManager.DATA_CONNECTED)
		{
			dataStatus = "connected";
		}
		else if (dataState == TelephonyManager.DATA_DISCONNECTED)
		{
			dataStatus = "disconnected";
		}
		else if (dataState == TelephonyManager.DATA_SUSPENDED)
		{
			dataStatus = "suspended";
		}		
		else if (dataState == TelephonyManager.DATA_CONNECTING)
		{
			dataStatus = "connecting";
		}				
		return dataStatus;
	}

	public static String getNetworkType()
	{
		return getNetworkType(tm.getNetworkType());
	}
	
	public static int getSignalStrength()
	{
   	    return ssl.getSigStrength(); 
	}
	
	/**
	 * Looks up a name by network type code, e.g. 13 gives "LTE"; codes outside 0-15 give "Not
	 * Found".
	 */
	private static String getNetworkType(int networkID)
	{
		String[] networkTypes =
		{
			"Unknown",       // 0 - TelephonyManager.NETWORK_TYPE_UNKNOWN
			"GPRS",          // 1 - TelephonyManager.NETWORK_TYPE_GPRS
			"EDGE",          // 2 - TelephonyManager.NETWORK_TYPE_EDGE
			"UMTS",          // 3 - TelephonyManager.NETWORK_TYPE_UMTS
			"CDMA",          // 4 - TelephonyManager.NETWORK_TYPE_CDMA
			"EVDO_0",        // 5 - TelephonyManager.NETWORK_TYPE_EVDO_0
			"EVDO_A",        // 6 - TelephonyManager.NETWORK_TYPE_EVDO_A
			"1xRTT",         // 7 - TelephonyManager.NETWORK_TYPE_1xRTT
			"HSDPA",         // 8 - TelephonyManager.NETWORK_TYPE_HSDPA
			"HSUPA",         // 9 - TelephonyManager.NETWORK_TYPE_HSUPA
			"HSPA",          // 10 - TelephonyManager.NETWORK_TYPE_HSPA
			"IDEN",          // 11 - TelephonyManager.NETWORK_TYPE_IDEN
			"EVDO_B",        // 12 - TelephonyManager.NETWORK_TYPE_EVDO_B
			"LTE",           // 13 - TelephonyManager.NETWORK_TYPE_LTE
			"EHRPD",         // 14 - TelephonyManager.NETWORK_TYPE_EHRPD
			"HSPAP"          // 15 - TelephonyManager.NETWORK_TYPE_HSPAP
		};

		if(  networkID >= 0 && networkID <= 15 )
		{
			return networkTypes[networkID];
		}

		return "Not Found";
	}
	
	@Override
	public String collectData()
	{
		CSVBuilder logData = new CSVBuilder();
		logData.append(getWANState());
		logData.append(getNetworkType());
		logData.append(getSignalStrength());
		return logData.toString();
	}
	
	
	/**
	 * Caches the latest strength so collectData can read it without waiting for a callback. The
	 * value's unit depends on the phone type: CDMA dBm or the GSM signal reading.
	 */
	private class SignalStrengthListener extends PhoneStateListener {

		private TelephonyManager _tm = null;
		private int strength = -1;
		
		public SignalStrengthListener(TelephonyManager tm)
		{
			_tm = tm;
		}
		 @Override
		 public void onSignalStrengthsChanged(SignalStrength signalStrength) 
		 {
			super.onSignalStrengthsChanged(signalStrength);
	        
	        // For phone types other than CDMA and GSM, the previous value is kept, which starts at
	        // -1.
	        if (_tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
	        {
	        	strength = signalStrength.getCdmaDbm();
	        }
	        else if (_tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
	        {
	        	strength = signalStrength.getGsmSignalStrength();
	        }
		 };
		 
		 public int getSigStrength()
		 {
			 return strength;
		 }
	}
	
}
