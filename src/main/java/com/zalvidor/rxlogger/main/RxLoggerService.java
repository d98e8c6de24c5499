/*
 * Runs the background logging service. At creation it finds plugin services by intent, binds them,
 * and waits until every plugin reports init or a five-second timeout drops the ones that have not.
 * postInit then builds one config bundle, keyed by "Main" and by each plugin name, merges the XML
 * file into it and starts watching that file. Start requests wait in startPending until init ends
 * and in restartPending until external storage is mounted. doStart and doStop create and tear down
 * the MonitorTask thread, tell enabled plugins to start or stop, and broadcast status each time;
 * clients reach the service through its Messenger.
 */
package com.zalvidor.rxlogger.main;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RxLoggerService extends Service
{
	private static final String            ACTION_USB_STATE      = "android.hardware.usb.action.USB_STATE";
	public static final String 		       TAG  = "RxLoggerService";
	public static final String CONFIG_FILENAME = "config.xml";
	/**
	 * Built once when the class loads, from the external storage root at that moment; postInit
	 * creates the parent folders, and the FileObserver watches that folder.
	 */
	public static final String CONFIG_PATH = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/config/" + CONFIG_FILENAME;
	/**
	 * Binder clients get this Messenger, so their messages run handleMessage on the thread that
	 * built the service, which is the main thread.
	 */
	private final Messenger                mMessenger            = new Messenger(new IncomingHandler(this));
	private MonitorTask                    mMonitorThread        = null;
	/**
	 * Set when a start arrives before postInit; postInit runs the queued start and clears it.
	 */
	private Boolean                        startPending          = false;
	/**
	 * Set while external storage is missing; the MEDIA_MOUNTED broadcast clears it and replays
	 * onStartCommand.
	 */
	private Boolean                        restartPending        = false;
	/**
	 * Becomes true only in postInit; it decides both whether a start is queued and whether the
	 * init timeout still has work to do.
	 */
	private Boolean                        initComplete          = false;
	/**
	 * Holds one child bundle per section: "Main" for the monitor thread and one per plugin name,
	 * each sent as that plugin's start data.
	 */
	private Bundle                         mConfig               = new Bundle();
	XMLConfig                              xmlConfig             = null;
	FileObserver                           mConfigMonitor        = null;
	private static final int ONGOING_NOTIFICATION                = 1;
	private ArrayList<RxLoggerPlugin> 	   mPlugins              = new ArrayList<RxLoggerPlugin>();
	private BroadcastReceiver              mUsbReceiver          = null;
	/**
	 * In milliseconds; plugins not done with init by then are unbound and dropped.
	 */
	private static final int               PLUGIN_INIT_TIMEOUT = 5000;
    /**
     * Pause in milliseconds between stop and start when the config file changes under a running
     * monitor.
     */
    private static final int               RESTART_DELAY = 2000;
	/**
	 * Runs the plugin init timeout; onDestroy removes it if it is still pending.
	 */
	private final Handler                  mInitHandler          = new Handler();

	/**
	 * Holds the service only weakly, so a queued message cannot keep a destroyed service alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<RxLoggerService> mService;

		public IncomingHandler(RxLoggerService service)
		{
			mService = new WeakReference<RxLoggerService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			RxLoggerService service = mService.get();
			if (service != null)
			{
				service.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
		super.onCreate();
		//Find plugins
		PackageManager pm = getPackageManager();
		// GET_RESOLVED_FILTER fills ri.filter, which the loop needs to read each plugin's
		// category.
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(new Intent("com.zalvidor.rxlogger.intent.action.PICK_PLUGIN"), PackageManager.GET_RESOLVED_FILTER);
		Log.d(TAG, "Found " + resolveInfo.size() + " plugin(s)");
		for (int i = 0; i < resolveInfo.size(); i++)
		{
			ResolveInfo ri = resolveInfo.get(i);
			// A plugin is named by the first category in its intent filter; services whose filter
			// has no category are skipped.
			if(ri.filter != null && ri.filter.categoriesIterator().hasNext())
			{
				String pluginName = ri.filter.categoriesIterator().next();
				Log.d(TAG, "Found plugin: " + pluginName);
				mPlugins.add(new RxLoggerPlugin(this, pluginName));
			}
		}
		for (RxLoggerPlugin rlp : mPlugins)
		{
			try
			{
				// A failed bind is only logged and the plugin stays in mPlugins; the timeout below
				// later removes it if it never finishes init.
				rlp.Bind();
			}
			catch (Exception e)
			{
                Log.e(TAG, "Exception binding to plugin", e);
			}
		}

		// Fallback for plugins that never call back: if notifyInitComplete has not run postInit
		// within five seconds, each unfinished plugin is unbound and removed, then postInit runs
		// with the rest.
		mInitHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// Skipped when every plugin already finished, because postInit has then set
				// initComplete.
				if (initComplete == false)
				{
					Log.d(TAG, "Plugin init timeout");
					List<RxLoggerPlugin> removePlugins = new ArrayList<RxLoggerPlugin>();
					for (RxLoggerPlugin rlp : mPlugins)
					{
						if (rlp.isInitComplete() == false)
						{
							Log.d(TAG, "Removing plugin: " + rlp.getPluginName());
							rlp.unBind();
							removePlugins.add(rlp);
						}
					}
					if (!removePlugins.isEmpty())
					{
						for (RxLoggerPlugin rlp : removePlugins)
						{
							mPlugins.remove(rlp);
						}
					}
					postInit();
				}

			}
		}, PLUGIN_INIT_TIMEOUT);

		/* Register USB mass storage receiver */
		mUsbReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					if (intent.getAction().equals(ACTION_USB_STATE))
					{
						Bundle extras = intent.getExtras();
						if (extras != null)
						{
							/* Boolean we care about: "connected" */
							boolean connected = extras.getBoolean("connected", false);
							// Only a disconnect triggers a rescan; a missing "connected" extra
							// counts as disconnected.
							if (connected == false)
							{
								try
								{
									Log.d(TAG, "USB disconnected");
									((RxLoggerService)context).ReScanLogFiles();
								}
								catch (Exception e)
								{
									Log.d(TAG, "Exception calling rescan", e);
								}
							}
						}
					}
					else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
					{
						// Storage is back after a start that failed for lack of it; the start is
						// replayed with a null intent, which onStartCommand only logs.
						if (restartPending == true)
						{
							Log.d(TAG, "SD mounted, restart was pending");
							restartPending = false;
							onStartCommand(null, 0, 0);
						}
					}
				}
			}
		};
		registerReceiver(mUsbReceiver,
				new IntentFilter(ACTION_USB_STATE));
		IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// MEDIA_MOUNTED broadcasts carry a file: URI, so a filter without this scheme would never
		// match them.
		sdFilter.addDataScheme("file");
		registerReceiver(mUsbReceiver, sdFilter);
		// Created here but not read until postInit, after plugins have added their default
		// sections.
		xmlConfig = new XMLConfig(CONFIG_PATH);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "+onStartCommand:" + intent + "," + flags + "," + startId +
				"," + startPending + "," + restartPending);
		// Logging needs external storage; without it the start is deferred rather than refused.
		String sdstate = Environment.getExternalStorageState();
		if (sdstate.equals(Environment.MEDIA_MOUNTED))
		{
			if (initComplete == false)
			{
				Log.d(TAG, "Init not complete, queuing request");
				// postInit sees this flag and calls doStart once plugins are ready.
				startPending = true;
			}
			else
			{
				doStart();
			}
		}
		else
		{
			// The toast shows only on the first failed attempt; repeats while storage stays
			// unavailable stay silent.
			if (restartPending == false)
			{
				Toast.makeText(this, "RxLogger: External storage is not available.  Service will start once available.", Toast.LENGTH_LONG).show();
			}
			// Drops any foreground notification left from an earlier run while waiting for
			// storage.
			stopForeground(true);
			restartPending = true;
		}
		Log.i(TAG, "-onStartCommand:" + startPending + "," + restartPending);
		// Asks the system to recreate the service if it is killed, again with a null intent.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		mInitHandler.removeCallbacksAndMessages(null);
		// Stopping first lets plugins get their stop message before the deinit message and the
		// unbind below.
		doStop();
		enableConfigWatching(false);
		if (mUsbReceiver != null)
		{
			unregisterReceiver(mUsbReceiver);
			mUsbReceiver = null;
		}
		// All plugins receive PLUGIN_DEINIT before any of them is unbound.
		for (RxLoggerPlugin rlp : mPlugins)
		{
			try
			{
				rlp.getMessenger().send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_DEINIT, 0, 0));
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Exception sending deinit command to plugin", e);
			}
		}
		for (RxLoggerPlugin rlp : mPlugins)
		{
			rlp.unBind();
		}
		super.onDestroy();
	}

	/**
	 * Called as plugins report init; it counts the plugins that are done rather than trusting the
	 * caller, so a report from the last plugin is what runs postInit.
	 */
	public void notifyInitComplete()
	{
		int complete = 0;
		for (RxLoggerPlugin rlp : mPlugins)
		{
			if (rlp.isInitComplete() == true)
			{
				complete++;
			}
		}
		Log.d(TAG, "" + complete + " of " + mPlugins.size() + " plugins completed init");
		// The initComplete check keeps postInit from running twice when the timeout has already
		// fired.
		if ((complete == mPlugins.size()) && (initComplete == false))
		{
			postInit();
		}
	}

	private void postInit()
	{
		// Set first so the pending timeout does nothing once it fires.
		initComplete = true;
		// Defaults go in before the file is parsed, so every section has values even when the file
		// is missing or invalid.
		Bundle mainLogConfig = MonitorTask.getDefaultConfig();
		mConfig.putBundle("Main", mainLogConfig);
		for (RxLoggerPlugin rlp : mPlugins)
		{
			mConfig.putBundle(rlp.getPluginName(), rlp.getConfig());
		}

		File f = new File(CONFIG_PATH);
		f.getParentFile().mkdirs();
		// A false result is only logged; startup goes on with whatever mConfig holds.
		if ((xmlConfig.parse(mConfig)) == false)
		{
			Log.e(TAG, "Invalid configuration file.");
		}

		// Watches the folder rather than the file, so a config file that is deleted and written
		// again is still seen; CLOSE_WRITE fires once a writer closes the file.
		mConfigMonitor = new FileObserver(f.getParent(), FileObserver.CLOSE_WRITE)
		{
			@Override
			public void onEvent(int event, String path)
			{
				// path is the name relative to the watched folder, so it is compared with the bare
				// file name. The reload holds the service's lock, as handleMessage, doStart and
				// doStop on the main thread do, so the two threads never change the monitor thread
				// or the config at once.
				if (((event & FileObserver.CLOSE_WRITE) > 0) && (path.contentEquals(CONFIG_FILENAME))) {
					synchronized (RxLoggerService.this) {
						Log.d(TAG, "Detected change in config file, reloading file");

						// A running monitor is fully restarted, since doStart parses the file again;
						// otherwise only the bundle is refreshed for the next start.
						if(mMonitorThread != null)
						{
							Log.d(TAG, "Restarting service...");
							doStop();
							try
							{
								// The sleep blocks the observer's own thread; the main thread waits
								// only if it handles a message to the service meanwhile.
								Thread.sleep(RESTART_DELAY);
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, "Sleep interrupted", e);
							}
							doStart();
						}
						else
						{
							xmlConfig.parse(mConfig);
						}
						// FileObserver events come on a background thread, and a toast needs a looper,
						// so it is posted to the main looper.
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							public void run(){
								Log.d(TAG, "Executing the handler");
								Toast.makeText(RxLoggerService.this, "RxLogger configuration file has been changed via MDM or FTP or HOST", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				else {
					Log.d(TAG, "Received file observer event: " + String.format("%08X", event) + " path: " + path);
					// Any other event, or another file, resets the watch by stopping and starting
					// it.
					mConfigMonitor.stopWatching();
					mConfigMonitor.startWatching();
				}
			}
		};
		// From here on, enableConfigWatching has an observer to act on; before this it does
		// nothing.
		enableConfigWatching(true);
		if (startPending == true)
		{
			Log.d(TAG, "Start was pending, starting now");
			// The flag is cleared only after doStart returns.
			doStart();
			startPending = false;
		}
	}

	/**
	 * Runs on the main thread through IncomingHandler. INIT, START and DEINIT are only logged;
	 * only STOP, GET_CONFIG, SET_CONFIG and REQUEST_STATUS change anything.
	 */
	public synchronized void handleMessage(Message msg)
	{
		Bundle config = new Bundle();
		Boolean restart = false;
		Log.d(TAG, "Incoming Message:" + msg);
		switch (msg.what)
		{
			case RxLoggerPrivateInterface.ANDROID_MONITOR_INIT:
				Log.d(TAG, "Init Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_START:
				Log.d(TAG, "Start Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_STOP:
				Log.d(TAG, "Stop Command");
				doStop();
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_DEINIT:
				Log.d(TAG, "DeInit Command");
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG:
				Log.d(TAG, "Got get config command");
				// The caller must put its own Messenger in the data bundle under
				// MAIN_ACTIVITY_HANDLER; without it the request is silently ignored.
				Messenger mMainActivity = msg.getData().getParcelable(RxLoggerPrivateInterface.MAIN_ACTIVITY_HANDLER);
				if (mMainActivity != null)
				{
					try
					{
						Message configMsg = Message.obtain(null, RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG, 0, 0);
						// The live mConfig is attached, not a copy.
						configMsg.setData(mConfig);
						mMainActivity.send(configMsg);
					}
					catch (RemoteException e)
					{
						Log.e(TAG, "Error sending config to activity", e);
					}
				}
				break;

			case RxLoggerPrivateInterface.ANDROID_MONITOR_SET_CONFIG:
				config = msg.getData();
				if (config != null)
				{

					Log.d(TAG, "Got updated config from main activity, overwriting current config");
					// A running monitor is stopped before the config is replaced and started again
					// afterwards, so the new settings reach the thread and the plugins.
					if (mMonitorThread != null)
					{
						restart = true;
						doStop();
					}

					mConfig = config;
					if (xmlConfig != null)
					{

						// Watching is paused while the service writes the file itself; otherwise
						// its own write would trigger the observer's reload and restart.
						enableConfigWatching(false);
						xmlConfig.export(mConfig);
						enableConfigWatching(true);
					}

					if (restart)
					{
						doStart();
					}
				}
				break;
			case RxLoggerPrivateInterface.ANDROID_MONITOR_REQUEST_STATUS:
				sendStatus();
				break;
		}
	}

	/**
	 * Does nothing until postInit has created the observer.
	 */
	void enableConfigWatching(boolean enable)
	{
		Log.d(TAG, "enableConfigWatching("+enable+")");
		if (mConfigMonitor != null)
		{
			if (enable)
			{
				mConfigMonitor.startWatching();
			}
			else
			{
				mConfigMonitor.stopWatching();
			}
		}
	}

	/**
	 * Defaults to true when there is no "Main" section or it has no "Enable notifications" key.
	 */
	boolean notifyIsEnabled()
	{
		boolean notify = true; // default on
		if(mConfig != null)
		{
			Bundle b = mConfig.getBundle("Main");
			if(b != null)
			{
				if (b != null)
				{
					notify = b.getBoolean("Enable notifications", true);
				}
			}
		}
		return notify;
	}

	/**
	 * message is a string resource shown as the notification ticker. The service becomes
	 * foreground only when notifications are enabled; otherwise nothing is posted.
	 */
	void notifyUser(int message)
	{
		boolean enableSystemNotify = notifyIsEnabled();
		if (enableSystemNotify)
		{
			Notification notification = 
				new Notification(R.drawable.ic_moto_notify, 
						getText(message),
						System.currentTimeMillis());
			Intent notificaitonIntent = new Intent(this, MainActivity.class);
			notificaitonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = 
					PendingIntent.getActivity(this, 0, notificaitonIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.notification_title),
					getText(R.string.notification_text), pendingIntent);
			startForeground(ONGOING_NOTIFICATION, notification);
		}
	}

	/**
	 * Broadcasts 1 only when a monitor thread exists and is alive, otherwise 0. The "notified"
	 * extra is added only once a "Main" section exists.
	 */
	void sendStatus()
	{
		int status = 0;
		if (mMonitorThread != null)
		{
			status = (mMonitorThread.isAlive()) ? 1 : 0;
		}
		Log.i(TAG, "send status ("+status+") broadcast from: " + android.os.Process.myTid());
		try
		{
			Intent intent = new Intent("com.zalvidor.rxlogger.intent.action.STATUS");
			intent.putExtra("status", status);
			if( mConfig != null )
			{
				if(mConfig.containsKey("Main"))
				{
					intent.putExtra("notified", notifyIsEnabled() );
				}
			}
			Context c = getApplicationContext();
			Log.i(TAG, "context:"+c);
			c.sendBroadcast(intent);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Exception sending status:");
			e.printStackTrace();
		}
	}


	/**
	 * Does nothing but report status if a monitor thread already exists. Otherwise it parses the
	 * config file again, posts the notification for a valid or invalid file, starts the thread and
	 * waits for its handler, queues the startup event and collect messages, then starts each
	 * enabled plugin.
	 */
	private synchronized void doStart()
	{
		boolean isValidConfigFile = true;
		Log.i(TAG,"doStart(" + android.os.Process.myTid() + ")");
		enableConfigWatching(true);
		if (mMonitorThread == null)
		{
			isValidConfigFile = xmlConfig.parse(mConfig);
			notifyUser(isValidConfigFile?R.string.notification_message:R.string.notification_invalid_config);
			mMonitorThread = new MonitorTask(this);
			// Only the "Main" section goes to the thread; plugin sections go to the plugins below.
			mMonitorThread.setConfig(mConfig.getBundle("Main"));
			mMonitorThread.start();
			//Wait for monitorthread to be ready
			synchronized (mMonitorThread.getLockObject())
			{
				while (mMonitorThread.isHandlerReady() == false)
				{
					try
					{
						mMonitorThread.getLockObject().wait();
					}
					catch (InterruptedException e)
					{
						Log.d(TAG, "Wait for handler interrupted");
					}
				}
			}
			//Create messages and send them to the handler
			Message collectDataMessage= Message.obtain();
			Bundle bundle = new Bundle();
			Message  eventmessage = Message.obtain();
			bundle.putString("EVENT_TYPE", "Startup");
			bundle.putString("EVENT_DETAILS", getDeviceInfo());

			collectDataMessage.what = MonitorTask.COLLECT_DATA;
			eventmessage.what = MonitorTask.PUSH_EVENT;
			eventmessage.setData(bundle);

			// The event message is queued before the collect message, so the thread handles the
			// startup event first.
			mMonitorThread.getHandler().sendMessage(eventmessage);
			mMonitorThread.getHandler().sendMessage(collectDataMessage);

			for (RxLoggerPlugin rlp : mPlugins)
			{
				try
				{
					Bundle pbundle = mConfig.getBundle(rlp.getPluginName());
					if(pbundle != null)
					{
						// Plugins with no section, or whose "Enable Plugin" is missing or false,
						// get no start message.
						if (pbundle.getBoolean("Enable Plugin") == true)
						{
							Message startMsg = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_START, 0, 0);
							startMsg.setData(pbundle);
							rlp.getMessenger().send(startMsg);
						}
					}
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Exception sending start command to plugin", e);
				}
			}
			if (!isValidConfigFile)       
			{
				//A toast needs a looper on the calling thread
				if(Looper.myLooper() != null)
				{
					Toast.makeText(this, "Invalid configuration read from device. Using defaults.",Toast.LENGTH_SHORT).show();
				}
				Log.w(TAG,"Starting service with defaults (invalid config).");
			}
		}
		else
		{
			Log.d(TAG,"Monitor thread already running");
		}
		sendStatus();
	}

	/**
	 * Stops plugins, asks the thread to stop and waits up to five seconds, then drops the thread
	 * even if it has not ended and rescans logs. Foreground state and a status broadcast happen
	 * even when nothing was running.
	 */
	public synchronized void doStop()
	{
		Log.i(TAG, "doStop(" + android.os.Process.myTid() + ")");
		if (mMonitorThread != null)
		{
			for (RxLoggerPlugin rlp : mPlugins)
			{
				try
				{
					rlp.getMessenger().send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_STOP, 0, 0));
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Exception sending stop command to plugin", e);
				}
			}
			mMonitorThread.requestStop();
			try
			{
				mMonitorThread.join(5000);
			}
			catch ( InterruptedException e )
			{
				Log.d(TAG,"Interrupted while waiting for monitor thread");
			}
			mMonitorThread = null;
			ReScanLogFiles();
		}
		else
		{
			Log.d(TAG,"Monitor thread not running");
		}
		stopForeground(true);
		sendStatus();
	}

	/**
	 * Returns the live bundle, so changes made by the caller change the service's config.
	 */
	public Bundle getConfig()
	{
		return mConfig;
	}
	
	/**
	 * Hands a plugin message to the monitor thread as a copy with what set to PUSH_EVENT,
	 * leaving the caller's message untouched. It is dropped when no thread or handler exists.
	 */
	public void PushPluginMessage(Message msg)
	{
            if (mMonitorThread != null)
            {
                Log.w(TAG, "snd msg to monthread");
                Handler h = mMonitorThread.getHandler();

                if (h != null)
                {
        		Message nmsg = Message.obtain(msg);
        		nmsg.what = MonitorTask.PUSH_EVENT;
                	h.sendMessage(nmsg);
                }
            }
        }
    
	/**
	 * Text for the startup event: five labelled build fields, each followed by three spaces.
	 */
	private String getDeviceInfo()
	{
		StringBuilder deviceinfo = new StringBuilder();
		deviceinfo.append("DEVICE: ").append(Build.DEVICE).append("   ");
		deviceinfo.append("ANDROID VERSION: ").append(Build.VERSION.RELEASE).append("   ");
		deviceinfo.append("BUILD ID: ").append(Build.ID).append("   ");
		deviceinfo.append("BOOTLOADER: ").append(Build.BOOTLOADER).append("   ");
		deviceinfo.append("VERSION.CODENAME: ").append(Build.VERSION.CODENAME).append("   ");
		Log.d(TAG,"DeviceInfo: " + deviceinfo.toString());
		return deviceinfo.toString();
	}

	/**
	 * Runs ReScan on the "Main" log path in a new thread so the caller is not blocked. Called
	 * after a stop and on USB disconnect; nothing happens when there is no path, and errors are
	 * only logged.
	 */
	public void ReScanLogFiles()
	{
		try
		{
			if(mConfig != null)
			{
				Bundle mainConfig = mConfig.getBundle("Main");
				if(mainConfig != null )
				{
					String tmpstring = mainConfig.getString("Log path");
					if(tmpstring != null)
					{
						Log.d(TAG,"Requesting scan of: " + tmpstring);
						new Thread(new ReScan
							   (tmpstring, getApplicationContext())
						   ).start();
					}
					else
					{
						Log.d(TAG, "Rescan couldn't get log path");
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception rescanning logs files", e);
		}
	}
}
