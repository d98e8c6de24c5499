/*
 * Runs a background looper thread that writes one CSV row to a rotating log file every interval,
 * plus one extra row for each event that a module posts. run() builds the enabled modules from the
 * config Bundle, joins their headers into the file header, then signals readiness through the lock
 * object before blocking in the looper. Both heartbeat and event rows come through the same
 * handler, so every row is written on this thread in the same column order as the header.
 * requestStop() quits the looper, after which run() closes the file and calls DeInit on each
 * module.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MonitorTask extends Thread {
	
	/**
	 * Values of Message.what that MonitorHandler switches on: COLLECT_DATA writes a heartbeat row
	 * and schedules the next one, and PUSH_EVENT writes one row from the event type and details in
	 * the message's data Bundle.
	 */
	public static final int COLLECT_DATA = 0;
	public static final int PUSH_EVENT = 1;
	
	//configuration constants
	private static final int LOG_INTERVAL = 60000;	
	
	public static final Boolean LOG_ENABLE_NOTIFICATIONS = true;
	public static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/";
	/**
	 * The device serial is part of the name, so logs copied off several devices keep distinct
	 * names.
	 */
	public static final String LOG_BASE_FILENAME = "Resource" + Build.SERIAL + "_";
	public static final Boolean LOG_BLUETOOTH = true;
	public static final Boolean LOG_GPS = false;
	public static final Boolean LOG_NETWORK = true;
	public static final Boolean LOG_POWER = true;
	public static final Boolean LOG_SYSTEM_RESOURCES = true;
	public static final Boolean LOG_CELLULAR = true;
	public static final Boolean LOG_WIFI = true;
	
	public static final String LOG_RXLOGGER_CAT = "RxLogger Settings";
	public static final String KEY_CAT_RXLOGGER_SETTINGS = "-+-+(o)RxLogger";
	public static final String KEY_ENABLE_NOTIFICATIONS = "Enable notifications";
	public static final String KEY_MAIN_LOG_CONFIG = "Main";
	public static final String KEY_CAT_MAIN_SETTINGS = "-+-+(o)Main";
	public static final String KEY_LOG_INTERVAL = "Log interval (msec)";
	public static final String KEY_LOG_PATH = "Log path";
	public static final String KEY_LOG_BASE_FILENAME = "Log base filename";
	public static final String KEY_LOG_COUNT = "Log file count";
	public static final String KEY_LOG_MAX_SIZE = "Log max size (KB)";
	
	
	public static final String LOG_MAIN_CAT = "Main Log Settings";
	public static final String LOG_MAIN_ITEMS_CAT = "Log Items";
	public static final String KEY_CAT_MAIN_ITEMS_SETTINGS = "-+-+(o)MainItems";
	public static final String KEY_LOG_POWER = "Power";
	public static final String KEY_LOG_SYSTEM_RESOURCES = "System resources";
	public static final String KEY_LOG_WIFI = "Wifi";
	public static final String KEY_LOG_CELLULAR = "Cellular";
	public static final String KEY_LOG_NETWORK = "Network";
	public static final String KEY_LOG_BLUETOOTH = "Bluetooth";
	public static final String KEY_LOG_GPS = "Gps";
	public static final String KEY_GPS_FREQ = "Gps update frequency (msec)";

	public static final String TAG = "RxLoggerService";
	public static final String TYPE_HEARTBEAT = "Heartbeat";

	private MonitorHandler mHandler = null;
	/**
	 * Set to true only inside a block synchronized on mLockObject, just before notify(), so a
	 * thread waiting on getLockObject() can recheck isHandlerReady() after it wakes.
	 */
	private Boolean mHandlerReady = false;
	private Context mContext = null;
	private Object mLockObject = new Object();
	private Bundle mConfig = null;
	
	/**
	 * Set once Looper.loop() returns; from then on the file is being closed and the modules torn
	 * down.
	 */
	boolean mClosing = false;
	boolean mReqClose = false;
	
	/**
	 * The order here fixes the column order of both the header and every data row.
	 */
	private ArrayList<LogModule> logModules;
	
	private LogFileHandler mLogHandler;
	
	/**
	 * setConfig must be called before start(), because run() reads mConfig without a null check.
	 */
	public MonitorTask(Context context) {
		mContext = context;
	}	
	
	public void setConfig(Bundle config) {
		mConfig = config;
	}
	
	/**
	 * Builds the defaults that a settings screen can show: the string list under
	 * "RX_LOGGER_CONFIG_KEYSET" gives the display order, and each "-+-+(o)" category key maps to
	 * its section title rather than to a setting.
	 */
	public static Bundle getDefaultConfig() {
		Bundle config = new Bundle();
		ArrayList<String> keylist = new ArrayList<String>();
			
		//Category Title Section - Rx Logger Settings
		keylist.add(KEY_CAT_RXLOGGER_SETTINGS);
		keylist.add(KEY_ENABLE_NOTIFICATIONS);
		//Category Title Section - Main Settings
		keylist.add(KEY_CAT_MAIN_SETTINGS);
		keylist.add(KEY_LOG_INTERVAL);
		keylist.add(KEY_LOG_PATH);
		keylist.add(KEY_LOG_BASE_FILENAME);
		keylist.add(KEY_LOG_COUNT);
		keylist.add(KEY_LOG_MAX_SIZE);
		//Category Title Section - Main Items
		keylist.add(KEY_CAT_MAIN_ITEMS_SETTINGS);
		keylist.add(KEY_LOG_POWER);
		keylist.add(KEY_LOG_SYSTEM_RESOURCES);
		keylist.add(KEY_LOG_WIFI);
		keylist.add(KEY_LOG_CELLULAR);
		keylist.add(KEY_LOG_NETWORK);
		keylist.add(KEY_LOG_BLUETOOTH);
		keylist.add(KEY_LOG_GPS);
		keylist.add(KEY_GPS_FREQ);
		config.putStringArrayList("RX_LOGGER_CONFIG_KEYSET", keylist);
		
		
		//Category Title Section - Rx Logger Settings
		config.putString(KEY_CAT_RXLOGGER_SETTINGS, LOG_RXLOGGER_CAT);
		config.putBoolean(KEY_ENABLE_NOTIFICATIONS, LOG_ENABLE_NOTIFICATIONS);
		//Category Title Section - Main Settings
		config.putString(KEY_CAT_MAIN_SETTINGS, LOG_MAIN_CAT);
		config.putInt(KEY_LOG_INTERVAL, LOG_INTERVAL);
		config.putString(KEY_LOG_PATH, LOG_PATH);
		config.putString(KEY_LOG_BASE_FILENAME, LOG_BASE_FILENAME);
		// Two files of at most 512 each; per the key names, the size is in KB.
		config.putInt(KEY_LOG_COUNT, LogFileHandler.DEFAULT_COUNT);
		config.putInt(KEY_LOG_MAX_SIZE, LogFileHandler.DEFAULT_MAX_SIZE);
		//Category Title Section - Main Items
		config.putString(KEY_CAT_MAIN_ITEMS_SETTINGS, LOG_MAIN_ITEMS_CAT);
		config.putBoolean(KEY_LOG_BLUETOOTH, LOG_BLUETOOTH);
		config.putBoolean(KEY_LOG_GPS, LOG_GPS);
		config.putBoolean(KEY_LOG_NETWORK, LOG_NETWORK);
		config.putBoolean(KEY_LOG_POWER, LOG_POWER);
		config.putBoolean(KEY_LOG_SYSTEM_RESOURCES, LOG_SYSTEM_RESOURCES);
		config.putBoolean(KEY_LOG_CELLULAR, LOG_CELLULAR);
		config.putBoolean(KEY_LOG_WIFI, LOG_WIFI);
		// The GPS update frequency reuses the log interval as its default, which is 60000 msec.
		config.putInt(KEY_GPS_FREQ, LOG_INTERVAL);
		return config;
	}

	@Override
	public void run() {
		Log.d(TAG, "Monitor thread starting");
		// Looper.prepare() must come before the handler is created, so that the handler binds to
		// this thread's queue and not to the caller's.
		Looper.prepare();

		mHandler = new MonitorHandler(this);
		// Add modules				
		logModules = new ArrayList<LogModule>();
		
		//data & time first
		logModules.add(new DateTime(mHandler, mContext));
		
		// Every item flag defaults to false if it is missing from the Bundle, so only DateTime is
		// always present and is always the first column.
		if(mConfig.getBoolean(KEY_LOG_POWER, false)) {
			logModules.add(new Power(mHandler, mContext));
		}
		if(mConfig.getBoolean(KEY_LOG_SYSTEM_RESOURCES, false)) {
			logModules.add(new SystemResources(mHandler, mContext));
		}		
		if(mConfig.getBoolean(KEY_LOG_NETWORK, false)) {
			logModules.add(new Network(mHandler, mContext));
		}
		if(mConfig.getBoolean(KEY_LOG_CELLULAR, false)) {
			logModules.add(new WAN(mHandler, mContext));
		}		
		if(mConfig.getBoolean(KEY_LOG_WIFI, false)) {
			logModules.add(new WLAN(mHandler, mContext));
		}		
		if(mConfig.getBoolean(KEY_LOG_BLUETOOTH, false)) {
			logModules.add(new Bluetooth(mHandler, mContext));
		}
		if(mConfig.getBoolean(KEY_LOG_GPS, false)) {
			GPS gps = new GPS(mHandler, mContext);
			gps.setGpsUpdateFreq(mConfig.getInt(KEY_GPS_FREQ, LOG_INTERVAL));
			logModules.add(gps);
		}
		
		// Every module is initialized before any header is read, and before any row is collected.
		for(LogModule lm : logModules) {
			lm.Init();
		}
		CSVBuilder header = new CSVBuilder();
		for(LogModule lm : logModules) {
			header.append(lm.getHeader());
		}
		// The last two columns take the type and details passed to collectData, which is
		// "Heartbeat" and an empty string for periodic rows.
		header.append("Event Type");
		header.append("Event Details");
		
		
		//setup working log
		mHandler.setInterval(mConfig.getInt(KEY_LOG_INTERVAL, LOG_INTERVAL));
		String logPath = mConfig.getString(KEY_LOG_PATH);
		if(logPath == null) {
			logPath = LOG_PATH;
		}
		//paranoid check for ending '/' so we don't jam filename and path together.
		if(!logPath.endsWith("/")) {
			// For example, a configured path of "/a/b" becomes "/a/b/", so that the base filename
			// is appended as a separate path segment.
			logPath = logPath.concat("/");
		}
		String baseFilename = mConfig.getString(KEY_LOG_BASE_FILENAME);
		if(baseFilename == null) {
			baseFilename = LOG_BASE_FILENAME;
		}
		// A missing count or size falls back to 2 files and 512.
		mLogHandler = new LogFileHandler(logPath + baseFilename, header.toString(), null, mConfig.getInt(KEY_LOG_COUNT, LogFileHandler.DEFAULT_COUNT), mConfig.getInt(KEY_LOG_MAX_SIZE, LogFileHandler.DEFAULT_MAX_SIZE));
		
		// Readiness is signalled only after the handler, the modules and the log file all exist,
		// so a message sent once a waiter wakes will find everything set up.
		synchronized(mLockObject) {
			mHandlerReady = true;
			mLockObject.notify();
		}

		// Blocks here and dispatches messages until requestStop() quits the looper.
		Looper.loop();
		
		mClosing = true;
		//will get here when looper is stopped.
		mLogHandler.close();
		for(LogModule lm : logModules) {
			lm.DeInit();
		}
		Log.d(TAG, "Monitor thread exiting");
	}

	public Handler getHandler() {
		Log.w(TAG,"getHandler:"+mClosing+"|"+mReqClose+"|"+this.isAlive());
		return mHandler;
	}

	/**
	 * Only valid once the handler is ready, because it dereferences mHandler; the teardown itself
	 * then happens on the monitor thread when loop() returns.
	 */
	public void requestStop() {
		mReqClose = true;
		mHandler.getLooper().quit();	
	}

	public Boolean isHandlerReady() {
		return mHandlerReady;
	}
	
	public Object getLockObject() {
		return mLockObject;
	}
	
	/**
	 * Asks every module for its current values in list order, so each value falls under the header
	 * column built from the same module.
	 */
	public void collectData(String type, String details) {
		CSVBuilder log = new CSVBuilder();
		for(LogModule lm : logModules) {
			log.append(lm.collectData());
		}
		log.append(type);
		log.append(details);

		mLogHandler.publish(log.toString());
	}

	/**
	 * Holds the task only through a WeakReference, so a pending message does not keep the thread
	 * object reachable on its own.
	 */
	static class MonitorHandler extends Handler {
		private int logInterval = LOG_INTERVAL;
		private final WeakReference<MonitorTask> mMonitorTask;

		public MonitorHandler(MonitorTask monitorTask) {
			mMonitorTask = new WeakReference<MonitorTask>(monitorTask);
		}

		public void setInterval(int interval) {
			this.logInterval = interval;
		}

		@Override
		public void handleMessage(Message msg) {
			Log.w(TAG, "handleMessage:" + mMonitorTask.get().mClosing + "|"
					+ mMonitorTask.get().mReqClose + "|"
					+ mMonitorTask.get().isAlive());
			switch (msg.what) {
			case MonitorTask.COLLECT_DATA:
				// Each heartbeat posts the next one after logInterval, so a single COLLECT_DATA
				// starts a self-sustaining cycle; with 60000 this gives one row per minute, plus
				// any event rows.
				Message collectDataMessage = Message.obtain();
				collectDataMessage.what = MonitorTask.COLLECT_DATA;
				mMonitorTask.get().collectData(TYPE_HEARTBEAT, "");
				sendMessageDelayed(collectDataMessage, logInterval);
				break;
			case MonitorTask.PUSH_EVENT:
				// Event rows carry a full snapshot from every module, not just the event, and they
				// do not reschedule anything.
				mMonitorTask.get().collectData(msg.getData().getString("EVENT_TYPE"), msg.getData().getString("EVENT_DETAILS"));
				break;
			}
		}
	}
}
