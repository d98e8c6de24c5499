/*
 * Runs as a sticky, bindable service that zips the RxLogger directory when a BACKUP_NOW broadcast
 * arrives, then moves the archive into the push directory named in the XML config. onCreate
 * registers a receiver for that action and sets isBackupNowAvailable, and onDestroy unregisters it
 * and clears the flag. The receiver starts a worker thread that calls takeBackupNow. That method
 * chains doCompress (build fileList, write BackupNow.zip to a temporary directory),
 * moveCompressedFile (rename it into the push directory with a timestamp) and deleteTempDir.
 * takeBackupNow is synchronized, so two backups started this way never share fileList or the data
 * buffer at once.
 */
package com.zalvidor.rxlogger.main;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BackupNowService extends Service
{
	/**
	 * Size of the data copy buffer: each read in doCompress moves at most 2048 bytes into the
	 * current zip entry.
	 */
	final static int BUFFER_SIZE = 2048;
	public final static String CONFIG_FILENAME = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/config/config.xml";
	/**
	 * generateFileName cuts this prefix off every absolute path, so zip entries are relative to
	 * it; the trailing slash keeps entry names from starting with a separator.
	 */
	public final static String COMPRESSION_SRC_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/RxLogger/";
	/**
	 * Holds BackupNow.zip between compression and the move; a failed move leaves the archive here.
	 */
	public final static String COMPRESS_TEMP_DEST_DIECTORY = Environment.getExternalStorageDirectory().getPath() + "/BackupNowTemp/";
	public static final String COMPESSED_FILE_NAME = "BackupNow";
	public static final String COMPESSED_FILE_EXT = ".zip";
	private final String BACKUP_NOW_ACTION = "com.zalvidor.rxlogger.intent.action.BACKUP_NOW";
	private final static String PUSHPULL_PLUGIN_NAME = "PushPullClientPlugin";
	private final static String PUSHDIR_SETTING_NAME = "Local directory to push";
	/**
	 * Relative paths to archive, filled by generateFileList; doCompress assigns a fresh list
	 * before each walk, and it stays null until the first one.
	 */
	public ArrayList<String> fileList = null;
	public static final String TAG = "BackupNowService";
	boolean localDebugger = true;

	/**
	 * True from onCreate until onDestroy, while the receiver is registered.
	 */
	public static boolean isBackupNowAvailable = false;

	/**
	 * Copy buffer shared by every entry of a backup; takeBackupNow being synchronized keeps two
	 * backups from writing into it together.
	 */
	byte[] data = new byte[BUFFER_SIZE];

	IBinder mBinder = null;
	BroadcastReceiver mBackupReceiver = null;

	/**
	 * Returned from onBind so clients in the same process can reach this service object directly.
	 */
	public class LocalBinder extends Binder {
		public BackupNowService getServiceInstance(){
			return BackupNowService.this;
		}
	}

	@Override
	public void onCreate() {
		localLog("onCreate");
		super.onCreate();

		mBinder = new LocalBinder();
		mBackupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent){
			localLog("inside onReceive of mBackupReceiver");
				if((intent != null) &&(intent.getAction().equals(BACKUP_NOW_ACTION))){
					localLog("starting the backup process");
					// The logs are zipped on a thread of their own, off the main thread.
					new Thread(new Runnable() {
						public void run() {
							takeBackupNow();
						}
					}).start();
				}
			}
		};

		// Registered at runtime, so the broadcast is only heard while this service exists.
		registerReceiver(mBackupReceiver, new IntentFilter(BACKUP_NOW_ACTION));
		isBackupNowAvailable = true;
	}

	@Override
	public void onDestroy(){
		if(mBackupReceiver!=null){
			unregisterReceiver(mBackupReceiver);
		}
		isBackupNowAvailable = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		localLog("inside onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the receiver.
		return Service.START_STICKY;
	}

	/**
	 * Walks sourceLocation depth-first and adds each plain file as a path relative to
	 * COMPRESSION_SRC_DIRECTORY. Directories only recurse, so an empty directory adds no entry.
	 * fileList must be set before the first call.
	 */
	public void generateFileList(File sourceLocation) {
		localLog("inside generateFileList, source is "+sourceLocation);

		if (sourceLocation.isFile()) {
			fileList.add(generateFileName(sourceLocation.getAbsolutePath().toString()));
		}

		if (sourceLocation.isDirectory()) {
			String[] subNote = sourceLocation.list();
			for (String filePath : subNote) {
				generateFileList(new File(sourceLocation, filePath));
			}
		}
	}

	/**
	 * Each step runs only if the one before it returned true, so a failed compression never moves
	 * anything and a failed move keeps the archive in the temporary directory.
	 */
	public synchronized void takeBackupNow(){
		localLog("inside takeBackupNow");
		if(doCompress()){
			localLog("compression is over, moved the compressed file to the temporary directory");
			if(moveCompressedFile()){
				localLog("File moved successfully");
				deleteTempDir();
			}else{
				localLog("file could not be deleted, hence keeping it on temp dir - "+COMPRESS_TEMP_DEST_DIECTORY);
			}
		}else{
			localLog("compression could not be completed");
		}
	}

	/**
	 * File.delete removes a directory only when it is empty, which holds once the archive has been
	 * renamed out.
	 */
	private void deleteTempDir(){
		localLog("inside deleteTempDir");
		File f = new File(COMPRESS_TEMP_DEST_DIECTORY);
		f.delete();
	}

	/**
	 * Renames the temporary archive to pushDir + "BackupNow_" + a yyMMdd_HHmmss timestamp +
	 * ".zip". The config value is joined without a separator, so it needs its own trailing slash.
	 * Returns false when no push directory is configured or renameTo fails.
	 */
	private boolean moveCompressedFile() {
		boolean isMoved = false;
		localLog("inside moveCompressedFile");
		localLog("moving the file to the RxLogger push directory");
		String pushDir = getPushDirFromXml();
		localLog("pushdir is "+pushDir);
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
		Date now = new Date();
		if(pushDir != null){
			File file = new File(COMPRESS_TEMP_DEST_DIECTORY+COMPESSED_FILE_NAME+COMPESSED_FILE_EXT);
			isMoved = file.renameTo(new File(pushDir+COMPESSED_FILE_NAME+"_"+sdf.format(now)+COMPESSED_FILE_EXT));
		}
		return isMoved;
	}

	/**
	 * Parses the config, looks at the root's Plugin children for name PushPullClientPlugin, and
	 * returns the value attribute of that plugin's Setting named "Local directory to push". A
	 * later matching Setting overrides an earlier one. Returns null when there is no match or when
	 * parsing or reading fails.
	 */
	private String getPushDirFromXml() {
		localLog("inside getPushDirFromXml");
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the config file
		dbFactory.setExpandEntityReferences(false);
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		String dir = null;
		File f=new File(CONFIG_FILENAME);

		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(f);
			NodeList pluginNodes = doc.getDocumentElement().getChildNodes();
			pluginNodes = doc.getDocumentElement().getChildNodes();
			for(int pluginIndex = 0; pluginIndex < pluginNodes.getLength(); pluginIndex++){
				Node pNode = pluginNodes.item(pluginIndex);
				if((pNode.getNodeType() == Node.ELEMENT_NODE) && (pNode.getNodeName().contentEquals("Plugin"))){
					String pluginName = ((Element)pNode).getAttribute("name");
					localLog("pluginName is "+pluginName);
					if(pluginName.equals(PUSHPULL_PLUGIN_NAME)){
						//it means we are inside the pushpull plugin
						NodeList settingNodes = pNode.getChildNodes();
						for(int settingIndex = 0; settingIndex < settingNodes.getLength(); settingIndex++){
							Node sNode =  settingNodes.item(settingIndex);
							if((sNode.getNodeType() == Node.ELEMENT_NODE) && (sNode.getNodeName().contentEquals("Setting"))){
								String settingName =((Element)sNode).getAttribute("name");
								localLog("settingName is "+settingName);
								if(settingName.equals(PUSHDIR_SETTING_NAME)){
									dir = ((Element)sNode).getAttribute("value");
								}
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dir;
	}

	/**
	 * Example: "<root>/RxLogger/logs/a.csv" becomes "logs/a.csv", because the substring starts at
	 * the source prefix's length.
	 */
	String generateFileName(String absolutePath) {
		return absolutePath.substring(COMPRESSION_SRC_DIRECTORY.length(), absolutePath.length());
	}

	/**
	 * Returns true only when the whole archive was written and closed. Any file or IO failure is
	 * printed and yields false, with fileList already rebuilt.
	 */
	private boolean doCompress(){
		boolean result = false;
		// A new list per run keeps paths from an earlier backup out of this one.
		fileList = new ArrayList<String>();
		generateFileList(new File(COMPRESSION_SRC_DIRECTORY));
		try{
			Log.d("BackupNowService", "Backup is initiated");
			localLog("inside docompress");
			File destination_dir = new File(COMPRESS_TEMP_DEST_DIECTORY);
			if(!destination_dir.exists()){
				// mkdir creates only the last directory level of the temporary path.
				destination_dir.mkdir();
				localLog("inside docompress, dir not existed, created one");
			}
			String outFileName = COMPRESS_TEMP_DEST_DIECTORY +COMPESSED_FILE_NAME+COMPESSED_FILE_EXT;
			FileOutputStream fout = new FileOutputStream(outFileName);
			ZipOutputStream out = new ZipOutputStream(fout);
			try {
				localLog("Output file is - "+ outFileName);
				for (String file : this.fileList) {
					localLog("Compressing the file - "+ file);
					// Substring test on the relative path, so the config file, a leftover
					// BackupNow.zip and any other name containing "BackupNow", such as
					// "logs/BackupNowOld.txt", are all skipped.
					if(file.contains("config.xml") || file.contains(COMPESSED_FILE_NAME)){
						localLog("Excluding the config file and/or compressed file from the compression process -"+file);
						continue;
					}
					ZipEntry ze = new ZipEntry(file);
					out.putNextEntry(ze);
					// The entry is read back from the source root plus its relative name, which
					// reverses generateFileName.
					FileInputStream in = new FileInputStream(COMPRESSION_SRC_DIRECTORY + file);
					try {
						int count;
						while ((count = in.read(data)) > 0)
						{
							out.write(data, 0, count);
						}
					} finally {
						in.close();
					}
				}
				// putNextEntry closes the previous entry on its own, so only the last entry needs
				// closing here.
				out.closeEntry();
			} finally {
				out.close();
			}
			Log.d("BackupNowService", "Backup is ended");
			result = true;
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes to logcat only while localDebugger is true, which it is by default.
	 */
	private void localLog(String str){
		if(localDebugger){
			Log.d("BackupNowService", str);
		}
	}
}
