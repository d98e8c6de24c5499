/*
 * Hands every file under a log folder to the media scanner, so the logs show when the device's
 * storage is browsed over USB.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class ReScan implements Runnable
{
	public static final String TAG = "ReScan";
	private String mLogPath;
	private Context mContext;

	public ReScan(String logPath, Context context)
	{
		mLogPath = logPath;
		mContext = context;
	}

	@Override
	public void run()
	{
		ArrayList<String> paths = new ArrayList<String>();
		listFiles(new File(mLogPath), paths);
		Log.d(TAG, "Scanning " + paths.size() + " file(s) under " + mLogPath);
		if (!paths.isEmpty())
		{
			MediaScannerConnection.scanFile(mContext, paths.toArray(new String[0]), null, null);
		}
	}

	private void listFiles(File f, ArrayList<String> paths)
	{
		File[] children = f.listFiles();
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				listFiles(child, paths);
			}
			else
			{
				paths.add(child.getAbsolutePath());
			}
		}
	}
}
