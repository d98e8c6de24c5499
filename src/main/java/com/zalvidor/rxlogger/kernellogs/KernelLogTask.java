/*
 * Worker thread of the kernel log plugin. run() reads the plugin's settings, signals readiness on
 * the lock object and loops on its handler. SET_KLOGGER gives the klogger path, START starts
 * klogger (through the privileged command runner when it is bound) and then, every interval, moves
 * the output waiting into rotating text files. STOP ends klogger, closes the file and quits.
 */
package com.zalvidor.rxlogger.kernellogs;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.main.LogFileHandler;
import com.zalvidor.rxlogger.main.ProxyRunnerReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * DEFAULT_LOG_PATH is computed once, when the class loads, and run uses it only when the "Log
 * Path" setting is absent.
 */
class KernelLogTask extends Thread
{
	public static final String TAG = "KernelLogTask";
	public static final String DEFAULT_LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/";

	public static final int START = 0;
	public static final int STOP = 1;
	public static final int SET_KLOGGER = 2;
	/**
	 * WRITE is private because only MonitorHandler posts it, to itself, after START and after each
	 * WRITE; this is what makes the periodic write loop.
	 */
	private static final int WRITE = 3;

	public static final int DEFAULT_LOG_INTERVAL = 30000;
	/**
	 * writeLog stops reading once its buffer passes 1024 * 1024 = 1,048,576 chars, and the rest of
	 * the output waits in the reader for the next WRITE.
	 */
	public static final int DEFAULT_BUFFER_MAX = 1024 * 1024;

	private KernelLogPlugin mPlugin;
	private MonitorHandler mHandler = null;
	/**
	 * run sets this to true under mLockObject after mHandler exists and the settings are read. A
	 * caller that waits on getLockObject until isHandlerReady returns true can then use getHandler
	 * without getting null.
	 */
	private Boolean mHandlerReady = false;
	private Object mLockObject = new Object();

	/**
	 * Stays null until SET_KLOGGER arrives. A START before that only logs an error, mReader stays
	 * null, and every later WRITE returns at once.
	 */
	private String mKLoggerFileName = null;
	private String mLogFile = null;
	private int mLogCount = 2;
	private int mLogSize = LogFileHandler.DEFAULT_MAX_SIZE;
	private int mInterval = DEFAULT_LOG_INTERVAL;

	private LogFileHandler mLog = null;
	private BufferedReader mReader = null;
	private Process mProcess = null;
	/**
	 * -1 means no klogger process was started through the runner; stopKLogger checks this before
	 * calling exit.
	 */
	private int mPid = -1;
	private IPrivilegedCommandRunner mProxyRunner = null;

	public KernelLogTask(KernelLogPlugin plugin)
	{
		mPlugin = plugin;
	}

	static class MonitorHandler extends Handler
	{
		/**
		 * The handler holds the task only weakly, so queued messages do not keep it reachable;
		 * once it is collected, messages are dropped.
		 */
		private final WeakReference<KernelLogTask> mTask;

		public MonitorHandler(KernelLogTask task)
		{
			mTask = new WeakReference<KernelLogTask>(task);
		}

		@Override
		public void handleMessage(Message msg)
		{
			KernelLogTask task = mTask.get();
			if (task == null)
			{
				return;
			}
			switch (msg.what)
			{
				case SET_KLOGGER:
					// Must arrive before START, because startKLogger reads the path only once.
					task.mKLoggerFileName = msg.getData().getString(KernelLogPlugin.KLOGGER_FILENAME_KEY);
					break;
				case START:
					task.startKLogger();
					// The first WRITE comes one interval after START, which is 30 s with the
					// default of 30000 ms.
					sendMessageDelayed(Message.obtain(null, WRITE), task.mInterval);
					break;
				case WRITE:
					task.writeLog();
					// Each WRITE reposts itself, so writes continue every mInterval until STOP
					// removes the one that is pending.
					sendMessageDelayed(Message.obtain(null, WRITE), task.mInterval);
					break;
				case STOP:
					Log.d(TAG, "STOP");
					// Removing the pending WRITE before quit leaves no further write queued. quit
					// makes Looper.loop in run return, and run then calls stopKLogger on this
					// thread.
					removeMessages(WRITE);
					getLooper().quit();
					break;
			}
		}
	}

