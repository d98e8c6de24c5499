/*
 * Runs a looper thread that periodically writes a text snapshot of device state into a rotating
 * set of numbered files. The constructor may bind a privileged command service, which run() waits
 * up to 10 s for after reading its settings from the plugin service's config Bundle and signalling
 * readiness through the lock object. Each TAKE_SNAPSHOT message makes GetSnapshot pick the next
 * file number from a private count file, append the output of the shell commands whose config
 * flags are on, and schedule the next snapshot. STOP or requestStop ends the loop. The writer
 * field is shared state, open only while a snapshot is being written, and asynchronous disk-usage
 * callbacks also write through it.
 */
package com.zalvidor.rxlogger.snapshot;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.main.ProxyRunnerReader;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

class SnapshotTask extends Thread {
	public static final String TAG = "SnapshotTask";

	/**
	 * Keys into the config Bundle, each paired with its default; every Log* flag enables one
	 * section of the snapshot in GetSnapshot.
	 */
	public static final String LOG_FILENAME = "Log filename";
	public static final String DEFAULT_LOG_FILENAME = "snapshot";

	public static final String LOG_PATH = "Log path";
	public static final String DEAFULT_LOG_PATH =  Environment.getExternalStorageDirectory().getPath() + "/RxLogger/snapshots/";

	public static final String LOG_INTERVAL = "Log Interval (msec)";
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, so by default a snapshot every 30 minutes; with 96 files the
	 * rotation covers 96 × 30 min = 48 hours before a file is overwritten.
	 */
	public static final int DEFAULT_LOG_INTERVAL = (30 * 60 * 1000); 
	public static String NUM_FILES = "Log file count";
	public static int DEFAULT_NUM_FILES = 96;

	public static String LOG_CPUINFO = "Log CPU usage";
	public static Boolean DEFAULT_LOG_CPUINFO = true;
	public static String LOG_MEMINFO = "Log memory usage";
	public static Boolean DEFAULT_LOG_MEMINFO = true;
	public static String LOG_POWER = "Log power info";
	public static Boolean DEFAULT_LOG_POWER = true;
	public static String LOG_PROCESSES = "Log processes";
	public static Boolean DEFAULT_LOG_PROCESSES = true;
	public static String LOG_THREADS = "Log threads";
	public static Boolean DEFAULT_LOG_THREADS = false;
	public static String LOG_PROPS = "Log system properties";
	public static Boolean DEFAULT_LOG_PROPS = true;
	public static String LOG_NETWORK = "Log network info";
	public static Boolean DEFAULT_LOG_NETWORK = true;
	public static String LOG_FILESYSTEM = "Log filesystem info";
	public static Boolean DEFAULT_LOG_FILESYSTEM = true;
	public static String LOG_USAGE = "Log usage stats";
	public static Boolean DEFAULT_LOG_USAGE = true;

	private static final boolean TRACE = false;

	private static Runtime runtime = Runtime.getRuntime();

	private MonitorHandler mHandler = null;
	/**
	 * Set to true in run() under mLockObject, then notified, so a starter thread can wait on
	 * getLockObject() until getHandler() returns a handler.
	 */
	private Boolean mHandlerReady = false;

	private RxLoggerPluginService Pluginservice = null;
	private Object mLockObject = new Object();

	/**
	 * After run() this always ends with "/", so file names can be appended directly.
	 */
	String storage_dir = null; 
	String mainfile = null;

	static private final String COUNT_FILE = "snapshotCount";
	int numFiles = DEFAULT_NUM_FILES;

	Bundle config = null;
	
	private IPrivilegedCommandRunner mProxyRunner = null;
	/**
	 * True only when bindService reported success, until onServiceConnected clears it; run() waits
	 * for its notify only while it is set.
	 */
	private boolean mBindPending = false;
	private Object mProxyBoundLockObj = new Object();

	/**
	 * Open only during GetSnapshot and reset to null in its finally block; stats callbacks check
	 * it for null because they may run after the file is closed.
	 */
	BufferedWriter writer = null;
	
	public static final int TAKE_SNAPSHOT = 0;
	public static final int PUSH_EVENT = 3;
	public static final int STOP = 4;
	
	public static final String EVENT_MSG_KEY = "EventMsg";

