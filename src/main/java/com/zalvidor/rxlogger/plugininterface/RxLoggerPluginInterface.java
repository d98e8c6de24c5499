/*
 * Constants shared by the monitor service and plugin services for their message protocol. They
 * cover the intent actions for finding plugins, the Bundle keys for log events and configuration,
 * and the command codes carried in Message.what. Both sides must use these same values for
 * messages to be routed.
 */
package com.zalvidor.rxlogger.plugininterface;

public class RxLoggerPluginInterface {

   public static final String RX_LOGGER_REGISTER_PLUGIN_ACTION = "com.zalvidor.rxlogger.intent.action.REGISTER_PLUGIN";

   public static final String RX_LOGGER_PICK_PLUGIN_ACTION = "com.zalvidor.rxlogger.intent.action.PICK_PLUGIN";

   public static final String RX_LOGGER_SERVICE_HANDLER = "MonitorServiceHandler";

   public static final int RX_LOGGER_WRITE_MSG = 1;

   public static final String RX_LOGGER_EVENT_TYPE_KEY = "EVENT_TYPE";

   public static final String RX_LOGGER_EVENT_DETAILS_KEY = "EVENT_DETAILS";

   public static final String CONFIG_KEY_SET = "RX_LOGGER_CONFIG_KEYSET";

   public static final String PLUGIN_ENABLED_KEY = "Enable Plugin";

   /** Plugin Commands */
   public static final int PLUGIN_INIT = 1;
   public static final int PLUGIN_START = 2;
   public static final int PLUGIN_STOP = 3;
   public static final int PLUGIN_DEINIT = 4;
   public static final int PLUGIN_REQUEST_CONFIG = 5;
}
