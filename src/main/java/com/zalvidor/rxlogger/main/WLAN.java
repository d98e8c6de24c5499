/*
 * Logs the Wi-Fi state, the current access point, link speed, RSSI with a quality grade, and the
 * DHCP server and netmask as one CSV row. The WifiManager field wim switches all readings on or
 * off. It is null when no networks are configured, or after the receiver sees Wi-Fi disabling or
 * disabled. collectData then writes 0 for the state and empty, zero or null values elsewhere. The
 * receiver, registered between Init and DeInit, restores wim when a broadcast reports any other
 * state.
 */
package com.zalvidor.rxlogger.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import java.util.List;

public class WLAN extends LogModule
{
	public static final String TAG = "WLAN";
	private WifiManager wim = null;
    private static int state = 0;
    /**
     * Grades are returned as ordinals: NOSIGNAL 0, POOR 1, FAIR 2, GOOD 3, EXCELLENT 4. Each MIN_
     * value is an exclusive lower bound in dBm.
     */
    public enum SIGNAL_QUALITY {NOSIGNAL, POOR, FAIR, GOOD, EXCELLENT};
    public static final int MIN_EXCELLENT = -55;
    public static final int MIN_GOOD = -65;
    public static final int MIN_FAIR = -70;
    public static final int MIN_POOR = -85;
  
	
	public WLAN(Handler h, Context c)
	{
		super(h, c);
		CSVBuilder header = new CSVBuilder();
		header.append("WiFi Enabled");
		header.append("BSSID");
		header.append("Link Speed[Mbps]");
		header.append("RSSI");
		header.append("Signal Quality");
		header.append("DHCP Server");
		header.append("Netmask");
		setHeader(header.toString());
		
		wim = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		// A null or empty list of configured networks turns off all readings by leaving wim null.
		List<WifiConfiguration> l = wim.getConfiguredNetworks();
		if(l != null )
		{
			if(l.isEmpty()) {
				wim = null;
			}
			else {
				state = wim.getWifiState();
			}
		}
		else {
			wim = null;
		}
	}

	public void Init()
	{
		super.Init();
		getContext().registerReceiver(mWifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	public void DeInit()
	{
		super.DeInit();
		getContext().unregisterReceiver(mWifiStateChangedReceiver);
	}
	
	private String GetESSID(WifiInfo info)
    {
	    	// Writes the SSID and BSSID joined by ':' into the BSSID column; empty when there is
	    	// no connection info.
	    	return (info != null) ? info.getSSID()+":"+info.getBSSID() : "";
    }

    private int GetLinkSpeed(WifiInfo info)
    {
	    	return (info != null) ? info.getLinkSpeed() : 0;
    }
    
    public static int GetSignal(WifiInfo info)
    {
	    return (info != null) ? info.getRssi() : 0;
    }
    
    /**
     * Compares with strict greater-than, from the top band down. E.g. -50 gives EXCELLENT (4),
     * exactly -55 gives GOOD (3), -68 gives FAIR (2), -80 gives POOR (1), and -85 or lower gives
     * NOSIGNAL (0). No connection info is NOSIGNAL too.
     */
    public static int GetSignalQuality(WifiInfo info)
    {
        int signal = GetSignal(info);
                
        int signalQuality = SIGNAL_QUALITY.NOSIGNAL.ordinal();
        
        // Without connection info the signal reads 0, which is no signal at all.
        if(info == null)
        {
        	return signalQuality;
        }
        
        // Comments are accurate for -Dbm signal values
        if(signal > MIN_EXCELLENT) // Greater than -55 -Dbm
        { 
        	signalQuality = SIGNAL_QUALITY.EXCELLENT.ordinal(); // Highest possible signal strength Dbm < 0
        } 
        else if(signal > MIN_GOOD) // -55 through -65 -Dmb
        { 
        	signalQuality = SIGNAL_QUALITY.GOOD.ordinal(); 
        } 
        else if(signal > MIN_FAIR) // -65 through -70 -Dbm 
        {  
        	signalQuality = SIGNAL_QUALITY.FAIR.ordinal();
        } 
        else if(signal > MIN_POOR) // -70 through -85
        { 
        	signalQuality = SIGNAL_QUALITY.POOR.ordinal(); 
        }        
        return signalQuality;
    }
    
    private String GetDHCPServerIP()
    {
    	DhcpInfo d = null;
    	String s = null;
    	int DHCPSrvAddr;
    	
    	if( wim != null)
		{
    		d = wim.getDhcpInfo();
    	
    		if( d != null ) DHCPSrvAddr = d.serverAddress;
    		else DHCPSrvAddr = 0;
    	
    		s = Formatter.formatIpAddress(DHCPSrvAddr);
		}
		
    	return s;
    }
    
    private String GetNetmask()
    {
    	String s = null;
    	DhcpInfo d = null;
    	int netmask;
    	
    	if(wim != null)
		{
    		d = wim.getDhcpInfo();

    		if( d != null )
    			netmask = d.netmask;
    		else
    			netmask = 0;

    		s = Formatter.formatIpAddress(netmask);
		}

    	return s;
    }
    
	@Override
	public String collectData()
	{
		CSVBuilder logData = new CSVBuilder();
		WifiInfo i = null;
		
		// Connection info is read only when Wi-Fi is enabled. Otherwise i stays null and the
		// helpers return their empty or zero values.
		if(wim != null && wim.getWifiState() == WifiManager.WIFI_STATE_ENABLED) 
		{
        	logData.append(1); // Wlan on
        	i = wim.getConnectionInfo();
		}
		else
		{
			logData.append(0); // Wlan off
		}
		
		logData.append(GetESSID(i)); 
		logData.append(GetLinkSpeed(i));
		logData.append(GetSignal(i));
		logData.append(GetSignalQuality(i));
		logData.append(GetDHCPServerIP());
		logData.append(GetNetmask());
		
		return logData.toString();
	}
	
	private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// Wi-Fi state broadcasts carry EXTRA_WIFI_STATE; any state other than disabling or
        	// disabled takes the default branch, which gets the manager again if it was cleared.
        	state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        	switch(state)
            {          
            case WifiManager.WIFI_STATE_DISABLING:  
            case WifiManager.WIFI_STATE_DISABLED:
            	wim = null;
            	break;
            default:
            	if(wim==null)
            	{
                	wim = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            	}
            	break;
            }
        }
    };
}
