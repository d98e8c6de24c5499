/*
 * Runs a worker thread that starts logcat readers for the main, radio, events and system buffers
 * and an optional combined stream, and copies waiting output into rotating log files through
 * LogFileHandler. The constructor binds a privileged command runner service when the package is
 * not in the system image. run() waits briefly for that bind, then launches logcat either directly
 * with ProcessBuilder or through the runner, whose output is read with ProxyRunnerReader. run()
 * then builds a Looper and a MonitorHandler, signals readiness through the lock object, and loops;
 * each WRITE_* message drains one reader and reschedules itself. Process handles, runner pids and
 * readers live in static fields, which close() tears down both before startup and after the loop
 * quits.
 */
package com.zalvidor.rxlogger.logcatplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.main.LogFileHandler;
import com.zalvidor.rxlogger.main.ProxyRunnerReader;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers must start the thread and wait on getLockObject() until isHandlerReady() is true before
 * using getHandler(), because the handler is only created inside run(). The first WRITE_* message
 * for each stream has to come from the caller; after that the handler keeps rescheduling it.
 */
class LogCatTask extends Thread {

	/**
	 * Created on the worker thread in run(), so it is null until run() has started; requestStop()
	 * and getHandler() depend on it being set.
	 */
	private MonitorHandler mHandler = null;
	/**
	 * Set to true under mLockObject once the log files are prepared and run() is about to launch
	 * logcat.
	 */
	private Boolean mHandlerReady = false;
	private Object mLockObject = new Object();

	/**
	 * Keys into the plugin's config Bundle for the combined stream, read in run(); the interval is
	 * the delay in milliseconds between WRITE_COMBINED passes.
	 */
	public static final String COMBINEDLOG_FILENAME = "Combined log filename";
	public static final String COMBINED_LOG_INTERVAL = "Combined log interval (msec)";
	public static final String COMBINED_LOG_COUNT = "Combined log file count";
	public static final String COMBINED_LOG_SIZE = "Max combined log size (KB)";
	

	/**
	 * Config keys for the output directory and for the switches that decide which streams get a
	 * log file and a logcat reader.
	 */
	public static final String LOG_PATH = "Log path";
	public static final String LOG_MAIN = "Enable main logcat";
	public static final String LOG_EVENTS = "Enable event logcat";
	public static final String LOG_RADIO = "Enable radio logcat";
	public static final String LOG_SYSTEM = "Enable system logcat";
	public static final String LOG_COMBINED = "Enable combined logcat";

	/**
	 * Choose which buffers the single combined logcat reads; each true switch adds one "-b" pair
	 * to its command.
	 */
	public static final String LOG_COMBINED_MAIN = "Enable main buffer";
	public static final String LOG_COMBINED_EVENT= "Enable event buffer";
	public static final String LOG_COMBINED_RADIO = "Enable radio buffer";
	public static final String LOG_COMBINED_SYSTEM = "Enable system buffer";
	
	/**
	 * Runs on the worker thread's Looper, holds the task only weakly and calls back into it on
	 * each write tick. The interval fields start at the 30000 ms default and are overwritten from
	 * config in run() before any message can arrive.
	 */
	private static class MonitorHandler extends Handler {
		
		private int main_interval = DEFAULT_LOG_INTERVAL;
		private int event_interval = DEFAULT_LOG_INTERVAL;
		private int radio_interval = DEFAULT_LOG_INTERVAL;
		private int system_interval = DEFAULT_LOG_INTERVAL;
		private int combined_interval = DEFAULT_LOG_INTERVAL;

		private final WeakReference<LogCatTask> mMonitorTask; 
		
		public MonitorHandler(LogCatTask logCat) {
			mMonitorTask =  new WeakReference<LogCatTask>(logCat);
		}

