/*
 * Runs kernel log capture on a separate KernelLogTask thread driven by handler messages. onCreate
 * starts binding the privileged command runner and records whether the request was accepted, and
 * waitForProxyBind later blocks up to a timeout until the connection callback signals a lock.
 * pluginInit registers the settings and copies the klogger asset into the app data directory once.
 * pluginStart waits for the bind, starts a fresh thread, and waits until its handler exists; when
 * enabled it sends SET_KLOGGER with the klogger path, then START. pluginStop sends STOP.
 */
package com.zalvidor.rxlogger.kernellogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.main.LogFileHandler;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class KernelLogPlugin extends RxLoggerPluginService
{
	public static final String TAG = "RxLoggerKernelLogPlugin";
	/**
	 * Key under which pluginStart sends mKLoggerFileName in the SET_KLOGGER bundle.
	 */
	public final static String KLOGGER_FILENAME_KEY = "KLogger filename"; // bundle key: where to find the klogger binary

	/**
	 * Replaced on each pluginStart; pluginStop uses it to send STOP.
	 */
	private KernelLogTask mMonitorThread = null;
	/**
	 * Set in pluginInit to the data directory plus /klogger; stays null if that directory cannot
	 * be found.
	 */
	public String mKLoggerFileName = null;
	
	/*************************************************************
	 * Reference to the local Proxy runner binder class:
	 *************************************************************/
	private IPrivilegedCommandRunner mProxyRunner = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Bind to the privileged command runner so we can use the kernel commands:
		boolean proxyResult = false;
		try
		{
			proxyResult = bindService(new Intent(IPrivilegedCommandRunner.class.getName()), mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
		// Records only that the bind request was accepted; onDestroy unbinds and waitForProxyBind
		// waits only when it is true.
		mBindPending = proxyResult;
		Log.i(TAG, "Pending priv cmd runner:" + mBindPending);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "Release connection to the priv cmd runner:" + mBindPending);
		// Unbinding is skipped when the bind was never accepted; any exception from unbindService
		// is logged, not thrown.
		if (mBindPending)
		{
			try 
			{
				unbindService(mProxyRunnerConnection);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception unbinding from proxy: " + e.getMessage());
			}
		}
	}

	public IPrivilegedCommandRunner getPrivilegedCommandRunner()
	{
		// Null until the connection arrives and again after a disconnect, so callers must check
		// it.
		return mProxyRunner;
	}
	
	/**
	 * Called when plugin first created
	 */
	@Override
	public void pluginInit()
	{
		addConfigBoolean("Enable Plugin", false);
		addConfigString("Log Path", KernelLogTask.DEFAULT_LOG_PATH);
		addConfigString("Kernel Log Filename", "KLog");
		addConfigInt("Max Kernel Log Size (KB)", LogFileHandler.DEFAULT_MAX_SIZE);			// Kernel Log Max file size in KBytes
		addConfigInt("Kernel Log Interval (msec)", KernelLogTask.DEFAULT_LOG_INTERVAL);		// time between kernel log snapshots in milliseconds
		addConfigInt("Kernel Log File Count", LogFileHandler.DEFAULT_COUNT);	// Maximum number of kernel log files.

		String appPath = null;
		try
		{
			// Data directory of this package; the klogger binary is placed there.
			appPath = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
			Log.d(TAG, "App path is: " + appPath);
		} catch (PackageManager.NameNotFoundException nnfe)
		{
			Log.e(TAG, "Error getting app path", nnfe);
		}
		
		if(appPath != null && appPath.length() > 0){
			// extract klogger to app directory
			mKLoggerFileName = appPath + "/klogger";
			File kloggerFile = new File(mKLoggerFileName);
			// Extracted only once; an existing file is kept as it is.
			if (!kloggerFile.exists())
			{		
				try 
				{
					Log.d(TAG, "klogger not found, extracting...");
					InputStream is = getAssets().open("klogger");
					FileOutputStream fos;
					
					fos = new FileOutputStream(mKLoggerFileName);
					// Copied until the end of the asset, since one read may return only part of it.
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					Log.d(TAG, "Done extracting klogger");
				} 
				catch (Exception e)
				{
					Log.e(TAG, "Error opening klogger asset", e);
					// A partial binary is removed, so the next init extracts it again.
					kloggerFile.delete();
				}
			}
			else
			{
				Log.d(TAG, "klogger already exists");
			}
		}
	}

	public String getPluginName()
	{
		return "KernelLog";
	}

	/**
	 * Called when service starting
	 */
	@Override
	public void pluginStart(Bundle startExtras)
	{
		publishLogMessage("Kernel Log Plugin Starting");
		
		// Waits up to 500 ms for the runner; the plugin carries on without it and only logs a
		// warning.
		if (!waitForProxyBind(500))
		{
			Log.w(TAG, "No Command Runner!");
		}
		
		joinOnMonitor(1000);
	
		Log.d(TAG, "Starting monitor thread (curr:" + mMonitorThread + ")");
		// A new thread is created on every start; the previous one is only logged by
		// joinOnMonitor, not stopped here.
		mMonitorThread = new KernelLogTask(this);
		mMonitorThread.start();
	
		Log.d(TAG, "Waiting for monitor thread...");
		
		// Wait for the handler to be initialized before sending the message!
		synchronized(mMonitorThread.getLockObject()) 
		{
			while(!mMonitorThread.isHandlerReady())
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
		
		// The enable flag is read twice; SET_KLOGGER with the klogger path is queued before START,
		// so the task gets the path before it starts.
		if (getConfig().getBoolean("Enable Plugin", false))
		{
			// Send the klogger update before the start:
			Message filenameMsg = Message.obtain(null, KernelLogTask.SET_KLOGGER);
			Bundle filenameBundle = new Bundle();
			filenameBundle.putString(KLOGGER_FILENAME_KEY, mKLoggerFileName);
			filenameMsg.setData(filenameBundle);
				
			mMonitorThread.getHandler().sendMessage(filenameMsg);
		}
		
		// start the kernel log monitor
		if (getConfig().getBoolean("Enable Plugin", false))
		{
			Message startMsg = Message.obtain(null, KernelLogTask.START);
			mMonitorThread.getHandler().sendMessage(startMsg);
		}
	}

	/**
	 * Called when service stopped
	 */
	@Override
	public void pluginStop()
	{
		if (mMonitorThread != null)
		{
			Log.d(TAG, "Got message to stop from main.");

			// Tell the running thread to stop:
			Message stopMsg = Message.obtain(null, KernelLogTask.STOP);
			// The handler exists here because pluginStart, the only place mMonitorThread is set,
			// waited for it.
			mMonitorThread.getHandler().sendMessage(stopMsg);
			joinOnMonitor(1000);
		}
	}

	/**
	 * Called when plugin deleted.
	 */
	@Override
	public void pluginDeinit()
	{
		
	}

	/**
	 * Logs the state of the monitor thread; the time out is not used.
	 * @param timeOut
	 */
	void joinOnMonitor(int timeOut)
	{
		// Does not join or wait: it reads isAlive, reads it again right away only when the thread
		// was alive, then logs both with the elapsed time.
		final long startTime = SystemClock.uptimeMillis();
		
		boolean wasAlive = false;
		boolean isAlive = false;
		if (mMonitorThread != null)
		{
			wasAlive = mMonitorThread.isAlive();
			if (wasAlive)
			{
				isAlive = mMonitorThread.isAlive();
			}
		}
		final long endTime = SystemClock.uptimeMillis();
		Log.i(TAG, "join on task:" + mMonitorThread + " (was alive:" + wasAlive + " is alive:" + isAlive + ") took " + (endTime - startTime) + "ms ");
	}
	
	
	/*************************************************************
	 * Binder interfaces to access the priv command runner service:
	 *************************************************************/
	private boolean mBindPending = false;
	/**
	 * Shared monitor: the connection callback notifies on it, and waitForProxyBind waits on it.
	 */
	private Object mProxyBoundLockObj = new Object();
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			Log.i(TAG, "mProxyRunner connected to:" + className.toString());
			synchronized (mProxyBoundLockObj) 
			{
				mProxyBoundLockObj.notifyAll();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.i(TAG, "mProxyRunner disconnected from:" + className.toString());
			// After a disconnect, getPrivilegedCommandRunner returns null until the service
			// reconnects.
			mProxyRunner = null;
		}
	};
	
	
	boolean waitForProxyBind(int timeOut)
	{
		boolean bound = false;
		if (mBindPending)
		{
			synchronized(mProxyBoundLockObj) 
			{
				final long startTime = SystemClock.uptimeMillis();
				
				// Checked under the lock, so a connection that already arrived is not waited for;
				// otherwise waits until notified or until timeOut ms pass.
				if (mProxyRunner == null)
				{
					try
					{
						mProxyBoundLockObj.wait(timeOut);
					} 
					catch (InterruptedException e)
					{
						Log.w(TAG, "Wait for proxy bind interrupted");
					}
				}
				
				final long endTime = SystemClock.uptimeMillis();
				Log.i(TAG, "Proxy bind took: " + (endTime - startTime) + " ms - proxy:" + mProxyRunner);
			}
			// False when no bind was accepted, or when the runner is still null after the wait,
			// whether by timeout or interrupt.
			bound = (mProxyRunner != null);
		}
		
		return (bound);
	}
	
}
