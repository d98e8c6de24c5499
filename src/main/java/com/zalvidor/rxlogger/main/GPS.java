/*
 * Supplies location columns to the log. Init registers one listener with both the GPS and network
 * providers at mGpsUpdateFreq. The listener stores each fix in mLocation under mLocationSync, and
 * collectData reads it under the same lock. When no fix has arrived yet, collectData falls back to
 * the newest last known location. DeInit removes the listener, and a missing location gives zeros
 * in every column.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/** 
 * This class is for getting GPS info.
 * currently is specific to getting gps, could be extended to cater to different types
  */
public class GPS extends LogModule 
{
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			synchronized (mLocationSync) 
			{
				mLocation = loc;
			}
			Log.d(TAG, "onLocChg: " + loc);
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			// The listener stays registered, so the providers still on keep sending updates and
			// this one reports when it is enabled again.
			Log.i(TAG, provider + " disabled");
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			Log.i(TAG, provider + " enabled");
			// Removes and then re-requests both providers, so the listener gets one registration
			// per provider, now including the one just enabled. Each request has its own try, so a
			// failure on one still lets the other register.
			if(mLocationManager != null) 
			{
				mLocationManager.removeUpdates(locationListener);
				try
				{
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mGpsUpdateFreq, 0, locationListener);
				}
				catch(Exception e)
				{
					Log.e(TAG, "onProviderEnabled:GPS " + e.getMessage());
				}
				
				try
				{
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mGpsUpdateFreq, 0, locationListener);
				}
				catch(Exception e)
				{
					Log.e(TAG, "onProviderEnabled:NET " + e.getMessage());
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			Log.i(TAG, provider + " status changed:" + status);
		}
	}
	
	public static final String TAG = "GPS";
	/**
	 * 60000 ms between updates. The minimum distance passed is 0, so only time limits updates.
	 */
	public static final int DEFAULT_GPS_UPDATE_FREQ = 1*60*1000; // Every Minute by default is how often we check for a gps update
	
	private LocationManager mLocationManager = null;                      
	private LocationListener locationListener = new MyLocationListener();
	private Location mLocation = null;
	private int mGpsUpdateFreq = DEFAULT_GPS_UPDATE_FREQ;
	/**
	 * Lock guarding mLocation between listener callbacks and collectData.
	 */
	Object mLocationSync;
	
	public GPS(Handler msgRepeaterHandler, Context context) 
	{
		super(msgRepeaterHandler, context);
		CSVBuilder headerTitles = new CSVBuilder();
		headerTitles.append("Latitude");	
		headerTitles.append("Longitude");
		headerTitles.append("Altitude");
		headerTitles.append("Speed");
		headerTitles.append("Accuracy");
		setHeader(headerTitles.toString());
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		mLocationSync = new Object();
	}
	
	@Override
	public void Init() 
	{
		super.Init();
		if(mLocationManager != null)
		{
			// Init puts a new listener in this field, and DeInit removes only the listener held
			// here at that time.
			locationListener = new MyLocationListener();
			try
			{
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mGpsUpdateFreq, 0, locationListener);
			}
			catch(Exception e)
			{
				Log.w(TAG, "Could not request GPS updates: " + e.getMessage());
			}
			
			try
			{
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mGpsUpdateFreq, 0, locationListener);
			}
			catch(Exception e)
			{
				Log.w(TAG, "Could not request network location updates: " + e.getMessage());
			}
		}
	}
	
	@Override
	public void DeInit() 
	{
		if(mLocationManager != null)
			mLocationManager.removeUpdates(locationListener);
		super.DeInit();
	}	
	
	/**
	 * Takes effect at the next registration, in Init or onProviderEnabled; registrations already
	 * made keep their interval.
	 */
	public void setGpsUpdateFreq(int num_ms)
	{
		mGpsUpdateFreq = num_ms;
	}
	
	/**
	 * Picks the newer of the two last known fixes, asking only enabled providers. Example: GPS
	 * time 1000 and network time 1500 give 1000 - 1500 = -500, which is below 0, so the network
	 * fix wins. Writes mLocation without taking the lock itself; collectData calls it while
	 * holding mLocationSync.
	 */
	private void getLastLocation()
	{
		Location net = null;
		Location gps = null;
		boolean netEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if(netEnabled)
		{
			net = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if(gpsEnabled)
		{
			gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if(gps != null)
		{
			if(net != null && gps.getTime() - net.getTime() < 0)
			{
				// We got the last network position more recently.
				gps = net;
			}
		}
		else
		{
			if(net != null)
			{
				gps = net;
			}
		}
		
		mLocation = gps;
		Log.i(TAG, "Last location:" + mLocation + " gpsenabled:" + gpsEnabled + " netenabled:" + netEnabled);
	}
	
	/**
	 * The getters read mLocation without the lock and return 0 while no location is known.
	 */
	public double GetLat()
	{
		if( mLocation != null )
		{
			return mLocation.getLatitude(); 
		}
		else
		{
			return 0;
		}
	}
	
	public double GetLong()
	{
		if( mLocation != null )
		{
			return mLocation.getLongitude(); 
		}
		else
		{
			return 0;
		}
	}
	
	public double GetAltitude()
	{
		if( mLocation != null )
		{
			return mLocation.getAltitude(); 
		}
		else
		{
			return 0;
		}
	}
	
	public float GetSpeed()
	{
		if( mLocation != null )
		{
			return mLocation.getSpeed(); 
		}
		else
		{
			return 0;
		}
	}
	
	public float GetAccuracy()
	{
		if( mLocation != null )
		{
			return mLocation.getAccuracy(); 
		}
		else
		{
			return 0;
		}		
	}

	@Override
	public String collectData() 
	{
		double lat = 0.0;
		double lon = 0.0;
		double altitude = 0.0;
		float speed = 0.0f;
		float accuracy = 0.0f;

		synchronized (mLocationSync) 
    	{
			// Only a missing fix triggers the fallback; a stale fix from the listener is kept as
			// it is.
			if( mLocation == null )
			{
				// No GPS location received by the time logging kicked in, so lets force check.
				getLastLocation();
			}
			
			if( mLocation != null )
			{
				lat = mLocation.getLatitude();
				lon = mLocation.getLongitude();
				altitude = mLocation.getAltitude();
				speed = mLocation.getSpeed();
				accuracy = mLocation.getAccuracy();
			}
    	}
        
		// Column order matches the header: latitude, longitude, altitude, speed, accuracy.
		CSVBuilder row = new CSVBuilder();
		row.append(lat);
		row.append(lon);
		row.append(altitude);
		row.append(speed);
		row.append(accuracy);
		return row.toString();
	}	

}
