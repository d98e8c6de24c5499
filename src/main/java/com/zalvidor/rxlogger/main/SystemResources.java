/*
 * Samples CPU load, free memory and storage, the process count and the foreground app, and writes
 * them as one CSV row whose columns match the header built in the constructor. CPU figures come
 * from /proc/stat. It is read through one RandomAccessFile, which is opened once and rewound
 * before each read. The context and ActivityManager are static, so the values of the most recently
 * built instance serve all instances and the static foreground helpers.
 */
package com.zalvidor.rxlogger.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.regex.Pattern;

public class SystemResources extends LogModule
{
	public static final String TAG = "SystemResources";
	private static final String ACTIVITY_SERVICE = "activity";
	private static final String ERROR = "Not Found";
	/**
	 * Opened once in the constructor and closed by DeInit. If /proc/stat cannot be opened it stays
	 * null, and both CPU readers then return 0 through their catch blocks.
	 */
	private RandomAccessFile reader = null;
	private static Context _context = null;

	private static ActivityManager activityManager = null;
	private static ActivityManager.MemoryInfo mi = null;

	public SystemResources(Handler h, Context c)
	{
		super(h, c);
		_context = c;
		// The column order here must match the append order in collectData.
		CSVBuilder header = new CSVBuilder();
		header.append("Avg CPU %");
		header.append("Current CPU %");
		header.append("Free Physical Mem (b)");
		header.append("Free Storage Mem (b)");
		header.append("Process Count");
		header.append("Foreground Package");		
		header.append("Foreground Activity");

		setHeader(header.toString());
		mi = new ActivityManager.MemoryInfo();
		activityManager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
    	
    	try
    	{
			reader = new RandomAccessFile("/proc/stat", "r");
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
    	
	}

	public void Init()
	{
		super.Init();
	}

	public void DeInit()
	{
		super.DeInit();
		if (reader != null)
		{
			try
			{
				reader.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

    /**
     * Gives load since boot from the aggregate cpu line. Busy time is user + nice + system + irq +
     * softirq (fields 1-3, 6, 7) and idle time is idle + iowait (fields 4, 5). E.g. busy 300 and
     * idle 700 give 300/1000*100 = 30. Any read or parse error returns 0.
     */
    public int GetAvgCPU()
    {
	int avgCPU=0;
	
	try {
            reader.seek(0L);
            String[] toks = reader.readLine().split("\\s+");
    		
            double cpuTime=Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
    		double idleTime=Long.parseLong(toks[4])+Long.parseLong(toks[5]);
    		avgCPU=(int)((cpuTime/(cpuTime+idleTime))*100);
    	    	
    	} catch(Exception ex) {
    		Log.d(TAG, "Exception getting avg cpu");
    	}
	
	    return avgCPU;
	
    }
	
	
	/**
	 * Measures busy ticks across a one-second sleep, so each call blocks the calling thread for
	 * about a second; a read or parse error returns 0.
	 */
	public int GetCurrentCPU()
    {
		String load;
		int currCPU=0;
		long start, stop;
		double dcpuTime1, dcpuTime2, delapsedTime;
		int numCores;
		String[] toks;
		
    	try {
    		// Collect total CPU cycles in 'dcpuTime1'/'dcpuTime2' and total time between samples in 'delapsedTime'
    			// Read the first sample of total CPU cycles
                reader.seek(0L);
                load = reader.readLine();
                start = System.currentTimeMillis();

        		// Compute cycles from first sample
                toks = load.split("\\s+");
                dcpuTime1=Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
    		
                // Wait for a one second
        		Thread.sleep(1000L);
        		
    			// Read the second sample of total CPU cycles
                reader.seek(0L);
                load = reader.readLine();
                stop = System.currentTimeMillis();
                
        		// Compute cycles from second sample
        		toks = load.split("\\s+");
                dcpuTime2=Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

    		
    		
    			// Get the elapsed time between samples
                delapsedTime=(stop - start);

        		// Calculate the number of cpu cores on the platform in 'numCores'
        		numCores = 0;
        		// The reader is already past the aggregate line, so this counts the per-core lines
        		// cpu0, cpu1, ... up to end of file.
        		while (true)
    			{
	                load = reader.readLine();
	                if (load == null)
	                {
	                	break;
	                }
	                if (Pattern.matches("cpu[0-9].*", load))
	                {
	                	numCores++;
	                }
    			}
    			
    			// Check if zero cpu cores encountered and change to one if so
        		if (numCores == 0)
        		{
        			numCores = 1;
        		}

        		// Calculate with multiple cores
        		delapsedTime=delapsedTime*numCores;
    			
    			// Elapsed milliseconds times the core count, divided by 10, is the tick capacity
    			// at 10 ms per tick. E.g. 1000 ms on 4 cores gives 400, and 200 busy ticks then
    			// give 200/400*100 = 50.
    			currCPU=(int)(((dcpuTime2-dcpuTime1)/(delapsedTime/10.0))*100.0);
    			
    			// Timing jitter between samples can push the ratio above 100, so it is clamped.
    			if( currCPU > 100) {
    				Log.d(TAG,"CPU out of range: cpuTime1: " + dcpuTime1 +" cpuTime2: "+dcpuTime2 + " elapsedTime: " + delapsedTime);
    				currCPU = 100;
    			}
    			
    	}catch(Exception ex) {
    		Log.d(TAG, "Exception getting avg cpu");
    	}

	    return currCPU;
	
    }    
    
	/**
	 * Refills the shared MemoryInfo on each call; returns 0 if the ActivityManager could not be
	 * obtained.
	 */
	public long GetFreePhysicalMem()
	{
		long availMem = 0;
		
		// Check params
		if( activityManager != null && mi != null )
		{
			activityManager.getMemoryInfo(mi);
			availMem = mi.availMem;
		}
		return availMem;
	}
	
    @SuppressWarnings("deprecation")
	private long GetFreeStorageMem()
    {

    	StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    	// Both factors are widened to long before multiplying, so large volumes do not overflow
    	// int.
    	long freeStorageMem = (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
    	
	    return freeStorageMem;
	
    }
    
    private int GetNumberOfProcesses()
    {
    	List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    	
    	return procInfos.size();
    }

    /**
     * Takes the top activity of the most recent running task; an empty package name is reported as
     * "Not Found".
     */
    public static String fgPackage()
    {
        List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager)_context.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		String fgPkg = componentInfo.getPackageName();
		if ("".equals(fgPkg))
		{
			fgPkg = ERROR;
		}
                return fgPkg;
    }
        
    /**
     * Turns a package name into its application label, or "Not Found" if the package is not
     * installed.
     */
    public static String fgTask(String pkgName)
    {
        PackageManager pm = _context.getPackageManager();
        String fgTask = null;
        PackageInfo foregroundAppPackageInfo;

        try {
            foregroundAppPackageInfo = pm.getPackageInfo(pkgName, 0);
            fgTask = foregroundAppPackageInfo.applicationInfo.loadLabel(pm).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.toString());
            fgTask = ERROR;
        }
        
        return fgTask;
    }

	@Override
	public String collectData()
	{
		// The append order must match the header. fgTask gets its package from fgPackage, so both
		// columns describe the same app. GetCurrentCPU makes each row take about a second.
		CSVBuilder logData = new CSVBuilder();
		logData.append(GetAvgCPU());
		logData.append(GetCurrentCPU());
		logData.append(GetFreePhysicalMem());
		logData.append(GetFreeStorageMem());
		logData.append(GetNumberOfProcesses());
		String pkgName = fgPackage();
 		logData.append(pkgName);
 		logData.append(fgTask(pkgName));

		return logData.toString();
	}

}