	@Override
	public void run()
	{
		Log.d(TAG, "Worker thread starting");
		// The Handler binds to the looper of the thread that creates it, so prepare must run
		// before MonitorHandler is built.
		Looper.prepare();
		mHandler = new MonitorHandler(this);

		Bundle config = mPlugin.getConfig();
		String path = config.getString("Log Path");
		if (path == null)
		{
			path = DEFAULT_LOG_PATH;
		}
		// Without the slash, path and filename would run together; for example "/sdcard/logs" +
		// "KLog" becomes "/sdcard/logs/KLog".
		if (!path.endsWith("/"))
		{
			path = path.concat("/");
		}
		String filename = config.getString("Kernel Log Filename");
		if (filename == null)
		{
			filename = "KLog";
		}
		// This is a base name only: LogFileHandler adds an index and ".txt", giving for example
		// ".../RxLogger/KLog0.txt".
		mLogFile = path + filename;
		mLogSize = config.getInt("Max Kernel Log Size (KB)", LogFileHandler.DEFAULT_MAX_SIZE);
		mInterval = config.getInt("Kernel Log Interval (msec)", DEFAULT_LOG_INTERVAL);
		mLogCount = config.getInt("Kernel Log File Count", LogFileHandler.DEFAULT_COUNT);

		// Readiness is published only after every setting above is read, so a starter that wakes
		// on notify sees the final interval, size and count.
		synchronized (mLockObject)
		{
			mHandlerReady = true;
			mLockObject.notify();
		}

		Looper.loop();

		stopKLogger();
		Log.d(TAG, "Worker thread exiting");
	}

	/**
	 * klogger is extracted without a run bit, so it is made executable before it is started.
	 */
	private void startKLogger()
	{
		if (mKLoggerFileName == null)
		{
			Log.e(TAG, "No klogger to start");
			return;
		}
		// A new LogFileHandler is made on each START, with no header line and the ".txt"
		// extension.
		mLog = new LogFileHandler(mLogFile, null, ".txt", mLogCount, mLogSize);
		mProxyRunner = mPlugin.getPrivilegedCommandRunner();
		try
		{
			if (mProxyRunner != null)
			{
				// The chmod runs as its own runner process, and its pid is handed to exit before
				// klogger is launched.
				mProxyRunner.exit(mProxyRunner.execute("chmod 744 " + mKLoggerFileName), 1000);
				mPid = mProxyRunner.execute(mKLoggerFileName);
				// When execute returns -1, mReader stays null and writeLog does nothing.
				if (mPid != -1)
				{
					mReader = new BufferedReader(new ProxyRunnerReader(mProxyRunner, mPid));
				}
			}
			else
			{
				// waitFor holds back the start of klogger until chmod has finished.
				Runtime.getRuntime().exec(new String[] {"chmod", "744", mKLoggerFileName}).waitFor();
				// Merging stderr into stdout lets one reader collect both streams, so the error
				// pipe is never left unread.
				mProcess = new ProcessBuilder(mKLoggerFileName).redirectErrorStream(true).start();
				mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception starting klogger", e);
		}
	}

	private void writeLog()
	{
		if (mReader == null)
		{
			return;
		}
		StringBuilder log = new StringBuilder();
		try
		{
			String line;
			// ready is checked before readLine, so the loop reads only the output already waiting
			// and does not hold the handler thread waiting for more.
			while (mReader.ready() && (line = mReader.readLine()) != null)
			{
				log.append(line + "\r\n");
				if (log.length() > DEFAULT_BUFFER_MAX)
				{
					break;
				}
			}
			mLog.publish(log.toString());
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error writing kernel log", e);
		}
	}

	/**
	 * Steps run in order: end the process, close the reader, then close the log file. Each field
	 * is reset to null or -1, so a second call does nothing.
	 */
	private void stopKLogger()
	{
		if (mProcess != null)
		{
			mProcess.destroy();
			mProcess = null;
		}
		if (mPid != -1 && mProxyRunner != null)
		{
			try
			{
				mProxyRunner.exit(mPid, 100);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception ending klogger", e);
			}
			mPid = -1;
		}
		if (mReader != null)
		{
			try
			{
				mReader.close();
			}
			catch (Exception e)
			{
			}
			mReader = null;
		}
		if (mLog != null)
		{
			mLog.close();
			mLog = null;
		}
	}

	/**
	 * Returns null until run has created the handler; check isHandlerReady first.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}

	public Boolean isHandlerReady()
	{
		return mHandlerReady;
	}

	public Object getLockObject()
	{
		return mLockObject;
	}
}
