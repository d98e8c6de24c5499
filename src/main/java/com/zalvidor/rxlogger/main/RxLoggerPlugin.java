/*
 * The monitor service's handle on one plugin service. Bind finds the service whose PICK_PLUGIN
 * intent filter carries the plugin's name as its category and binds it explicitly. Once connected
 * it sends PLUGIN_INIT with its own reply Messenger, then PLUGIN_REQUEST_CONFIG; the config reply
 * completes init, and the plugin's log messages are handed on to the monitor service.
 */
package com.zalvidor.rxlogger.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginInterface;

import java.lang.ref.WeakReference;
import java.util.List;

public class RxLoggerPlugin
{
	public static final String TAG = "RxLoggerPlugin";
	private RxLoggerService mService = null;
	private String mPluginName = null;
	/**
	 * The plugin's Messenger, set once the plugin service is connected.
	 */
	private Messenger mPlugin = null;
	private final Messenger mReplyMessenger = new Messenger(new IncomingHandler(this));
	private Bundle mConfig = null;
	private boolean mInitComplete = false;
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "Plugin connected: " + mPluginName);
			if (service == null)
			{
				return;
			}
			mPlugin = new Messenger(service);
			try
			{
				Message init = Message.obtain(null, RxLoggerPluginInterface.PLUGIN_INIT);
				init.getData().putParcelable(RxLoggerPluginInterface.RX_LOGGER_SERVICE_HANDLER, mReplyMessenger);
				mPlugin.send(init);
				mPlugin.send(Message.obtain(null, RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG));
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Exception initializing plugin " + mPluginName, e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.d(TAG, "Plugin disconnected: " + mPluginName);
			mPlugin = null;
		}
	};

	public RxLoggerPlugin(RxLoggerService service, String pluginName)
	{
		mService = service;
		mPluginName = pluginName;
	}

	/**
	 * Binds the service that offers PICK_PLUGIN with this plugin's name as category; returns
	 * false when none is found or the bind is refused.
	 */
	public boolean Bind()
	{
		Intent pick = new Intent(RxLoggerPluginInterface.RX_LOGGER_PICK_PLUGIN_ACTION);
		pick.addCategory(mPluginName);
		List<ResolveInfo> found = mService.getPackageManager().queryIntentServices(pick, 0);
		if (found == null || found.isEmpty())
		{
			Log.e(TAG, "No service found for plugin " + mPluginName);
			return false;
		}
		ServiceInfo si = found.get(0).serviceInfo;
		Intent explicit = new Intent().setComponent(new ComponentName(si.packageName, si.name));
		mBound = mService.bindService(explicit, mConnection, Context.BIND_AUTO_CREATE);
		return mBound;
	}

	public void unBind()
	{
		if (mBound)
		{
			mService.unbindService(mConnection);
			mBound = false;
		}
		mPlugin = null;
	}

	public String getPluginName()
	{
		return mPluginName;
	}

	public Messenger getMessenger()
	{
		return mPlugin;
	}

	public Bundle getConfig()
	{
		return mConfig;
	}

	public boolean isInitComplete()
	{
		return mInitComplete;
	}

	void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case RxLoggerPluginInterface.PLUGIN_REQUEST_CONFIG:
				mConfig = msg.getData();
				mInitComplete = true;
				mService.notifyInitComplete();
				break;
			case RxLoggerPluginInterface.RX_LOGGER_WRITE_MSG:
				mService.PushPluginMessage(msg);
				break;
			default:
				break;
		}
	}

	static class IncomingHandler extends Handler
	{
		private final WeakReference<RxLoggerPlugin> mPlugin;

		public IncomingHandler(RxLoggerPlugin plugin)
		{
			mPlugin = new WeakReference<RxLoggerPlugin>(plugin);
		}

		@Override
		public void handleMessage(Message msg)
		{
			RxLoggerPlugin plugin = mPlugin.get();
			if (plugin != null)
			{
				plugin.handleMessage(msg);
			}
		}
	}
}
