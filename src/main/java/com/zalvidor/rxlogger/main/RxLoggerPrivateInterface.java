/*
 * Constants shared between the service's message handler and its clients: the message codes 100 to
 * 106 that the service switches on, plus key names for shared preferences and for the reply
 * Messenger placed in a message bundle.
 */
package com.zalvidor.rxlogger.main;

public class RxLoggerPrivateInterface {
	public static final int ANDROID_MONITOR_INIT            = 100;
	public static final int ANDROID_MONITOR_START           = 101;
	public static final int ANDROID_MONITOR_STOP            = 102;
	public static final int ANDROID_MONITOR_DEINIT          = 103;
	public static final int ANDROID_MONITOR_GET_CONFIG			= 104;
	public static final int ANDROID_MONITOR_SET_CONFIG			= 105;
	public static final int ANDROID_MONITOR_REQUEST_STATUS  = 106;
	
	public static final String RXLOGGER_SHARED_PREFS      = "RxLoggerSharedPrefs";
	public static final String RXLOGGER_RUN_ON_BOOT       = "RxLoggerRunOnBoot";
	public static final String MAIN_ACTIVITY_HANDLER      = "MainActivityHandler";

}
