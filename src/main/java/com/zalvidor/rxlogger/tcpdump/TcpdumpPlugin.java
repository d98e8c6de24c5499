/*
 * Runs tcpdump as a logger plugin. Init registers the config entries and copies the tcpdump binary
 * out of the app's assets into its data directory if it isn't already there. Start binds to a
 * privileged command runner service and then launches the capture through it with rotating output
 * files. The launch happens either right away or from the connection callback through
 * mStartPending. Stop finds running tcpdump processes with ps and has the runner send each one
 * SIGTERM, and deinit unbinds from the service if the bind was accepted.
 */
package com.zalvidor.rxlogger.tcpdump;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;
import com.zalvidor.rxlogger.plugininterface.RxLoggerPluginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TcpdumpPlugin extends RxLoggerPluginService {

	public static final String TAG = "RxLoggerTcpdumpPlugin";
	
    public static String LOG_BASE_PATH = "Log path";
    public static String DEFAULT_LOG_PATH = Environment.getExternalStorageDirectory() + "/RxLogger/";
    public static String LOG_BASE_FILENAME = "Base filename";
    public static String DEFAULT_BASE_FILENAME = "capture.pcap";
    public static String FILE_COUNT = "Log file count";
    public static int DEFAULT_FILE_COUNT = 2;
    public static String FILE_SIZE = "Max file size (MB)";
    public static int DEFAULT_FILE_SIZE = 5;

    private static final String TCPDUMP = "tcpdump";
	
	private IPrivilegedCommandRunner mProxyRunner = null;
	private String mTcpdumpFileName = null;
	/**
	 * Set when a start is requested before the runner is bound; the connection callback clears it
	 * and performs the deferred start.
	 */
	private boolean mStartPending = false;
	/**
	 * Pid returned by the runner for the capture process; -1 means no capture has been launched.
	 */
	private int tcpdumpPid = -1;
	/**
	 * Whether a bind to the runner was accepted, so pluginDeinit has a binding to release.
	 */
	private boolean mBound = false;
	
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			
			Log.d(TAG, "INFO: mProxyRunner connected");
			if (mStartPending) {
				mStartPending = false;
				// The deferred start reads the plugin configuration through getConfig, since the
				// bundle given to pluginStart is not kept.
				doStart(getConfig());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mProxyRunner = null;
		}
	};

	@Override
	public void pluginInit() {
		addConfigBoolean("Enable Plugin", false);
        addConfigString(LOG_BASE_PATH, DEFAULT_LOG_PATH);
        addConfigString(LOG_BASE_FILENAME, DEFAULT_BASE_FILENAME);
        addConfigInt(FILE_COUNT, DEFAULT_FILE_COUNT);
        addConfigInt(FILE_SIZE, DEFAULT_FILE_SIZE);
        
        // Copy tcpdump out of apk if not already there
        String appPath = null;
        try {
	        PackageManager pm = getApplicationContext().getPackageManager(); 
			appPath = pm.getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
			Log.d(TAG,"App path is: " + appPath);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error getting app path", e);
			appPath = null;
		}
        // Extraction is attempted only when the data directory was found; mTcpdumpFileName stays
        // null otherwise.
        if (appPath != null && appPath.length() > 0) {
        	mTcpdumpFileName = appPath + "/" + TCPDUMP;
	        File f = new File(mTcpdumpFileName);
	        if (!f.exists()) {
	        	try {
					Log.d(TAG,"tcpdump not found, extracting...");
					InputStream is = getAssets().open(TCPDUMP);
					FileOutputStream fos = new FileOutputStream(f);
					// Copied until the end of the asset, since one read may return only part of it.
					byte[] buffer = new byte[8192];
					int len;
					while ((len = is.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					Log.d(TAG,"Done extracting tcpdump");
				} catch (Exception e) {
					Log.e(TAG, "Error opening tcpdump asset", e);
					// A partial binary is removed, so the next init extracts it again.
					f.delete();
				}
	        } else {
	        	Log.d(TAG,"tcpdump already exists");
	        }
        }
    }

	@Override
	public void pluginStart(Bundle config) {
        publishLogMessage("Tcpdump plugin starting");
        
        try {
         	mBound = bindService(new Intent(IPrivilegedCommandRunner.class.getName()), mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e) {
        	Log.d(TAG,"Could not bind to proxy service: " + e.getMessage());
        	// A bind that threw may have registered nothing to unbind.
        	try {
        		unbindService(mProxyRunnerConnection);
        	} catch (Exception e2) {
        		Log.e(TAG, "Exception unbinding from proxy: " + e2.getMessage());
        	}
        	mBound = false;
        }
		
		// Binding completes asynchronously, so on the first start mProxyRunner is usually still
		// null and the start is deferred to onServiceConnected.
		if (mProxyRunner != null) {
			doStart(config);
		} else {
			// Delay starting til connection established
			mStartPending = true;
			Log.d(TAG, "ProxyRunner() not connected yet!");
		}
	}
	
	private void doStart(Bundle config) {
		if (mProxyRunner != null) {

            int processID = -1;

			Log.d(TAG,"Starting TCPdump...");
			
			// Stop any existing tcpdump
			pluginStop();
	        
	        // Start tcpdump
	        try {
	        	// The extracted file is made executable through the runner, and exit is called on
	        	// that chmod process with a 1000 timeout before tcpdump is launched.
	        	processID = mProxyRunner.execute("chmod 744 " + mTcpdumpFileName);
                mProxyRunner.exit(processID, 1000);
	        	String path = config.getString(LOG_BASE_PATH);
	        	if (path == null || path.length() == 0) {
	        		path = DEFAULT_LOG_PATH;
	        	}
	        	// A trailing slash keeps the file inside the directory, e.g. "/sdcard/logs" plus
	        	// "capture.pcap" gives "/sdcard/logs/capture.pcap".
	        	if (!path.endsWith("/")) {
	        		path = path.concat("/");
	        	}
	        	File fpath = new File(path);
	        	fpath.mkdirs();
	        	String fileName = config.getString(LOG_BASE_FILENAME);
	        	if (fileName == null || fileName.length() == 0) {
	        		fileName = DEFAULT_BASE_FILENAME;
	        	}
	        	// -s 0 captures whole packets and -C/-W rotate the output. With the defaults 5 and
	        	// 2, tcpdump writes at most two files of about 5 MB each, reusing them in turn.
	        	final String command = mTcpdumpFileName + " -s 0 -Z root -w "
	        				+ shellQuote(path + fileName)
							+ " -C " + config.getInt(FILE_SIZE, DEFAULT_FILE_SIZE)
							+ " -W " + config.getInt(FILE_COUNT, DEFAULT_FILE_COUNT);
				Log.d(TAG,"Executing: " + command);
				tcpdumpPid = mProxyRunner.execute(command);
			} catch (Exception e) {
				Log.e(TAG, "Error running tcp dump", e);
			}
		}
	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
	 * reads it literally, e.g. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	@Override
	public void pluginStop() {
        if (mProxyRunner != null) {
        	Process p = null;
            BufferedReader in = null;
        	try {
	        	// Lists only processes named tcpdump; the first output line is a column header.
	        	p = Runtime.getRuntime().exec("ps " + TCPDUMP);
        		p.waitFor();
        		in = new BufferedReader (new InputStreamReader(p.getInputStream()));
        		// Skip past header
        		String line = in.readLine();
                // Rest is a list of processes like so:
                // USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
                // shell     251   103   8284   148 820201b8 00019d18 S tcpdump
        		// shell     332   103   76056  3316 a005e474 afd85ec4 S tcpdump
                while ((line = in.readLine()) != null) {
                	// Splits on runs of spaces, so for "shell     251   103 ..." toks[1] is the
                	// PID "251".
                	String[] toks = line.split("  *");
                	Log.d(TAG,"Killing pid: " + toks[1]);
                	mProxyRunner.execute("kill -15 " + toks[1]);
                }
                in.close();
                p.destroy();
        	} catch (Exception e) {
        		Log.e(TAG, "Exception stopping tcpdump", e);
    		} finally {
        		if (p != null) {
	        		p.destroy();
	        	}
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // discard
                    }
                }
        	}
            // The recorded capture pid is also passed to the runner's exit with a 100 timeout, and
            // any failure there is ignored.
            if (tcpdumpPid != -1) {
                try {
                    mProxyRunner.exit(tcpdumpPid, 100);
                } catch (Exception e) {
                    // discard
                }
            }
        }
    }

    @Override
    public void pluginDeinit() {
        if (mBound) {
        	// Unbinds whenever the bind was accepted, also before the connection arrives or after
        	// the service disconnected.
        	unbindService(mProxyRunnerConnection);
        	mBound = false;
        }
    }
	
	@Override
	public String getPluginName() {
		// Also the category of the plugin's PICK_PLUGIN filter, where aapt allows no space.
		return "TcpDump";
	}

}
