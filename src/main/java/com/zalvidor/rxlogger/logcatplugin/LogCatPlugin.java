/*
 * Registers the logcat plugin's settings with the host service and runs a LogCatTask worker
 * thread by sending it messages. pluginStart creates and starts the thread, waits on its lock
 * object until its handler is ready, then asks it to write each buffer. pluginStop sends STOP and
 * drops the reference, so a later start builds a new thread.
 */
package com.zalvidor.rxlogger.logcatplugin;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvidor.rxlogger.main.LogFileHandler;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

public class LogCatPlugin extends RxLoggerPluginService
{
	public static final String TAG = "RxLoggerLogCatPlugin";
	public static final String LOGCAT_TYPE = "LogCat";

	/**
	 * Null while no worker runs; pluginStart sets it and pluginStop clears it.
	 */
	private LogCatTask mMonitorThread = null;

	@Override
	public String getPluginName()
	{
		return LOGCAT_TYPE;
	}

	@Override
	public void pluginInit()
	{
		// Every setting is registered with LogCatTask's default, under LogCatTask's key.
		addConfigString(LogCatTask.LOG_PATH, LogCatTask.DEAFULT_LOG_PATH);
		// The five buffers are main, events, radio, system and combined, and each one registers
		// the same six kinds of setting.
		addBuffer(LogCatTask.LOG_MAIN, LogCatTask.DEAFULT_LOG_MAIN, LogCatTask.MAINLOG_FILENAME, LogCatTask.DEFAULT_MAINLOG_FILENAME,
				LogCatTask.MAIN_LOG_INTERVAL, LogCatTask.MAIN_LOG_COUNT, LogCatTask.MAIN_LOG_SIZE, LogCatTask.MAIN_FILTER);
		addBuffer(LogCatTask.LOG_EVENTS, LogCatTask.DEAFULT_LOG_EVENTS, LogCatTask.EVENTLOG_FILENAME, LogCatTask.DEFAULT_EVENTLOG_FILENAME,
				LogCatTask.EVENT_LOG_INTERVAL, LogCatTask.EVENT_LOG_COUNT, LogCatTask.EVENT_LOG_SIZE, LogCatTask.EVENT_FILTER);
		addBuffer(LogCatTask.LOG_RADIO, LogCatTask.DEAFULT_LOG_RADIO, LogCatTask.RADIOLOG_FILENAME, LogCatTask.DEFAULT_RADIOLOG_FILENAME,
				LogCatTask.RADIO_LOG_INTERVAL, LogCatTask.RADIO_LOG_COUNT, LogCatTask.RADIO_LOG_SIZE, LogCatTask.RADIO_FILTER);
		addBuffer(LogCatTask.LOG_SYSTEM, LogCatTask.DEAFULT_LOG_SYSTEM, LogCatTask.SYSTEMLOG_FILENAME, LogCatTask.DEFAULT_SYSTEMLOG_FILENAME,
				LogCatTask.SYSTEM_LOG_INTERVAL, LogCatTask.SYSTEM_LOG_COUNT, LogCatTask.SYSTEM_LOG_SIZE, LogCatTask.SYSTEM_FILTER);
		addBuffer(LogCatTask.LOG_COMBINED, LogCatTask.DEAFULT_LOG_COMBINED, LogCatTask.COMBINEDLOG_FILENAME, LogCatTask.DEFAULT_COMBINEDLOG_FILENAME,
				LogCatTask.COMBINED_LOG_INTERVAL, LogCatTask.COMBINED_LOG_COUNT, LogCatTask.COMBINED_LOG_SIZE, LogCatTask.COMBINED_FILTER);
		// Four more booleans, also registered with LogCatTask's defaults.
		addConfigBoolean(LogCatTask.LOG_COMBINED_MAIN, LogCatTask.DEAFULT_LOG_COMBINED_MAIN);
		addConfigBoolean(LogCatTask.LOG_COMBINED_EVENT, LogCatTask.DEAFULT_LOG_COMBINED_EVENT);
		addConfigBoolean(LogCatTask.LOG_COMBINED_RADIO, LogCatTask.DEAFULT_LOG_COMBINED_RADIO);
		addConfigBoolean(LogCatTask.LOG_COMBINED_SYSTEM, LogCatTask.DEAFULT_LOG_COMBINED_SYSTEM);
	}

	/**
	 * Registers the settings of one buffer, with LogCatTask's defaults.
	 */
	private void addBuffer(String enableKey, Boolean enable, String fileKey, String file,
			String intervalKey, String countKey, String sizeKey, String filterKey)
	{
		addConfigBoolean(enableKey, enable);
		addConfigString(fileKey, file);
		// Interval, count, size and filter start from the same defaults for every buffer; only the
		// enable flag and the file name differ.
		addConfigInt(intervalKey, LogCatTask.DEFAULT_LOG_INTERVAL);
		addConfigInt(countKey, LogFileHandler.DEFAULT_COUNT);
		addConfigInt(sizeKey, LogCatTask.DEFAULT_LOG_SIZE);
		addConfigString(filterKey, LogCatTask.DEFAULT_FILTER);
	}

	@Override
	public void pluginStart(Bundle config)
	{
		// A second start while a worker runs is ignored, so no second thread is made.
		if (mMonitorThread != null)
		{
			Log.d(TAG, "Monitor thread already running");
			return;
		}
		publishLogMessage("LogCat plugin starting");
		mMonitorThread = new LogCatTask(this);
		mMonitorThread.start();
		// wait releases this lock while it waits, which lets the worker take it, set the flag and
		// call notify.
		synchronized (mMonitorThread.getLockObject())
		{
			// This is a loop and not a single wait. If the worker was already ready before this
			// lock was taken, no wait happens at all; after a spurious wakeup or an interrupt, the
			// flag is checked again.
			while (!mMonitorThread.isHandlerReady())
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
		// These are sent only after the handler is ready, so getHandler is not null here. One
		// WRITE message goes out for each of the five buffers.
		mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.WRITE_MAIN));
		mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.WRITE_RADIO));
		mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.WRITE_EVENTS));
		mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.WRITE_SYSTEM));
		mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.WRITE_COMBINED));
	}

	@Override
	public void pluginStop()
	{
		if (mMonitorThread != null)
		{
			// STOP is queued behind any pending messages, while the reference is dropped at once.
			// A start right after this therefore builds a new thread while the old one may still
			// be ending.
			mMonitorThread.getHandler().sendMessage(Message.obtain(null, LogCatTask.STOP));
			mMonitorThread = null;
		}
	}

	@Override
	public void pluginDeinit()
	{
	}
}