		public void set_main_interval(int interval) {
			main_interval = interval;
		}
		public void set_event_interval(int interval) {
			event_interval = interval;
		}
		public void set_radio_interval(int interval) {
			radio_interval = interval;
		}
		public void set_system_interval(int interval) {
			system_interval = interval;
		}
		public void set_combined_interval(int interval) {
			combined_interval = interval;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Each write case takes a fresh message first, drains its stream, then posts the
			// message again after the interval. The gap between passes is therefore the drain time
			// plus the interval. With an interval of zero or less the message is dropped, and that
			// stream is never written again.
			switch(msg.what) {
			case WRITE_MAIN:
				if (main_interval > 0) {
					Message writeDataMessage = Message.obtain(null, WRITE_MAIN);
					mMonitorTask.get().WriteMain();
					sendMessageDelayed(writeDataMessage, main_interval);
				}
				break;
			case WRITE_RADIO:
				if (radio_interval > 0) {
					Message writeDataMessage = Message.obtain(null, WRITE_RADIO);
					mMonitorTask.get().WriteRadio();
					sendMessageDelayed(writeDataMessage, radio_interval);
				}
				break;				
			case WRITE_EVENTS:
				if (event_interval > 0) {
					Message writeDataMessage = Message.obtain(null, WRITE_EVENTS);
					mMonitorTask.get().WriteEvents();
					sendMessageDelayed(writeDataMessage, event_interval);
				}			
				break;

			case WRITE_SYSTEM:
				if (system_interval > 0) {
					Message writeDataMessage = Message.obtain(null, WRITE_SYSTEM);
					mMonitorTask.get().WriteSystem();
					sendMessageDelayed(writeDataMessage, system_interval);
				}			
				break;
		
			case WRITE_COMBINED:
				if (combined_interval > 0) {
					Message writeDataMessage = Message.obtain(null, WRITE_COMBINED);
					mMonitorTask.get().WriteCombined();
					sendMessageDelayed(writeDataMessage, combined_interval);
				}			
				break;		
			// Only logs the string stored under EVENT_MSG_KEY in the message's data; nothing is
			// written to a file.
			case PUSH_EVENT:
				Log.d(TAG, "Got push event message: " + msg.getData().getString(EVENT_MSG_KEY));
				break;
			// Quitting the looper returns control to run() after Looper.loop(), which then closes
			// files, processes and the runner binding.
			case STOP:
				Log.d(TAG, "STOP");
				getLooper().quit();
				break;
			}

		}
	};

	/**
	 * Used when the config holds no LOG_PATH; run() also appends a trailing slash to any
	 * configured path that lacks one.
	 */
	public static final String DEAFULT_LOG_PATH = Environment.getExternalStorageDirectory().getPath()+ "/RxLogger/";
	public static final String DEFAULT_MAINLOG_FILENAME = "Main";
	public static final String DEFAULT_EVENTLOG_FILENAME = "Event";
	public static final String DEFAULT_RADIOLOG_FILENAME = "Radio";
	public static final String DEFAULT_SYSTEMLOG_FILENAME ="System";
	public static final String DEFAULT_COMBINEDLOG_FILENAME ="Combined";

	/**
	 * Milliseconds, as passed to sendMessageDelayed, between write passes when the config gives no
	 * interval.
	 */
	public static final int DEFAULT_LOG_INTERVAL = 30000;

	public static final String MAINLOG_FILENAME = "Main log filename";
	public static final String EVENTLOG_FILENAME = "Event log filename";
	public static final String RADIOLOG_FILENAME = "Radio log filename";
	public static final String SYSTEMLOG_FILENAME = "System log filename";

	public static final String MAIN_LOG_INTERVAL = "Main log interval (msec)";
	public static final String EVENT_LOG_INTERVAL = "Event log interval (msec)";
	public static final String RADIO_LOG_INTERVAL = "Radio log interval (msec)";
	public static final String SYSTEM_LOG_INTERVAL = "System log interval (msec)";

	public static final String MAIN_LOG_COUNT = "Main log file count";
	public static final String EVENT_LOG_COUNT = "Event log file count";
	public static final String RADIO_LOG_COUNT = "Radio log file count";
	public static final String SYSTEM_LOG_COUNT = "System log file count";

	public static final String MAIN_LOG_SIZE = "Max main log size (KB)";
	public static final String EVENT_LOG_SIZE = "Max event log size (KB)";
	public static final String RADIO_LOG_SIZE = "Max radio log size (KB)";
	public static final String SYSTEM_LOG_SIZE = "Max system log size (KB)";

	/**
	 * Config keys for one extra argument appended after "-v threadtime" on each logcat command;
	 * when a key is absent, DEFAULT_FILTER is used.
	 */
	public static final String MAIN_FILTER = "Main log filter";
	public static final String RADIO_FILTER = "Radio log filter";
	public static final String EVENT_FILTER = "Event log filter";
	public static final String SYSTEM_FILTER = "System log filter";
	public static final String COMBINED_FILTER = "Combined log filter";

	public static final String DEFAULT_FILTER = "";

	/**
	 * Bundle key under which a PUSH_EVENT message carries its text.
	 */
	public static final String EVENT_MSG_KEY = "EventMsg";

