/*
 * Reads the output of a process started through the privileged command runner, by its pid.
 * read returns -1 at the end of the output; ready is true while output is waiting.
 */
package com.zalvidor.rxlogger.main;

import android.os.RemoteException;

import com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner;

import java.io.IOException;
import java.io.Reader;

public class ProxyRunnerReader extends Reader
{
	private IPrivilegedCommandRunner mRunner;
	private int mPid;
	private boolean mEnd = false;

	public ProxyRunnerReader(IPrivilegedCommandRunner runner, int pid)
	{
		mRunner = runner;
		mPid = pid;
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException
	{
		if (mEnd)
		{
			return -1;
		}
		if (len == 0)
		{
			return 0;
		}
		try
		{
			String s = mRunner.read(mPid, len);
			if (s == null)
			{
				mEnd = true;
				return -1;
			}
			s.getChars(0, s.length(), buf, off);
			return s.length();
		}
		catch (RemoteException e)
		{
			throw new IOException("Error reading output of pid " + mPid, e);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		try
		{
			return !mEnd && mRunner.available(mPid) > 0;
		}
		catch (RemoteException e)
		{
			throw new IOException("Error reading output of pid " + mPid, e);
		}
	}

	/**
	 * The process itself is ended by its owner through the runner's exit.
	 */
	@Override
	public void close()
	{
		mEnd = true;
	}
}
