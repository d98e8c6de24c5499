/*
 * Base class for a plugin that runs as a bound Android service and is driven by the monitor
 * service through Messenger messages. Binding returns a Messenger whose handler dispatches INIT,
 * START, STOP and DEINIT to the abstract callbacks and answers REQUEST_CONFIG with the config.
 * INIT must come first, because it supplies the monitor's Messenger that both the config reply and
 * publishLogMessage send to. Subclasses register settings through the addConfig methods, and
 * mConfig and mKeylist are the state those methods and the handler share.
 */
package com.zalvidor.rxlogger.plugininterface;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class RxLoggerPluginService extends Service
{
	public static final String TAG = "RxLoggerPluginService";
	private static final String DEFAULT_PLUGIN_NAME = "DefaultPlugin";

	private static final boolean TRACE = false;
	/**
	 * Static, so the value detected by onCreate is shared by every instance in the process; it
	 * stays false if the package lookup fails.
	 */
	private static boolean SysInstalled = false;
	// Target we publish for clients to send messages to IncomingHandler
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private Messenger mMonitorService = null;
	private Bundle mConfig = new Bundle();
	/**
	 * Ordered list of setting keys with no duplicates; after every change it is copied into
	 * mConfig under CONFIG_KEY_SET.
	 */
	ArrayList<String> mKeylist = new ArrayList<String>();

	public abstract void pluginInit();

	public abstract void pluginDeinit();

	public abstract void pluginStart(Bundle config);

	public abstract void pluginStop();

	public abstract String getPluginName();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every plugin starts with an Enable Plugin setting that defaults to true, so the config
		// always holds at least that key.
		mKeylist.add(RxLoggerPluginInterface.PLUGIN_ENABLED_KEY);
		mConfig.putBoolean(RxLoggerPluginInterface.PLUGIN_ENABLED_KEY, true);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, mKeylist);

        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), 0);
            // Preinstalled system apps and updated system apps both count as system-installed.
            if( 0 != (app.flags & ApplicationInfo.FLAG_SYSTEM) || 0 != (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
                RxLoggerPluginService.SysInstalled = true;
            }
        } catch(PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Unable to get ApplicationInfo object.");
            e.printStackTrace();
        }

	}

   /**
    * When binding to the service, we return an interface to our messenger
    * for sending messages to the service.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      Log.d(TAG, "onBind");
      return mMessenger.getBinder();
   }

   public boolean SystemInstalled() {
       return SysInstalled;
   }

   /**
    * Handler of incoming messages from clients.
    */
   static class IncomingHandler extends Handler
   {
      /**
       * The weak reference keeps the handler from holding the service alive; once the service has
       * been collected, incoming messages are dropped.
       */
      private final WeakReference<RxLoggerPluginService> mPlugin;

	  public IncomingHandler(RxLoggerPluginService plugin)
      {
    	  mPlugin = new WeakReference<RxLoggerPluginService>(plugin);
      }
      @Override
      public void handleMessage(Message msg)
      {
    	  RxLoggerPluginService plugin = mPlugin.get();
    	  if (plugin != null)
    	  {
    		  plugin.handleMessage(msg);
    	  }
      }
   }

   /**
    * Exceptions from the plugin callbacks are caught and logged, so a failing subclass does not
    * stop the handler from processing later commands.
    */
   public void handleMessage(Message msg)
   {
       switch (msg.what)
       {
           case RxLoggerPluginInterface.PLUGIN_INIT:
        	   Log.d(TAG, "GotMessage: Init");
        	   // Stores the monitor's Messenger; until this runs, REQUEST_CONFIG sends nothing and
        	   // publishLogMessage has no target.
        	   mMonitorService = (Messenger)msg.getData().getParcelable(RxLoggerPluginInterface.RX_LOGGER_SERVICE_HANDLER);
               try
               {
               	   pluginInit();
               }
               catch (Exception e)
               {
                   Log.e(TAG, "Exception initializing plugin", e);
               }
               break;

           case RxLoggerPluginInterface.PLUGIN_START:
        	   Log.d(TAG, "GotMessage: Start");
        	   Bundle newConfig = msg.getData();
               // The start message's data replaces the whole config, key list entry included.
               // Later addConfig calls therefore write into that Bundle, while mKeylist keeps its
               // own entries.
               if (newConfig != null) mConfig = newConfig;
               try
               {
            	   pluginStart(mConfig);
               }
               catch (Exception e)
               {
                   Log.e(TAG, "Exception starting plugin", e);
               }
               break;

           case RxLoggerPluginInterface.PLUGIN_STOP:
        	   Log.d(TAG, "GotMessage: Stop");
        	   try
               {
            	   pluginStop();
               }
               catch (Exception e)
               {
                   Log.e(TAG, "Exception stopping plugin", e);
               }
               break;

           case RxLoggerPluginInterface.PLUGIN_DEINIT:
        	   Log.d(TAG, "GotMessage: DeInit");
        	   try
               {
            	   pluginDeinit();
               }
               catch (Exception e)
               {
                   Log.e(TAG, "Exception deiniting plugin", e);
               }
               break;

           case RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG:
               try
               {
            	   // Sends the current config back to the monitor under the same command code.
            	   if (mMonitorService != null)
            	   {
		        	   Message configMsg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG);
		        	   configMsg.setData(mConfig);
		        	   mMonitorService.send(configMsg);
            	   }
               }
               catch (RemoteException e)
               {
                   Log.e(TAG, "Error sending config to service", e);
               }

           default:
               break;
       }
   }

	/**
	 * Each addConfig method records the key once, keeps insertion order and stores the list again.
	 * Example: addConfigInt("Interval", 5) followed by addConfigInt("Interval", 10) leaves the
	 * list as [Enable Plugin, Interval] and the value 10.
	 */
	public void addConfigString(String key, String value)
	{
		if (mKeylist.contains(key) == false)
			mKeylist.add(key);
		mConfig.putString(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, mKeylist);
	}

	public void addConfigInt(String key, int value)
	{
		if (mKeylist.contains(key) == false)
			mKeylist.add(key);
		mConfig.putInt(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, mKeylist);
	}

	public void addConfigBoolean(String key, Boolean value)
	{
		if (mKeylist.contains(key) == false)
			mKeylist.add(key);
		mConfig.putBoolean(key, value);
		mConfig.putStringArrayList(RxLoggerPluginInterface.CONFIG_KEY_SET, mKeylist);
	}

	/**
	 * Sends one log event to the monitor. The event type is the plugin name, or DefaultPlugin when
	 * that is null or empty, and the text is sent with every comma turned into '|', so "a,b"
	 * arrives as "a|b".
	 */
	public void publishLogMessage(String logmsg)
	{
		try
		{
			Message writeToLog = Message.obtain(null, RxLoggerPluginInterface.RX_LOGGER_WRITE_MSG);
			String eventType = getPluginName();
			if (eventType == null || eventType.length() == 0)
			{
				eventType = DEFAULT_PLUGIN_NAME;
			}
			// Comma is used in CSV file writing
			String eventDetails = logmsg.replace(",", "|");
			writeToLog.getData().putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_TYPE_KEY, eventType);
			writeToLog.getData().putString(RxLoggerPluginInterface.RX_LOGGER_EVENT_DETAILS_KEY, eventDetails);
			mMonitorService.send(writeToLog);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Exception publishing log message", e);
		}
	}

	/**
	 * Returns the live Bundle rather than a copy, so changes the caller makes also change what
	 * REQUEST_CONFIG sends.
	 */
	public Bundle getConfig() {
	    return mConfig;
	}
}