	/**
	 * Default size limit passed to each LogFileHandler; the matching config keys label it KB.
	 */
	public static final int DEFAULT_LOG_SIZE = 512;
	/**
	 * Character threshold for one write pass. Once the StringBuilder exceeds 1048576 characters
	 * the drain stops, and the remaining lines wait for the next pass.
	 */
	public static final int DEFAULT_BUFFER_MAX = 1024 * 1024;

	/**
	 * Defaults when the config lacks a switch: the four single-buffer streams are on, and the
	 * combined stream and all of its buffers are off.
	 */
	public static final Boolean DEAFULT_LOG_MAIN = true;
	public static final Boolean DEAFULT_LOG_EVENTS = true;
	public static final Boolean DEAFULT_LOG_RADIO = true;
	public static final Boolean DEAFULT_LOG_SYSTEM = true;
	public static final Boolean DEAFULT_LOG_COMBINED = false;
	public static final Boolean DEAFULT_LOG_COMBINED_MAIN = false;
	public static final Boolean DEAFULT_LOG_COMBINED_EVENT = false;
	public static final Boolean DEAFULT_LOG_COMBINED_RADIO = false;
	public static final Boolean DEAFULT_LOG_COMBINED_SYSTEM = false;
	
	/**
	 * Message.what codes handled by MonitorHandler.
	 */
	public static final int WRITE_MAIN = 0;
	public static final int WRITE_RADIO = 1;
	public static final int WRITE_EVENTS = 2;
	public static final int WRITE_SYSTEM = 3;
	public static final int WRITE_COMBINED = 4;

	public static final int PUSH_EVENT = 5;
	public static final int STOP = 6;
	
	public static final String TAG = "LogCatTask";
	/**
	 * Static, so these handles outlive any one LogCatTask; a later task's close() destroys
	 * whichever of them is still set.
	 */
	private static Process logcat_main = null;
	private static Process logcat_radio = null;
	private static Process logcat_events = null;
	private static Process logcat_system = null;
	private static Process logcat_combined = null;

	/**
	 * Pids returned by the runner's execute for each stream; -1 means none is running or the
	 * launch failed. close() resets one only after its exit call succeeds.
	 */
	private static int logcat_main_pid = -1;
	private static int logcat_radio_pid = -1;
	private static int logcat_events_pid = -1;
	private static int logcat_system_pid = -1;
	private static int logcat_combined_pid = -1;

	/**
	 * Readers over either a direct process's output or a ProxyRunnerReader; a Write method does
	 * nothing while its reader is null.
	 */
	private static BufferedReader main_reader = null;
	private static BufferedReader radio_reader = null;
	private static BufferedReader events_reader = null;
	private static BufferedReader system_reader = null;
	private static BufferedReader combined_reader = null;

	/**
	 * Rotating output files, created in run() only for streams switched on in config; each is
	 * non-null whenever its matching reader can be set.
	 */
	private LogFileHandler mainlog = null;
	private LogFileHandler radiolog = null;
	private LogFileHandler eventlog = null;
	private LogFileHandler systemlog = null;
	private LogFileHandler combinedlog = null;

	private RxLoggerPluginService Pluginservice = null;

