/*
 * Supplies the network columns of each log row: every non-loopback IPv4 address, the gateways from
 * the kernel route table, and the device-wide and mobile packet counters from TrafficStats. The
 * static ni field is shared by GetCurrentIP and the connectivity receiver. The receiver registered
 * in Init posts an event only when connectivity is gained or lost, and DeInit unregisters it.
 */
package com.zalvidor.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class Network extends LogModule {
	
	public static final String TAG = "Network";
	
	public static final String EVENT_TYPE_NETWORK = "Network";
	
	/**
	 * Static, so every instance shares the last active network; the receiver sets it to null when
	 * connectivity drops.
	 */
	private static ConnectivityManager conman = null;
	private static NetworkInfo ni = null;
	/**
	 * Opened once in the constructor and rewound before each read; null if the route table could
	 * not be opened.
	 */
	private RandomAccessFile reader = null;
	
	public Network(Handler handler, Context context) {
		super (handler, context);
		
		CSVBuilder header = new CSVBuilder();
		header.append("IP Address");
		header.append("Gateway");
		
		header.append("Total TX");
		header.append("Total RX");
		header.append("Total Mobile TX");
		header.append("Total Mobile RX");
		setHeader (header.toString());

		conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		ni = conman.getActiveNetworkInfo();
		
		NetworkInfo[] nlist = conman.getAllNetworkInfo();
		int count = nlist.length;
		int enumState = 0;
		for (int i=0; i<count; i++) {
			NetworkInfo.State s = nlist[i].getState();
			switch(s) {
			case CONNECTED:
				enumState = 1;
				break;
			case CONNECTING:
				enumState = 2;
				break;
			case DISCONNECTED:
				enumState = 3;
				break;
			case DISCONNECTING:
				enumState = 4;
				break;
			case SUSPENDED:
				enumState = 5;
				break;
			case UNKNOWN:
				enumState = 6;
				break;
			default: enumState = 0;
			}
			Log.d(TAG, nlist[i].getTypeName() + "-" + nlist[i].getState().toString());	
		}
		try {
			reader = new RandomAccessFile("/proc/net/route", "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void Init() {
		super.Init();
		getContext().registerReceiver(connReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	@Override
	public void DeInit() {
		super.DeInit();
		getContext().unregisterReceiver(connReceiver);
	}
	
	public String GetCurrentIP() {
		String sAddr = "";
		// If no network was known, the active one is queried again; if there is still none, the
		// column gets the text "No active network" instead of an address.
		if (null == ni) {
			ni = conman.getActiveNetworkInfo();
			if (null == ni) {
				return "No active network";
			}
		}
		
		boolean first = true;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String hostAddress = addr.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(hostAddress)) {
	                        if (false == first) {
	                        	sAddr += ";";
	                        }
	                        sAddr += addr.getHostAddress().toUpperCase(Locale.ENGLISH);
	                        first = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return sAddr;
	}
	
	public String GetCurrentGateway() {
		String gateway = "";

		String load = null;
		boolean first = true;
		
		// route table could not be opened
		if (reader == null) {
			return gateway;
		}
		
	    try {
	    	// Seeks to the start because the file stays open between calls, then skips the first
	    	// line, which is the column header row.
	    	reader.seek(0);
	    	reader.readLine();
		    while ((load = reader.readLine()) != null) {
		        String[] toks = load.split("\t");
		        // Column 2 holds the gateway, and the all-zero value marks a route that has no
		        // gateway.
		        if (toks[2].compareTo("00000000") != 0) {
		            // gateway is stored as little-endian hex
		            String gw = Integer.toString(Integer.parseInt(toks[2].substring(6, 8), 16)) + "." +
		            	Integer.toString(Integer.parseInt(toks[2].substring(4, 6), 16)) + "." +
		            	Integer.toString(Integer.parseInt(toks[2].substring(2, 4), 16)) + "." +
		            	Integer.toString(Integer.parseInt(toks[2].substring(0, 2), 16));
		            if (false == first) {
		            	gateway += ";";
		            }
		            gateway += gw;
		            first = false;
		        }
		    }
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    }
		return gateway;
	}
	
	public static int GetPingRTT(String address) {
		return 0;
	}
	
	public static long getTotalTX() {
		// Returns packet counts, not byte counts; the counters cover the whole device since boot.
		return TrafficStats.getTotalTxPackets();
	}

	public static long getTotalRX() {
		return TrafficStats.getTotalRxPackets();
	}
	
	public static long getMobileTX() {
		return TrafficStats.getMobileTxPackets();
	}

	public static long getMobileRX() {
		return TrafficStats.getMobileRxPackets();
	}
	
	@Override
	public String collectData() {
		// The values are appended in the same order as the six header columns set in the
		// constructor.
		CSVBuilder logData = new CSVBuilder();
		logData.append(GetCurrentIP());
		logData.append(GetCurrentGateway());
		logData.append(getTotalTX());
		logData.append(getTotalRX());
		logData.append(getMobileTX());
		logData.append(getMobileRX());
		return logData.toString();
	}

	private BroadcastReceiver connReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only transitions are reported: no network to connected posts the network's
        	// description, connected to no connectivity posts a drop and clears ni, and a switch
        	// between networks while still connected posts nothing.
        	if (null == ni)
        	{
        		// previously had NULL ni, either new or no connectivity previously
        		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == false) {
        			// we have connectivity
        			ni = conman.getActiveNetworkInfo();
        			if (null == ni) {
        				Log.d(TAG, "getActiveNetworkInfo() returned NULL, it should not have....");
        			}
        			else {
        				postEvent (EVENT_TYPE_NETWORK, ni.toString());
        			}
        		}
        	}
        	else {
        		// previously had VALID ni, either dropped or no connectivity
        		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        			// drop
        			postEvent(EVENT_TYPE_NETWORK, "No Network Connectivity");
        			ni = null;
        		}
        	}
        }
    };	
}
