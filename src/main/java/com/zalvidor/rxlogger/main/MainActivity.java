/*
 * Main screen that starts and stops the logging service and relays its settings. On start it binds
 * to RxLoggerService and talks to it through Messengers. It asks for the current configuration,
 * receives it on its own IncomingHandler, opens SettingsMain with it, and sends the edited
 * configuration back, holding the send until the service is connected. While resumed it listens
 * for status broadcasts and shows the running state in the title. It also starts and stops
 * BackupNowService along with its own lifetime and offers a prompt that broadcasts a backup
 * request.
 */
package com.zalvidor.rxlogger.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity
{
	public static final String TAG = "RxLoggerMain";
	Messenger mService = null;
	/**
	 * Reply channel handed to the service in doSettings, so the configuration comes back through
	 * handleMessage.
	 */
	Messenger mActivity = new Messenger(new IncomingHandler(this));

	public MainActivity ()
	{
		super();
	}

	private static final int SETTINGS_RESULT = 0;

	boolean mMonitorServiceBound = false;
	boolean mPluginBound = false;
	/**
	 * Set when edited settings arrive before the service is bound; onServiceConnected then sends
	 * them and clears it.
	 */
	boolean mUpdateConfigPending = false;

	/**
	 * Last configuration returned by SettingsMain, kept so it can still be sent once the service
	 * connects.
	 */
	Bundle mConfig = null;


	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mMonitorServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
		    Log.d(TAG, "MonitorServiceConnection: onServiceConnected");

			// Wraps the binder in a Messenger; every later request to the service goes through it.
			mService = new Messenger(service);
        	mMonitorServiceBound = true;

        	if(mUpdateConfigPending)
        	{
        		Log.d(TAG, "Request to update config was pending, sending now");
        		// Sends the deferred configuration before the status query, so settings saved
        		// while unbound are not lost.
        		doSendConfig();
        		mUpdateConfigPending = false;
        	}

        	// Query the service to find its current status for tile.
        	queryServiceStatus();
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0)
		{
		    Log.d(TAG, "MonitorServiceConnection: onServiceDisconnected");
			mMonitorServiceBound = false;
			// Clearing mService makes later sends fall through their null checks instead of using
			// a dead binder.
			mService = null;
		}
	};

    // Action the "Backup Now" dialog needs to send.
    private final String BACKUP_NOW_ACTION = "com.zalvidor.rxlogger.intent.action.BACKUP_NOW";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // Start the BackupNowService if not active.
        if (!BackupNowService.isBackupNowAvailable)
        {
            // Started only while the static flag is false, so the service is not started again;
            // onDestroy stops it under the opposite check.
            startService(new Intent(this, BackupNowService.class));
        }
    }

    @Override
    protected void onDestroy() {

        // Stop the BackupNowService if it is active.
        if (BackupNowService.isBackupNowAvailable)
        {
            stopService(new Intent(this, BackupNowService.class));
        }

        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

	/**
	 * Runs on the main thread via IncomingHandler; only an ANDROID_MONITOR_GET_CONFIG reply with a
	 * non-null data bundle opens SettingsMain, whose result returns in onActivityResult. Other
	 * codes are ignored.
	 */
	public void handleMessage (Message msg)
	{
		switch (msg.what)
		{
			case RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG:
				Log.d(TAG,"GetConfig command");

				Bundle config = msg.getData();
				if(config!=null)
				{
					Intent i =new Intent(this, SettingsMain.class);
					// onActivityResult reads the edited bundle back under this same extra key.
					i.putExtra("com.zalvidor.androidmonitor.settingsextraconfig", config);
					startActivityForResult(i, SETTINGS_RESULT);
				}

				break;

			default:
				break;
		}

	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
	 * in memory; messages arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<MainActivity> mActivity;

		public IncomingHandler (MainActivity activity)
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage (Message msg)
		{
			MainActivity activity = mActivity.get();
			if (activity != null)
			{
				activity.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Only an OK result from the settings screen is used; any other result leaves the service
		// configuration unchanged.
		if(requestCode==SETTINGS_RESULT &&	resultCode==Activity.RESULT_OK)
		{
			if(data!=null)
			{
				mConfig = data.getBundleExtra("com.zalvidor.androidmonitor.settingsextraconfig");

				if(mConfig!=null)
				{
					Log.d(TAG, "Recevied updated settings");

					// If unbound, the bundle stays in mConfig and the pending flag makes
					// onServiceConnected send it later.
					if(mService!=null)
						doSendConfig();
					else
					{
						Log.d(TAG, "Service not yet bound");
						mUpdateConfigPending = true;
					}
				}

			}
		}
	}
	
    /**
     * Sends ANDROID_MONITOR_REQUEST_STATUS only when bound; without a binding nothing is sent, and
     * a failure is logged with no retry.
     */
    private void queryServiceStatus()
    {
        try
        {
            Log.d(TAG, "Query service status ..." + mService);
            //Send the message to query the service status
            Message query  = Message.obtain (null, RxLoggerPrivateInterface.ANDROID_MONITOR_REQUEST_STATUS, 0, 0);
            if(mService != null)
            {
                mService.send(query);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to query service.", e);
        }
    }


	private void doSendConfig()
	{
		try
		{
			if(mConfig!=null)
			{
				// The configuration bundle travels as the message data of ANDROID_MONITOR_SET_CONFIG.
				Message configMsg = Message.obtain (null, RxLoggerPrivateInterface.ANDROID_MONITOR_SET_CONFIG, 0, 0);
				configMsg.setData(mConfig);
				if(mService != null)
				{
					mService.send(configMsg);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error sending config to activity", e);
		}
	}

	@Override
	protected void onPause ()
	{
	    super.onPause();
        Log.d(TAG, "onPause");
        // Paired with the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(mStatusReceiver);
	}

    @Override
    protected void onResume ()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // Register for status updates.
        IntentFilter statusFilter = new IntentFilter("com.zalvidor.rxlogger.intent.action.STATUS");
        registerReceiver(mStatusReceiver, statusFilter);
    }

	@Override
	protected void onStart ()
	{
		super.onStart();
        Log.d(TAG, "onStart");

        // The flag avoids a second bind when onStart runs again while already bound.
        if (!mMonitorServiceBound)
		{
			Log.d(TAG, "Binding to monitor service");
			bindService(new Intent(this, RxLoggerService.class), mMonitorServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop ()
	{
		super.onStop();
        Log.d(TAG, "onStop");

        if (mMonitorServiceBound)
		{
			Log.d(TAG, "Unbinding from monitor service");
			// Clearing mService along with the flag means settings saved after this point are
			// deferred until the next bind.
			unbindService(mMonitorServiceConnection);
			mMonitorServiceBound = false;
			mService = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void startClicked (View view)
	{
        Log.d(TAG, "startClicked");

		//SET SHARED PREF
		SharedPreferences prefs = getSharedPreferences(
				"RxLoggerSharedPrefs", 0);


		// Stores run-on-boot as true; commit writes it synchronously before the service is
		// started.
		prefs.edit().putBoolean("RxLoggerRunOnBoot", true)
				.commit();
		
		//Build and SET INTENT TO MONITOR SVC
		Intent in = new Intent(MainActivity.this, RxLoggerService.class);
		startService(in);
	}

	public void stopClicked (View view)
	{
        Log.d(TAG, "stopClicked");

		//SET SHARED PREF
		SharedPreferences prefs = getSharedPreferences(
				"RxLoggerSharedPrefs", 0);


		prefs.edit().putBoolean("RxLoggerRunOnBoot", false)
				.commit();


		try
		{
			// The stop request goes out only while bound; stopService below runs either way.
			if (mService != null)
			{
				mService.send(Message.obtain (null, RxLoggerPrivateInterface.ANDROID_MONITOR_STOP, 0, 0));
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Error sending stop command", e);
		}
		

		
		//STOP LOGGING SERVICE
		stopService(new Intent(MainActivity.this, RxLoggerService.class));
		
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean ret = false;
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_settings:
				doSettings();
				ret = true;
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Requests the configuration, passing mActivity as the reply Messenger; if the service is not
	 * bound nothing is sent and the settings screen never opens.
	 */
	public void doSettings ()
	{
		try
		{

			if (mService != null)
			{
				Message msg = Message.obtain (null, RxLoggerPrivateInterface.ANDROID_MONITOR_GET_CONFIG, 0, 0);
				Bundle data = new Bundle();
				data.putParcelable("MainActivityHandler", mActivity);
				msg.setData(data);
				mService.send(msg);
			}

		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Error requesting config from service", e);
		}
	}

	public void aboutClicked (View view)
	{
        Log.d(TAG, "aboutClicked");

		//Build and SET INTENT TO ABOUT SCREEN
		Intent in = new Intent(MainActivity.this, AboutActivity.class);
		startActivity(in);
	}


    // Listens for broadcasted status updates from the service.
    // Intent will contain extra data called "notified"; the last value received is cached.
    //
    // Updates the activity title to include the app name and, if not "notified",
    // the state details (running or stopped).
    private boolean mCachedNotificationSetting = true;
    /**
     * Example: status 1 with notified false gives the app name, ": " and the running text; status
     * 0 gives the stopped text; with notified true the title is only the app name.
     */
    BroadcastReceiver mStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            int status;
            boolean notified;

            if (intent != null)
            {
                String statusMsg = (String) getText(R.string.app_name);

                // Obtain message details.
                status = intent.getIntExtra("status", 0);
                // A missing "notified" extra keeps the previous value, which starts as true.
                mCachedNotificationSetting = intent.getBooleanExtra("notified", mCachedNotificationSetting);
                notified = mCachedNotificationSetting;

                Log.i(TAG, "Received: Intent:" + status + " " + intent.hasExtra("status") + " notify:" + notified + "|" + intent.hasExtra("notified"));

                if (!notified)
                {
                    statusMsg += ": ";
                    if (status != 0)
                    {
                        statusMsg += (String) getText(R.string.notification_state_running);
                    }
                    else
                    {
                        statusMsg += (String) getText(R.string.notification_state_stopped);
                    }
                }

                // Update the title on the UI thread.
                runOnUiThread(new TitleUpdater(MainActivity.this, statusMsg));
            }
        }
    };

    // Update the activity's title. If called from a non-UI thread, better to
    // use the activity's method runOnUiThread().
    private class TitleUpdater implements Runnable
    {
        Activity mActivity;
        String mStatusValue;
        TitleUpdater (Activity txt, String val)
        {
            mActivity = txt;
            mStatusValue = val;
        }

        @Override
        public void run()
        {
            mActivity.setTitle(mStatusValue);
        }
    }

    /*
     *  Launch "Do you want to backup now" prompt.
     *
     *  @param view     View that was clicked.
     */
    public void backupNowClicked (View view)
    {
        // The dialog is cancelable; only the positive button broadcasts BACKUP_NOW_ACTION, and the
        // negative button just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backupnow_dialog_title)
            .setCancelable(true)
            .setMessage(R.string.backupnow_dialog_message)
            .setPositiveButton(
                R.string.backupnow_dialog_positive_text,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                            sendBroadcast(new Intent(BACKUP_NOW_ACTION));
                    }
                })
            .setNegativeButton(
                R.string.backupnow_dialog_negative_text,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        arg0.cancel();
                    }
                } );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