	/**
	 * Set only when the bound runner passes its check. It stays null on the system-image path,
	 * which makes run() and close() use ProcessBuilder and android.os.Process instead.
	 */
	private IPrivilegedCommandRunner mProxyRunner = null;
	/**
	 * True while a bind requested by the constructor has not yet reported back; guarded by
	 * mProxyBoundLockObj for the handshake with run().
	 */
	private boolean mBindPending = false;
	private Object mProxyBoundLockObj = new Object();

	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			if (mProxyRunner != null) {
				// Verify that command execution works
				try {
					// execute returns -1 when the runner can't run commands, so a trial "ls"
					// decides whether to keep the binding.
					if (mProxyRunner.execute("ls") == -1) {
						mProxyRunner = null;
						Pluginservice.unbindService(mProxyRunnerConnection);
						Log.d(TAG, "ProxyRunner not supported, unbinding");
					} else
					{
						Log.d(TAG, "INFO: mProxyRunner connected");
					}
				} catch (RemoteException e1) {
					mProxyRunner = null;
					Pluginservice.unbindService(mProxyRunnerConnection);
				}
				// Notify the worker thread in case it is waiting for the bind
				// operation to complete; if it is not waiting yet, the cleared flag tells it not to
				synchronized (mProxyBoundLockObj) {
					mBindPending = false;
					mProxyBoundLockObj.notify();
				}
			}
		}

		// Dropping the reference sends later close() calls down the non-runner paths, although
		// pids started through the runner keep their values.
		public void onServiceDisconnected(ComponentName className) {
			mProxyRunner = null;
			Log.d(TAG, className.getClassName() + ":onServiceDisconnected");
		}
	};

	/**
	 * The bind is requested before the thread starts. bindService's boolean becomes mBindPending,
	 * so a false return means run() does not wait for a connection.
	 */
	public LogCatTask(RxLoggerPluginService s) {
		if (!s.SystemInstalled()) {
			Log.d(TAG,
					"This package was not installed in the system image, trying the proxy service...");
			try {
				mBindPending = s.bindService(new Intent(
						IPrivilegedCommandRunner.class.getName()),
						mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				Log.d(TAG, "Could not bind to proxy service: " + e.getMessage());
				// A bind that threw may have registered nothing to unbind.
				try {
					s.unbindService(mProxyRunnerConnection);
				} catch (Exception e2) {
					Log.e(TAG, "Exception unbinding from proxy: " + e2.getMessage());
				}
			}
		} else {
			Log.d(TAG, "This package was installed in the system image.");
		}

		Pluginservice = s;
	}

	@Override
	public void run() {
		Log.d(TAG, "Worker thread starting");
		
		// The Looper must exist before the MonitorHandler is built, because a Handler made without
		// a Looper argument attaches to the current thread's Looper.
		Looper.prepare();

		mHandler = new MonitorHandler(this);
		Bundle config = Pluginservice.getConfig();

		mHandler.set_main_interval(config.getInt(MAIN_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));

		mHandler.set_event_interval(config.getInt(EVENT_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		mHandler.set_radio_interval(config.getInt(RADIO_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		mHandler.set_system_interval(config.getInt(SYSTEM_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		mHandler.set_combined_interval(config.getInt(COMBINED_LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		
		Boolean do_main = config.getBoolean(LOG_MAIN, DEAFULT_LOG_MAIN);

		Boolean do_event = config.getBoolean(LOG_EVENTS, DEAFULT_LOG_EVENTS);
		Boolean do_radio = config.getBoolean(LOG_RADIO, DEAFULT_LOG_RADIO);
		Boolean do_system = config.getBoolean(LOG_SYSTEM, DEAFULT_LOG_SYSTEM);
		Boolean do_combined = config.getBoolean(LOG_COMBINED, DEAFULT_LOG_COMBINED);
		
		Boolean combined_main = config.getBoolean(LOG_COMBINED_MAIN, DEAFULT_LOG_COMBINED_MAIN);
		Boolean combined_event = config.getBoolean(LOG_COMBINED_EVENT, DEAFULT_LOG_COMBINED_EVENT);
		Boolean combined_radio = config.getBoolean(LOG_COMBINED_RADIO, DEAFULT_LOG_COMBINED_RADIO);
		Boolean combined_system = config.getBoolean(LOG_COMBINED_SYSTEM, DEAFULT_LOG_COMBINED_SYSTEM);		
		
		// Example: a LOG_PATH of "/sdcard/logs" becomes "/sdcard/logs/", and with no
		// MAINLOG_FILENAME the main file base is "/sdcard/logs/Main", which LogFileHandler
		// receives together with ".txt".
		String storage_dir = config.getString(LOG_PATH);
		if (storage_dir == null)
		{
			storage_dir = DEAFULT_LOG_PATH;
		}

		if (storage_dir.endsWith("/") == false) {
			storage_dir = storage_dir.concat("/");
		}

		String mainfile = config.getString(MAINLOG_FILENAME);
		if (mainfile == null) {
			mainfile = DEFAULT_MAINLOG_FILENAME;
		}
		mainfile = storage_dir + mainfile;

		String eventfile = config.getString(EVENTLOG_FILENAME);
		if (eventfile == null) {
			eventfile = DEFAULT_EVENTLOG_FILENAME;
		}
		eventfile = storage_dir + eventfile;

		String radiofile = config.getString(RADIOLOG_FILENAME);
		if (radiofile == null) {
			radiofile = DEFAULT_RADIOLOG_FILENAME;
		}
		radiofile = storage_dir + radiofile;

		String systemfile = config.getString(SYSTEMLOG_FILENAME);
		if (systemfile == null) {
			systemfile = DEFAULT_SYSTEMLOG_FILENAME;
		}
		systemfile = storage_dir + systemfile;

		String combinedfile = config.getString(COMBINEDLOG_FILENAME);
		if (combinedfile == null) {
			combinedfile = DEFAULT_COMBINEDLOG_FILENAME;
		}
		combinedfile = storage_dir + combinedfile;
		
		// Each enabled stream gets a LogFileHandler with its configured file count and size; a
		// disabled stream leaves its handler null, matching the reader that stays null below.
		if (do_main)
			mainlog = new LogFileHandler(mainfile, null, ".txt",
					config.getInt(MAIN_LOG_COUNT, LogFileHandler.DEFAULT_COUNT),
					config.getInt(MAIN_LOG_SIZE, DEFAULT_LOG_SIZE));

		if (do_radio)
			radiolog = new LogFileHandler(radiofile, null, ".txt",
					config.getInt(RADIO_LOG_COUNT, LogFileHandler.DEFAULT_COUNT),
					config.getInt(RADIO_LOG_SIZE, DEFAULT_LOG_SIZE));

		if (do_event)
			eventlog = new LogFileHandler(eventfile, null, ".txt",
					config.getInt(EVENT_LOG_COUNT, LogFileHandler.DEFAULT_COUNT),
					config.getInt(EVENT_LOG_SIZE, DEFAULT_LOG_SIZE));
		if (do_system)
			systemlog = new LogFileHandler(systemfile, null, ".txt",
					config.getInt(SYSTEM_LOG_COUNT, LogFileHandler.DEFAULT_COUNT),
					config.getInt(SYSTEM_LOG_SIZE, DEFAULT_LOG_SIZE));
		
		if (do_combined)
			combinedlog = new LogFileHandler(combinedfile, null, ".txt", config.getInt(COMBINED_LOG_COUNT, LogFileHandler.DEFAULT_COUNT), config.getInt(COMBINED_LOG_SIZE, DEFAULT_LOG_SIZE));
		
		// Signal that the work thread is up and running
		synchronized (mLockObject) {
			mHandlerReady = true;
			mLockObject.notify();
		}

		try {
			Log.d(TAG, "Starting logcat...");
			// The unlocked check skips locking when no bind was requested, and the second check
			// inside the lock covers a connection that arrived in between. The wait gives up after
			// 10000 ms. If the service has not connected by then, mProxyRunner is still null and
			// the direct path is used.
			if (mBindPending) {
				synchronized (mProxyBoundLockObj) {
					try {
						if (mBindPending) {
							mProxyBoundLockObj.wait(10000);
						}
					} catch (InterruptedException e) {
						Log.d(TAG, "Wait for proxy bind interrupted");
					}
				}
			}
			
			// Clears processes, runner pids and readers held in the static fields, and kills
			// listed logcat processes, before new readers are created.
			close();
			
			// Without a runner each buffer gets its own logcat child process, with stderr merged
			// into stdout so its messages reach the log file too.
			if (mProxyRunner == null) {
				if (do_main) {
					String mainfilter = config.getString(MAIN_FILTER);
					if (mainfilter == null) {
						mainfilter = DEFAULT_FILTER;
					}

					// An IOException from start() here jumps to the outer catch, which returns
					// before Looper.loop(), so none of the closing steps at the end of run() take
					// place.
					logcat_main = new ProcessBuilder().command("/system/bin/logcat", "-b", "main", "-v", "threadtime", mainfilter).redirectErrorStream(true).start();
					main_reader = new BufferedReader(new InputStreamReader(
							logcat_main.getInputStream()));
				}
				
				if (do_radio) {
					String radiofilter = config.getString(RADIO_FILTER);
					if (radiofilter == null) {
						radiofilter = DEFAULT_FILTER;
					}
					logcat_radio = new ProcessBuilder().command("/system/bin/logcat", "-b", "radio", "-v", "threadtime", radiofilter).redirectErrorStream(true).start();

					radio_reader = new BufferedReader(new InputStreamReader(
							logcat_radio.getInputStream()));
				}
				if (do_event) {
					String eventfilter = config.getString(EVENT_FILTER);
					if (eventfilter == null) {
						eventfilter = DEFAULT_FILTER;
					}
					logcat_events = new ProcessBuilder().command("/system/bin/logcat", "-b", "events", "-v", "threadtime", eventfilter).redirectErrorStream(true).start();

					events_reader = new BufferedReader(new InputStreamReader(
							logcat_events.getInputStream()));
				}

				if (do_system) {
					String systemfilter = config.getString(SYSTEM_FILTER);
					if (systemfilter == null) {
						systemfilter = DEFAULT_FILTER;
					}
					logcat_system = new ProcessBuilder().command("/system/bin/logcat", "-b", "system", "-v", "threadtime", systemfilter).redirectErrorStream(true).start();

					system_reader = new BufferedReader(new InputStreamReader( logcat_system.getInputStream()));
				}
				
				if (do_combined) {
					String combinedfilter = config.getString(COMBINED_FILTER);
					if (combinedfilter == null) {
						combinedfilter = DEFAULT_FILTER;
					}
					
					// Example: with only main and system selected, the command is
					// /system/bin/logcat -b main -b system -v threadtime followed by the filter
					// argument; with no buffer selected, no -b option is passed.
					List<String> CmdStringList = new ArrayList<String>();
					CmdStringList.add("/system/bin/logcat");

					if (combined_main) {
						CmdStringList.add("-b");
						CmdStringList.add("main");
					}
					if (combined_event) {
						CmdStringList.add("-b");
						CmdStringList.add("events");
					}
					if (combined_radio) {
						CmdStringList.add("-b");
						CmdStringList.add("radio");
					}
					if (combined_system) {
						CmdStringList.add("-b");
						CmdStringList.add("system");
					}
					CmdStringList.add("-v");
					CmdStringList.add("threadtime");
					CmdStringList.add(combinedfilter);
					logcat_combined = new ProcessBuilder().command(CmdStringList).redirectErrorStream(true).start();
					
					combined_reader = new BufferedReader(new InputStreamReader( logcat_combined.getInputStream()));
				}
			} else {
				// Through the runner each command is one string, and execute returns a pid or -1.
				// On -1 that stream's reader stays null and its Write method does nothing.
				try {
					if (do_main) {
						String mainfilter = config.getString(MAIN_FILTER);
						if (mainfilter == null) {
							mainfilter = DEFAULT_FILTER;
						}

						logcat_main_pid = mProxyRunner.execute("logcat -b main -v threadtime " + mainfilter);
		
						if (logcat_main_pid != -1) {
							main_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, logcat_main_pid));
						}
					}
					if (do_radio) {
						String radiofilter = config.getString(RADIO_FILTER);
						if (radiofilter == null) {
							radiofilter = DEFAULT_FILTER;
						}
					
						logcat_radio_pid = mProxyRunner.execute("logcat -b radio -v threadtime " + radiofilter);
		
						if (logcat_radio_pid != -1) {
							radio_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, logcat_radio_pid));
						}
					}
					if (do_event) {
						String eventfilter = config.getString(EVENT_FILTER);
						if (eventfilter == null) {
							eventfilter = DEFAULT_FILTER;
						}
					
						logcat_events_pid = mProxyRunner.execute("logcat -b events -v threadtime " + eventfilter);
		
						if (logcat_events_pid != -1) {
							events_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, logcat_events_pid));
						}
					}
					if (do_system) {
						String systemfilter = config.getString(SYSTEM_FILTER);
						if (systemfilter == null) {
							systemfilter  = DEFAULT_FILTER;
						}
					
						logcat_system_pid = mProxyRunner.execute("logcat -b system -v threadtime " + systemfilter);
		
						if (logcat_system_pid != -1) {
							system_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, logcat_system_pid));
						}
					}
					
					if (do_combined) {
						String combinedfilter = config.getString(COMBINED_FILTER);
						if (combinedfilter == null) {
							combinedfilter  = DEFAULT_FILTER;
						}
					
						// Built like the direct combined command; with main and event buffers
						// selected it reads "logcat -b main -b events -v threadtime " plus the
						// filter.
						String CmdString = "logcat ";
						if (combined_main) {
							CmdString +=  "-b main ";
						}
						if (combined_event) {
							CmdString += "-b events ";
						}
						if (combined_radio) {
							CmdString += "-b radio ";
						}
						if (combined_system) {
							CmdString += "-b system ";
						}
						CmdString += "-v threadtime " + combinedfilter;						
						
						logcat_combined_pid = mProxyRunner.execute(CmdString);
		
						if (logcat_combined_pid != -1) {
							combined_reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, logcat_combined_pid));
						}
					}					
				} catch (Exception e) {
					// Any failure here is only logged; streams already launched keep running and
					// the message loop still starts.
					Log.e(TAG, "Exception executing logcat", e);
				}
			}
		} catch (IOException e) {

			e.printStackTrace();
			return;
		}
		// Enter the message loop
		Looper.loop();
		// Reached once the looper quits, through STOP or requestStop(); no Write call can run
		// after the loop ends, so the files can be closed before the sources.
		if (mainlog != null) {
			mainlog.close();
		}
		if (radiolog != null) {
			radiolog.close();
		}
		if (eventlog != null) {
			eventlog.close();
		}
		if (systemlog != null){
			systemlog.close();
		}
		if (combinedlog != null) {
			combinedlog.close();
		}
		close();
		// A runner that failed its check was already unbound when it connected.
		if (mProxyRunner != null) {
			Pluginservice.unbindService(mProxyRunnerConnection);
		}
	}

	/**
	 * Tears down every source in three stages: destroys direct processes, asks the runner to end
	 * its pids, then lists logcat processes with ps and kills them, before closing the readers.
	 * Each stage skips fields that are already null or -1, so it can run before any source exists
	 * and again at shutdown.
	 */
	private void close() {
		BufferedReader proc_reader = null;
		Process p = null;
		try {
			if (logcat_main != null) {
				logcat_main.destroy();
				logcat_main = null;
			}
			if (logcat_radio != null) {
				logcat_radio.destroy();
				logcat_radio = null;
			}
			if (logcat_events != null) {
				logcat_events.destroy();
				logcat_events = null;
			}
			if (logcat_system != null){
				logcat_system.destroy();
				logcat_system = null;
			}
			if (logcat_combined != null) {
				logcat_combined.destroy();
				logcat_combined = null;
			}			
			// Ensure that executed processes are destroyed
			if (logcat_main_pid != -1 && mProxyRunner != null) {
				try {
					// The pid is reset only when exit returns normally; on an exception it keeps
					// its value.
					mProxyRunner.exit(logcat_main_pid, 100);
					logcat_main_pid = -1;
				} catch (Exception e) {
				}
			}
			if (logcat_radio_pid != -1 && mProxyRunner != null) {
				try {
					mProxyRunner.exit(logcat_radio_pid, 100);
					logcat_radio_pid = -1;
				} catch (Exception e) {
				}
			}
			if (logcat_events_pid != -1 && mProxyRunner != null) {
				try {
					mProxyRunner.exit(logcat_events_pid, 100);
					logcat_events_pid = -1;
				} catch (Exception e) {
				}
			}
			if (logcat_system_pid != -1 && mProxyRunner != null) {
				try {
					mProxyRunner.exit(logcat_system_pid, 100);
					logcat_system_pid = -1;
				} catch (Exception e) {
				}
			}
			if (logcat_combined_pid != -1 && mProxyRunner != null) {
				try {
					mProxyRunner.exit(logcat_combined_pid, 100);
					logcat_combined_pid = -1;
				} catch (Exception e) {
				}
			}
			
			String line = null;
			// Waits for ps to finish before reading, so the whole listing is available to the loop
			// below.
			p = Runtime.getRuntime().exec("ps logcat");

			p.waitFor();
			proc_reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			proc_reader.readLine(); // skip header line
			
			while ((line = proc_reader.readLine()) != null) {
				// Splits on runs of spaces; the first field is taken as the owning user and the
				// second as the pid, so "root  1234  1 ..." gives "root" and "1234".
				String toks[] = line.split("  *");
				// With a runner, only rows owned by root are killed, through a runner-run "kill
				// -9" whose pid is then ended with exit. Without a runner, every listed row's pid
				// goes to android.os.Process.killProcess.
				if (mProxyRunner != null) {
					try {
						if (toks[0].contentEquals("root")) {
							Log.d(TAG, "Killing logcat");
							int proc = mProxyRunner.execute("kill -9 " +
									toks[1]);
							mProxyRunner.exit(proc, 1000);
						}
					} catch (Exception e) {
						Log.d(TAG, "Exception killing logcat");
					}
				} else {
					android.os.Process.killProcess(Integer.parseInt(toks[1]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The ps reader and process are released even when the listing or the wait fails.
			if (proc_reader != null) {
				try { proc_reader.close();} catch (Exception e) {}
			}
			if (p != null) {
				p.destroy();
			}
		}
		
		// Readers are closed last, after their sources are gone, and each is set to null only if
		// its close succeeds.
		if (main_reader != null) {
			try {
				main_reader.close();
				main_reader = null;
			} catch (Exception e) {}
		}
			
		if (radio_reader != null) {
			try {
				radio_reader.close();
				radio_reader = null;
			} catch (Exception e) {}

		}
		if (system_reader != null) {
			try {
				system_reader.close();
				system_reader = null;
			} catch (Exception e) {}

		}
		if (events_reader != null) {
			try {
				events_reader.close();
				events_reader = null;
			} catch (Exception e) {}			
		}
		if (combined_reader != null) {
			try {
				combined_reader.close();
				combined_reader = null;
			} catch (Exception e) {}
				
		}
	}

	/**
	 * Null until run() has created the handler; wait on getLockObject() for isHandlerReady()
	 * first.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Same effect as sending STOP; it needs run() to have created mHandler.
	 */
	public void requestStop() {
		mHandler.getLooper().quit();
	}

	/**
	 * Set in run() while holding the lock object, so a caller waiting on getLockObject() can check
	 * it and wait for the notify.
	 */
	public Boolean isHandlerReady() {
		return mHandlerReady;
	}

	public Object getLockObject() {
		return mLockObject;
	}

	public void WriteMain() {
		if (main_reader != null) {
			String line = null;
			StringBuilder log = new StringBuilder();
			try {
				while (main_reader.ready()) {
					if (((line = main_reader.readLine()) != null)) {
						log.append(line + "\r\n");
						if (log.length() > DEFAULT_BUFFER_MAX) {
							Log.d(TAG, "Buffer max reached, flushing");
							break;
						}
					} else {
						break;
					}
				}

				mainlog.publish(log.toString());

			} catch (IOException e) {
				// Errors are only logged; the handler reschedules the next pass either way.
				Log.e(TAG, "Error writing main logcat", e);
			} catch (Exception e) {
				Log.e(TAG, "Error writing main logcat", e);
			}
		}
	}
	/**
	 * Same drain-and-publish pass as WriteMain, for the radio reader and file.
	 */
	public void WriteRadio() {
		if (radio_reader != null) {
			String line = null;
			StringBuilder log = new StringBuilder();
			try {
				while (radio_reader.ready()) {
					if (((line = radio_reader.readLine()) != null)) {
						log.append(line + "\r\n");
						if (log.length() > DEFAULT_BUFFER_MAX) {
							Log.d(TAG, "Buffer max reached, flushing");
							break;
						}
					} else {
						break;
					}
				}
				radiolog.publish(log.toString());
			} catch (IOException e) {
				Log.e(TAG, "Error writing radio logcat", e);
			} catch (Exception e) {
				Log.e(TAG, "Error writing radio logcat", e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish pass as WriteMain, for the events reader and file.
	 */
	public void WriteEvents() {
		if (events_reader != null) {
			String line = null;
			StringBuilder log = new StringBuilder();
			try {
				while (events_reader.ready()) {
					if (((line = events_reader.readLine()) != null)) {
						log.append(line + "\r\n");
						if (log.length() > DEFAULT_BUFFER_MAX) {
							Log.d(TAG, "Buffer max reached, flushing");
							break;
						}
					} else {
						break;
					}
				}
				eventlog.publish(log.toString());

			} catch (IOException e) {
				Log.e(TAG, "Error writing event logcat", e);
			} catch (Exception e) {
				Log.e(TAG, "Error writing event logcat", e);
			}
		}
	}
	
	/**
	 * Same drain-and-publish pass as WriteMain, for the system reader and file.
	 */
	public void WriteSystem() {
		if (system_reader != null) {
			String line = null;
			StringBuilder log = new StringBuilder();
			try {
				while (system_reader.ready()) {
					if (((line = system_reader.readLine()) != null)) {
						log.append(line + "\r\n");
						if (log.length() > DEFAULT_BUFFER_MAX) {
							Log.d(TAG, "Buffer max reached, flushing");
							break;
						}
					} else {
						break;
					}
				}

				systemlog.publish(log.toString());
			} catch (IOException e) {
				Log.e(TAG, "Error writing system logcat", e);
			} catch (Exception e) {
				Log.e(TAG, "Error writing system logcat", e);
			}
		}
	}

	/**
	 * Same pass as WriteMain over the combined reader, whose lines can come from every buffer
	 * selected for the combined command.
	 */
	public void WriteCombined() {
		if (combined_reader != null) {
			String line = null;
			StringBuilder log = new StringBuilder();
			try {
				while (combined_reader.ready()) {
					if (((line = combined_reader.readLine()) != null)) {
						log.append(line + "\r\n");
						if (log.length() > DEFAULT_BUFFER_MAX) {
							Log.d(TAG, "Buffer max reached, flushing");
							break;
						}
					} else {
						break;
					}
				}

				combinedlog.publish(log.toString());
			} catch (IOException e) {
				
				Log.e(TAG, "Error writing combined logcat", e);
			} catch (Exception e) {
				Log.e(TAG, "Error writing combined logcat", e);
			}
		}
	}

}