	/**
	 * Field initializers run before this body, so mProxyRunnerConnection is already set when
	 * bindService is called. The proxy is bound only when the plugin service is not
	 * system-installed; if binding throws, it is unbound again where it was registered and
	 * commands fall back to runtime.exec.
	 */
	public SnapshotTask(RxLoggerPluginService pluginService) {
		if (!pluginService.SystemInstalled())
		{
			try {
				mBindPending = pluginService.bindService(new Intent(IPrivilegedCommandRunner.class.getName()),
						mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e2) {
				Log.e(TAG, "Could not bind to proxy service");
				// A bind that threw may have registered nothing to unbind.
				try {
					pluginService.unbindService(mProxyRunnerConnection);
				} catch (Exception e3) {
					Log.e(TAG, "Exception unbinding from proxy: " + e3.getMessage());
				}
			}
		}
		Pluginservice = pluginService;
	}

	public void run() {
		Log.d(TAG, "Monitor thread starting");
		// Looper.prepare must come before the handler is built, because a Handler attaches to the
		// current thread's looper.
		Looper.prepare();
		mHandler = new MonitorHandler(this);
		// Settings are read once here; interval, path, file name and file count stay fixed for the
		// life of this thread.
		config = Pluginservice.getConfig();
		mHandler.set_log_interval(config.getInt(LOG_INTERVAL, DEFAULT_LOG_INTERVAL));
		storage_dir = config.getString(LOG_PATH);
		if (storage_dir == null) {
			storage_dir = DEAFULT_LOG_PATH;
		}
		if (!storage_dir.endsWith("/")) {
			storage_dir = storage_dir.concat("/");
		}
		mainfile = config.getString(LOG_FILENAME);
		if (mainfile == null) {
			mainfile = DEFAULT_LOG_FILENAME;
		}
		numFiles = config.getInt(NUM_FILES, DEFAULT_NUM_FILES);
		Log.d(TAG, "Starting Snapshot...");
		// notify wakes a single waiter blocked on getLockObject().
		synchronized(mLockObject) {
			mHandlerReady = true;
			mLockObject.notify();
		}
		
        // wait for the proxy to bind so it's available
        if (mBindPending) {
            // Bounded wait: after a notify or 10 s the loop starts anyway, and with mProxyRunner
            // still null every command takes the runtime.exec path.
            synchronized(mProxyBoundLockObj) {
                try {
                    if (mBindPending) {
                        mProxyBoundLockObj.wait(10000);
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Wait for proxy bind interrupted");
                }
            }
		}
		
		// Blocks handling messages until the looper quits; no snapshot is taken until a
		// TAKE_SNAPSHOT message arrives, after which the handler reschedules itself.
		Looper.loop();

		// A runner that failed its check was already unbound when it connected.
		if (mProxyRunner != null) {
			Pluginservice.unbindService(mProxyRunnerConnection);
		}
		Log.d(TAG, "Monitor thread exiting");
	}

	private void GetSnapshot() {
		if (mainfile != null) {
			// With mainfile "snapshot" and count 7 this yields "snapshot007.txt"; counts run 0 to
			// numFiles - 1.
			String currentFile = mainfile + String.format("%03d",getNextFileCount()) + ".txt";
			String currentFilePath = storage_dir + currentFile;
			File snapshotFile = new File(currentFilePath);
			File parentDir  = snapshotFile.getParentFile();

			// if the directory doesn't exist, create it
			parentDir.mkdirs();

			try {
				// FileOutputStream truncates an existing file, so a reused rotation slot is
				// overwritten. A failed mkdirs surfaces here as an exception caught below.
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(currentFilePath)));

				Date now = new Date();
				writer.write("Date/Time: " + now.toString() + "\r\n");

				StringBuilder log = new StringBuilder();
				log.append("DEVICE: " + Build.DEVICE + "   ");
				log.append("ANDROID VERSION: " + Build.VERSION.RELEASE + "   ");
				log.append("BUILD ID: " + Build.ID + "   ");
				log.append("BOOTLOADER: " + Build.BOOTLOADER + "   ");
				log.append("VERSION.CODENAME: " + Build.VERSION.CODENAME + "   ");
				log.append("\r\n\r\n");
				writer.write(log.toString());

				// get cpu info
				if (config.getBoolean(LOG_CPUINFO, DEFAULT_LOG_CPUINFO)) {
					final String cmd = "top -n 1 -d 1 -m 30 -t";
					// The second argument lets the command go through the privileged proxy when it
					// is bound; false always runs it via runtime.exec.
					runCommand(cmd, false, writer);

					final String cmd2 = "dumpsys cpuinfo";
					runCommand(cmd2, true, writer);
				}

				// get memory info
				if (config.getBoolean(LOG_MEMINFO, DEFAULT_LOG_MEMINFO)) {
					final String cmd = "dumpsys meminfo -a";
					runCommand(cmd, true, writer);
				}

				// get battery/power related info
				if (config.getBoolean(LOG_POWER, DEFAULT_LOG_POWER)) {
					// the battery dump command depends on the API level
					final String batteryCmd = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? "dumpsys batteryinfo":"dumpsys batterystats";
					runCommand(batteryCmd, true , writer);

					final String cmd3 = "cat /proc/wakelocks";
					runCommand(cmd3 , false, writer);

					final String cmd4 = "cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
					runCommand(cmd4 , false, writer);
				}

				// get process info
				if (config.getBoolean(LOG_PROCESSES, DEFAULT_LOG_PROCESSES)) {
					final String cmd = "ps -p";
					runCommand(cmd, false,  writer  );
				}

				// get thread info
				if (config.getBoolean(LOG_THREADS, DEFAULT_LOG_THREADS)) {
					final String cmd = "ps -t -p -P";
					runCommand(cmd, false, writer);
				}

				// get system property info
				if (config.getBoolean(LOG_PROPS, DEFAULT_LOG_PROPS)) {
					final String cmd = "getprop";
					runCommand(cmd, false, writer);
				}

				// get network info
				if (config.getBoolean(LOG_NETWORK, DEFAULT_LOG_NETWORK)) {
					final String cmd = "netcfg";
					runCommand(cmd, false, writer);

					final String cmd2 = "cat /proc/net/route";
					runCommand(cmd2, false, writer);

					final String cmd3 = "dumpsys connectivity";
					runCommand(cmd3, true, writer);

					final String cmd4 = "dumpsys wifi";
					runCommand(cmd4, true, writer);
					
					GetAppNetworkUsage(writer);
				}

				// get file system info
				if (config.getBoolean(LOG_FILESYSTEM, DEFAULT_LOG_FILESYSTEM)) {
					final String cmd = "df";
					runCommand(cmd, false, writer);
					
					GetAppsDiskUsage();
				}

				// get usage stats info
				if (config.getBoolean(LOG_USAGE, DEFAULT_LOG_USAGE)) {
					final String cmd = "dumpsys usagestats";
					runCommand(cmd, true, writer);
				}
				// Reached only if no section threw; runCommand catches its own exceptions, so one
				// failing command does not stop the rest.
				Pluginservice.publishLogMessage("Created " + currentFile);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception writing snapshot file:" + e.getMessage());
			}
			finally {
				try{
					if(null != writer){
						writer.close();
					}
				}catch(IOException e){
					Log.e(TAG, "Exception closing snapshot file:" + e.getMessage());
				}
				// Clearing the field lets late package-stats callbacks see that the file is
				// closed.
				writer = null;
			}
		}
	}

