/*
 * Watches the directory of the system ANR stack trace file and copies each trace written there
 * into a configurable log folder. pluginStart binds the privileged command runner, and the
 * connection callback runs anrLogic. anrLogic reads the trace path from the
 * dalvik.vm.stack-trace-file property, has the runner create and open up the trace directory, and
 * starts a FileObserver on it. Events are debounced: each one restarts a timer, and only after
 * ANR_DEBOUNCE_DELAY quiet milliseconds are the collected names copied, skipping files over the
 * size limit. pluginStop stops the observer and unbinds the runner.
 */
package com.zalvidor.rxlogger.anrplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ANRPlugin extends RxLoggerPluginService
{

	public final static String TAG = "ANRPlugin";

	/**
	 * Built once at class load from external storage; the trailing slash lets a file name be
	 * appended directly.
	 */
	public final static String ANR_DEFAULT_LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/anr/";
	/**
	 * In KB; every comparison multiplies it by 1024 before checking File.length().
	 */
	public final static int ANR_DEFAULT_LOG_SIZE = 5 * 1024;				//ANR log file size in KBytes
	
	/**
	 * Used both as the label and as the key passed to addConfigString and getConfig().getString.
	 */
	public final static String ANR_LOG_DIR = "Log path";					//[config string] 		save ANR file to this path
	public final static String ANR_LOG_SIZE = "Max file size (KB)";			//[config int] 			max size of a single ANR file
	
	/**
	 * In milliseconds; each new event reschedules the copy, so a trace written in several bursts
	 * is copied once, 3000 ms after the last write.
	 */
	public final static int ANR_DEBOUNCE_DELAY = 3000;					// use this to create a delay before we package ANR log

	/**
	 * Created only once the proxy connects, so it stays null if binding fails; pluginStop checks
	 * for that.
	 */
	FileObserver mFileObserver = null;
	private IPrivilegedCommandRunner mProxyRunner = null;
	/**
	 * Whether pluginStart's bind was accepted, so pluginStop has a binding to release.
	 */
	private boolean mProxyBound = false;

	@Override
	public String getPluginName()
	{
		return "ANRPlugin";
	}

	@Override
	public void pluginInit()
	{
		addConfigString(ANR_LOG_DIR, ANR_DEFAULT_LOG_DIR);
		addConfigInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE);
	}

	@Override
	public void pluginDeinit()
	{
	}

	/**
	 * Called when service starting
	 */
	@Override
	public void pluginStart(Bundle intentBundle)
	{
		publishLogMessage("ANR plugin starting");
		Log.d(TAG,"fetching the ProxyRunner !");
		// Binding is asynchronous; the rest of the setup happens in
		// mProxyRunnerConnection.onServiceConnected, not here.
		boolean proxyBinded = bindServices();
		mProxyBound = proxyBinded;
		if(!proxyBinded)
		{
			Log.e(TAG, "Could not bind to the Privileged service!");
			stopSelf();
		}
	}

	/**
	 * status is the result of wait4service; on false the plugin stops itself instead of watching.
	 */
	private void anrLogic(boolean status){
		if(!status){
			Log.e(TAG,"Proxy Service Not Connected..Exiting Plugin");
			stopSelf();
		}
		else{

			Process suProcess = null;
			String ANRPath = null;

			try
			{
				// get the property for the ANR trace filename:
				suProcess = Runtime.getRuntime().exec("getprop dalvik.vm.stack-trace-file");
				suProcess.waitFor();
				BufferedReader suReader = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));
				ANRPath = suReader.readLine();
				suReader.close();
			}
			catch (Exception exc)
			{
				Log.e(TAG, "Could not read the ANR trace path", exc);
			}
			if (suProcess != null)
			{
				suProcess.destroy();
			}

			// do we have an ANR filename? getprop prints an empty line for an unset property.
			if (ANRPath != null && ANRPath.length() > 0)
			{
				Log.d(TAG, "ANR filename: " + ANRPath);
				File anrFile = new File(ANRPath);

				Log.d(TAG, "ANR path: " + anrFile.getParent());

				//make sure we have that folder
				if (mProxyRunner != null) 
				{
					// integers for executing our commands:
					int iCmdResult;
					try
					{
						// Create the output path if it isn't there already.
						iCmdResult = mProxyRunner.execute("mkdir " + anrFile.getParentFile());
						mProxyRunner.exit(iCmdResult, 1000);
						// Let everyone read the traces so this plugin can copy them; write access is
						// left as it is.
						iCmdResult = mProxyRunner.execute("chmod -R a+rX " + anrFile.getParentFile());
						mProxyRunner.exit(iCmdResult, 1000);
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}

				// drop the trace file if it is over the size limit
				if(anrFile.length() > getConfig().getInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE)*1024){
					anrFile.delete();
				}

				// watch the trace directory for written or moved-in files; a reconnection replaces
				// the observer of the earlier connection
				if (mFileObserver != null)
				{
					mFileObserver.stopWatching();
				}
				mFileObserver = new FileObserver(anrFile.getParent(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)
				{
					
					// Names reported since the last copy, held without duplicates; shared between
					// onEvent and the timer task, which clears it after copying. Both hold its lock,
					// so a name reported during a copy waits and is copied by the next timer.
					private ArrayList<String> fileNames = new ArrayList<String>();
					// Pending debounce timer, or null when no copy is scheduled.
					private Timer timer = null;
					
					@Override
					public void onEvent(int event, String path)
					{
						Log.d(TAG,"Received file observer event: " + String.format("%08X", event) + " path: " + path);
						
						// event is a bit mask, so each flag is tested with &; other events are
						// only logged.
						if (	((event & FileObserver.CLOSE_WRITE) > 0) ||
								((event & FileObserver.MOVED_TO) > 0)	)
						{
							Log.d(TAG, "Detected ANR activity: " + path);

							// cancel the old timer
							if (timer != null)
							{
								// Cancelling drops the pending copy, so a run of events keeps
								// pushing the copy back until writes stop.
								timer.cancel();
								timer = null;
							}
							
							// The same file may close several times; it is queued once and copied
							// in whatever state it has when the timer fires.
							synchronized (fileNames) {
								if(!fileNames.contains(path)){
									Log.d(TAG,"Adding path to list");
									fileNames.add(path);
								}
							}
							
							timer = new Timer();
							
							// set up a timer
							timer.schedule(new TimerTask(){
								
								@Override
								public void run(){
									Log.d(TAG,"Running ANR task");
									
									synchronized (fileNames) {
										for(String name : fileNames){
										
											InputStream  in = null;
											OutputStream out = null;
										
											// The path from the observer is relative to the watched
											// directory, so it is joined to that directory here.
											String inputFile = anrFile.getParent();
										
											if(!inputFile.endsWith("/")){
												inputFile = inputFile.concat("/");
											}
										
											inputFile = inputFile.concat(name);
										
											File anrFile = new File(inputFile);
											// A file over the limit is skipped, not truncated; the
											// other queued files are still copied.
											if(anrFile.length() > getConfig().getInt(ANR_LOG_SIZE, ANR_DEFAULT_LOG_SIZE)*1024){
												Log.d(TAG,"ANR filesize greater than limit");
												continue;
											}
										
											try 
											{
									    
										    in = new FileInputStream(inputFile);
									    
										    String outputFile = getConfig().getString(ANR_LOG_DIR);
										    // Falls back to the default folder when no log path is
										    // configured.
										    if (outputFile == null)
											{
												outputFile = ANR_DEFAULT_LOG_DIR;
											}
										
											if(!outputFile.endsWith("/")){
												outputFile = outputFile.concat("/");
											}
										
											outputFile = outputFile.concat(name);
										
											Log.d(TAG,"outputFile: "+outputFile);
										
											// make sure the output directory exists
											File f = new File(outputFile);
											// Creates the destination folder on first use.
											f.getParentFile().mkdirs();

										    out = new FileOutputStream(outputFile);
									    
										    byte[] buf = new byte[1024];
										    int len;
										    // Copies in 1 KB chunks until read signals the end of the
										    // file.
										    while ((len = in.read(buf)) > 0) 
										    {
										        out.write(buf, 0, len);
										    }
									    
										    publishLogMessage("ANR detected: " + outputFile);
									    
									    
										    }
										    catch (Exception exc) {
										    	Log.e(TAG,"Exception copying ANR file:" + exc.getMessage());
										    }
										    finally 
										    {
										    	if (in != null) try {in.close();} catch (IOException e) {}
										    	if (out != null) try {out.close();} catch (IOException e) {}
										    }
										}
										// Clearing after the loop means the next burst starts with an
										// empty list.
										fileNames.clear();
										timer = null;
									}
								}
							}, ANR_DEBOUNCE_DELAY);
						}
					}};
					// Reached only when the trace path was found, so no observer exists otherwise.
					mFileObserver.startWatching();
			}
		}
	}

	/**
	 * Cancel the mFileObserver, so it doesn't interfere with the persistent logic
	 */
	@Override
	public void pluginStop()
	{
		if (mFileObserver != null)
		{
			mFileObserver.stopWatching();
		}
		// The next pluginStart binds again.
		if (mProxyBound)
		{
			unbindService(mProxyRunnerConnection);
			mProxyBound = false;
		}
	}

	/*************************************************************
	 * Attempt to bind the proxy service
	 * @return whether the bind request was accepted
	 *************************************************************/
	private boolean bindServices()
	{
		boolean bResult = true;

		try
		{
			// The intent uses the interface's class name as its action.
			bResult = bindService(new Intent(IPrivilegedCommandRunner.class.getName()),
					mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e)
		{
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
	
	/*************************************************************
	 * Binder interfaces to access the priv command runner service:
	 *************************************************************/
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The proxy is stored before anrLogic runs, so wait4service normally finds it at once.
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			anrLogic(wait4service());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// A later reconnection sets the proxy again and reruns anrLogic, which creates a new
			// observer.
			mProxyRunner = null;
		}
	};

	// Waiting mechanism to make sure the service is bound before we get on with our business:
	public boolean wait4service()
	{
		// Polls up to 100 times with 10 ms sleeps, about one second, and stops as soon as
		// mProxyRunner is set; an interrupt is logged and that try is not counted.
		boolean bReady = false; 
		int iCounter = 0;

		// if the service is null, give it a chance to become not null (100 tries of 10 ms):
		while ((mProxyRunner == null) && (iCounter < 100))
		{
			try
			{
				Log.d(TAG, "waiting");
				Thread.sleep(10);
				++iCounter;
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "wait4service()", e);
			}
		}

		if(mProxyRunner != null){
			bReady = true;
		}

		return bReady;
	}
}
