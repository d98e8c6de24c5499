/*
 * Registers the snapshot plugin's settings with the host service and runs a SnapshotTask worker
 * thread by sending it messages. pluginStart creates and starts the thread, blocks on its lock
 * object until its handler is ready, then posts TAKE_SNAPSHOT. pluginStop posts STOP and drops the
 * reference, so a later start builds a new thread.
 */
package com.zalvidor.rxlogger.snapshot;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

public class SnapshotPlugin extends RxLoggerPluginService {

	
	public final static String TAG = "RxLoggerSnapshotPlugin";
	
	
	public final static String SNAPSHOT_TYPE = "Snapshot";
	Messenger mMonitorService;
	private SnapshotTask mMonitorThread;
	
	
	
	/**
	 * The null reference is what pluginStart reads as "no worker running".
	 */
	public SnapshotPlugin() {
		mMonitorService = null;
		mMonitorThread = null;
	}	
	

    
    
	@Override
	public String getPluginName() {
		return SNAPSHOT_TYPE;
	}

	@Override
	public void pluginInit() {
	//	 Monitor service configuration variables
        addConfigString("Log path", SnapshotTask.DEAFULT_LOG_PATH);
        addConfigString("Log filename", "snapshot");
        // The default interval is 1800000 ms, which is 30 minutes.
        addConfigInt("Log Interval (msec)", SnapshotTask.DEFAULT_LOG_INTERVAL);
        addConfigInt(SnapshotTask.NUM_FILES, SnapshotTask.DEFAULT_NUM_FILES);
        addConfigBoolean(SnapshotTask.LOG_CPUINFO,  SnapshotTask.DEFAULT_LOG_CPUINFO);
        addConfigBoolean(SnapshotTask.LOG_MEMINFO, SnapshotTask.DEFAULT_LOG_MEMINFO);
        addConfigBoolean(SnapshotTask.LOG_POWER,  SnapshotTask.DEFAULT_LOG_POWER);
        addConfigBoolean(SnapshotTask.LOG_PROCESSES,  SnapshotTask.DEFAULT_LOG_PROCESSES);
        addConfigBoolean(SnapshotTask.LOG_THREADS,  SnapshotTask.DEFAULT_LOG_THREADS);
        addConfigBoolean(SnapshotTask.LOG_PROPS,  SnapshotTask.DEFAULT_LOG_PROPS);
        addConfigBoolean(SnapshotTask.LOG_NETWORK,  SnapshotTask.DEFAULT_LOG_NETWORK);
        addConfigBoolean(SnapshotTask.LOG_FILESYSTEM,  SnapshotTask.DEFAULT_LOG_FILESYSTEM);
        addConfigBoolean(SnapshotTask.LOG_USAGE,  SnapshotTask.DEFAULT_LOG_USAGE);
	}

	
	@Override
	public void pluginStart(Bundle config) {

		// Start the monitor thread, if necessary
		if (mMonitorThread != null)
		{
			Log.d(TAG, "Monitor thread already running");
		}
		else
		{
		    publishLogMessage("Snapshot plugin starting");
		    
			Log.d(TAG, "Starting monitor thread...");
			
			// Start our background service thread
			//  Wait until it's up and running before we continue with initialization
			mMonitorThread = new SnapshotTask( this);
			mMonitorThread.start();
			Log.d(TAG, "Waiting for monitor thread...");
			synchronized (mMonitorThread.getLockObject()) 
			{
				// A loop rather than a single wait, so a spurious wakeup or an interrupt, which is
				// only logged, never lets the handler be used before it is ready.
				while (!mMonitorThread.isHandlerReady()) 
				{
					try 
					{
						mMonitorThread.getLockObject().wait();
					} catch (InterruptedException e) 
					{
						Log.d(TAG, "Wait for handler interrupted");
					}
				}
			}
			Message startThreadMsg = new Message();
			startThreadMsg.what = SnapshotTask.TAKE_SNAPSHOT;
			
			mMonitorThread.getHandler().sendMessage(startThreadMsg);			
		}
	}

	@Override
	public void pluginStop() {
		
		// Stopping when nothing is running does nothing.
		if (mMonitorThread!=null)
		{
			Log.d(TAG, "GotMessage: Stop");
			Message stopMsg = new Message();
			stopMsg.what = SnapshotTask.STOP;
			mMonitorThread.getHandler().sendMessage(stopMsg);	
			// Clearing the reference does not wait for the thread to end; it only lets the next
			// pluginStart create a fresh worker.
			mMonitorThread = null;
		}
		
	}

	@Override
	public void pluginDeinit() {
	}

}