	/**
	 * Runs cmd and appends its text output to writer as a block headed by cmd itself.
	 */
	private void runCommand(String cmd, Boolean noSu, Writer writer) {
		Process proc = null;
		BufferedReader reader = null;
		int pid = -1;

		try {
			// The proxy path needs both a bound runner and noSu; it waits up to 3000 ms for the
			// process, then reads its output by pid.
			if (mProxyRunner != null && noSu) {
				pid = mProxyRunner.execute(cmd);
				if (pid == -1) {
					throw new IOException("Exception launching process for cmd: " + cmd);
				}

				mProxyRunner.wait(pid , 3000 /*ms*/);
				reader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, pid));
			}
			else {
				proc = runtime.exec(cmd);
				reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			}

			String read;
			StringBuilder report = new StringBuilder();
			// The header line makes report non-empty, so the command name and a blank line are
			// written even when the command printed nothing.
			report.append(cmd + "\r\n");
			while ((read = reader.readLine()) != null) {
				report.append(read + "\r\n");
			}
			if (report.length() > 0) {
				report.append("\r\n");
				writer.write(report.toString());
			}
		} catch (Exception t) {
			Log.e(TAG, "Exception:" + t.getMessage() + " during snapshot: " + cmd, t);
		} finally {
			if (proc != null) {
				try {
					// exitValue throws IllegalThreadStateException while the process still runs;
					// waitFor then blocks until it ends, and destroy follows either way.
					proc.exitValue();
				} catch (IllegalThreadStateException t) {
					try {
						proc.waitFor();
					} catch (InterruptedException e) {
					}
				}
				proc.destroy();
			}
			else {
				// For proxy-run commands the pid is released through the runner with a 100 ms
				// argument; errors are ignored.
				if (pid != -1 && mProxyRunner != null) {
					try {
						mProxyRunner.exit(pid , 100);
					} catch (Exception e) {}
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
				reader = null;
			}
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Holds the task through a WeakReference and drives the snapshot schedule on the task's
	 * looper.
	 */
	static class MonitorHandler extends Handler {
		private final WeakReference<SnapshotTask> mMonitorTask;
		private int log_interval = DEFAULT_LOG_INTERVAL;

		public MonitorHandler(SnapshotTask Snapshot) {
			mMonitorTask = new WeakReference<SnapshotTask>(Snapshot);
		}

		public void set_log_interval(int interval) {
			log_interval = interval;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TAKE_SNAPSHOT:
				Log.d(TAG, "TAKE_SNAPSHOT");
				SnapshotTask mMonitorTask = this.mMonitorTask.get();
				mMonitorTask.GetSnapshot();

				Message writeDataMessage = new Message();
				writeDataMessage.what = TAKE_SNAPSHOT;
				// The next snapshot is queued after this one finishes, so the real period is
				// log_interval plus the time a snapshot takes.
				this.sendMessageDelayed(writeDataMessage, log_interval);
				break;
			case PUSH_EVENT:
				Log.d(TAG, "Got push event message: " + msg.getData().getString(EVENT_MSG_KEY));
				break;
			case STOP:
				Log.d(TAG, "STOP");
				getLooper().quit();
				break;
			default:
				break;
			}
		}
	}

	// Get the next snapshot number in the rotation and store it in the count file
	private int getNextFileCount() {
		// A missing file leaves -1; unparseable text throws NumberFormatException, which the inner
		// catch does not handle, so the outer catch also leaves -1, and the increment below turns
		// either into 0.
		int lastSnapshot = -1;
		try {
			InputStreamReader reader = new InputStreamReader(Pluginservice.openFileInput(COUNT_FILE));
			char buf[] = new char[64];

			try {
				int numChars;
				if (0 < (numChars = reader.read(buf))) {
					lastSnapshot = Integer.parseInt(new String(buf, 0, numChars));
				}
			}
			catch(IOException e) {
				Log.d(TAG, "Error reading count file");
			}
			finally {
				try { reader.close(); } catch (IOException ignore) {}
			}
		}
		catch (Exception e) {
			Log.d(TAG, "Couldn't open count file, creating new");
		}

		lastSnapshot++;
		// Example: stored 95 with numFiles 96 becomes 96 and wraps to 0.
		if (lastSnapshot >= numFiles) {
			lastSnapshot = 0;
		}

		OutputStreamWriter writer = null;
		try {
			// MODE_PRIVATE replaces the file's contents, so it only ever holds the latest number.
			writer = new OutputStreamWriter(Pluginservice.openFileOutput(COUNT_FILE, Context.MODE_PRIVATE));
			writer.write(Integer.toString(lastSnapshot)); 
		}
		catch (Exception e) {
			Log.e(TAG, "Exception writing count file", e);
		}
		finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException ignore) {}
			}
		}

		Log.i(TAG, "Next snapshot: " + lastSnapshot);

		return lastSnapshot;
	}

	/**
	 * Quits the looper directly from the calling thread instead of posting STOP.
	 */
	public void requestStop() {
		mHandler.getLooper().quit();		   
	}

	public Boolean isHandlerReady() {
		return mHandlerReady;
	}
	public Object getLockObject() {
		return mLockObject;
	}

	/**
	 * Returns -1 when writer is null, otherwise 0 after writing one CSV row per running process
	 * with the total received and sent bytes TrafficStats reports for its uid; processes sharing a
	 * uid show identical numbers.
	 */
	private int GetAppNetworkUsage(final BufferedWriter writer) {
		if( null != writer){
			ActivityManager activityManager = (ActivityManager)Pluginservice.getSystemService(Service.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			int max = procInfos.size();
			class ProcList
			{
				String appName;
				long bytesReceived;
				long bytesSent;
			}
			ProcList[] myProcList = new ProcList[max];
			for(int i =0;i<max;i++)
			{
				myProcList[i] = new ProcList();
			}
			int uid;
			for(int i=0;i<max;i++)
			{
				uid = procInfos.get(i).uid;
				myProcList[i].appName = procInfos.get(i).processName;
				myProcList[i].bytesReceived = TrafficStats.getUidRxBytes(uid);
				myProcList[i].bytesSent = TrafficStats.getUidTxBytes(uid);
			}
			
			String report;
			try {
				writer.write("Application,Rx Bytes,Tx Bytes\r\n");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			for(int i =0;i<max;i++)
			{
				report = myProcList[i].appName+","+myProcList[i].bytesReceived+","+myProcList[i].bytesSent+"\r\n";
				try {
					writer.write(report);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			try {
				writer.write("\r\n");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return 0;
		}
		return -1;
	}
	
	int numOfPkgs=0;
	/**
	 * Asks PackageManager for each installed package's sizes through the getPackageSizeInfo method
	 * found by reflection; results come back asynchronously in observer callbacks, which a fair
	 * one-permit semaphore serializes as they write CSV rows to the writer field.
	 */
	private int GetAppsDiskUsage()
	{
		PackageManager pm = Pluginservice.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        
        final Semaphore codeSizeSemaphore = new Semaphore(1, true);
        
        numOfPkgs = 0;
        
        try {
			writer.write("\r\nPkg,Code,Data,Cache\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
	        for (ApplicationInfo packageInfo : packages) {
		        try {
		        	final Method getPackageSizeInfo = pm.getClass().getMethod( "getPackageSizeInfo", 
		        	    String.class, IPackageStatsObserver.class );
		        	
		        	      // Counted before the call is made; each callback decrements it and the
		        	      // one that brings it to zero notifies on Pluginservice to wake the wait
		        	      // below.
		        	      numOfPkgs++;
		        	      getPackageSizeInfo.invoke( pm, packageInfo.packageName,
		        	        new IPackageStatsObserver.Stub() {		            
		        	          public void onGetStatsCompleted( PackageStats pStats, boolean succeeded ) 
		        	              throws RemoteException {
		        	        	  
		        	        	  try {
									codeSizeSemaphore.acquire();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		        	        	  
		        	        	  String report;
			        	          try {
			        	        	  // Read once, since GetSnapshot may null the field meanwhile.
			        	        	  BufferedWriter out = writer;
			        	        	  if(null != out)
			        	        	  {
			        	        		 report = pStats.packageName+","+pStats.codeSize+","+pStats.dataSize+","+pStats.cacheSize+"\r\n";
	
			        	        		  out.write(report);
			        	        	  }
								  } catch (IOException e) {
									e.printStackTrace();
								  }
			        	          
			        	          numOfPkgs--;
			        	          
			        	          if(numOfPkgs==0)
			        	          {	
			        	        	  synchronized(Pluginservice)
			        	        	  {
			        	        		  Pluginservice.notify();
			        	        	  }
			        	          }
			        	          
			        	          codeSizeSemaphore.release();
			        	        }
			        	      } 
			        	   );	        
			        	 
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} 
	        }
	        try {
	        	synchronized(Pluginservice)
	        	{
	        		// Waits at most 1000 ms; callbacks arriving later still write while the file
	        		// is open and skip writing once GetSnapshot has nulled the writer.
	        		Pluginservice.wait(1000);
	        	}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
	
	       
			try {
				writer.write("\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	    return 0;
	}
	
	// The interface to the proxy service
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "SnapshotTask::onServiceConnected");
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			if (mProxyRunner != null) {
				// try using the service and if it doesn't work, just unbind
				try {
		            int pid = mProxyRunner.execute("/system/bin/date");
					if (pid == -1) {
						mProxyRunner = null;
						Pluginservice.unbindService(mProxyRunnerConnection);
					} else {
						Log.d(TAG, "INFO: mProxyRunner connected");
					}
				} catch (RemoteException e) {
					mProxyRunner = null;
					Pluginservice.unbindService(mProxyRunnerConnection);
				}
				// If run is not waiting yet, the cleared flag tells it not to.
				synchronized(mProxyBoundLockObj) {
					mBindPending = false;
		            mProxyBoundLockObj.notify();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the runner makes later commands fall back to runtime.exec.
			mProxyRunner = null;
		}
	};



}
