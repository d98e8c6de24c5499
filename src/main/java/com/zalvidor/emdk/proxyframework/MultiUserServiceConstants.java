/*
 * Holds the shared string and int constants for a multi-user service: its system service name, the
 * proxy intent action and permission, broadcast actions for mode change, login and logout, the
 * extras those broadcasts carry, a no-user marker and password update flags.
 */
package com.zalvidor.emdk.proxyframework;

public final class MultiUserServiceConstants {
	/**
	 * Being the only constructor and private, it keeps the class from ever being instantiated, so
	 * only its static constants are used.
	 */
	private MultiUserServiceConstants(){
		// prevent from being instantiated
	}
	public static final String MULTIUSER_SYSTEM_SERVICE_NAME = "multiuser";
	/**
	 * Equals the fully qualified name of IMultiUserManager in this package, the same
	 * class-name-as-action form the plugins use when binding.
	 */
	public static final String MULTIUSER_PROXY_INTENT_NAME = "com.zalvidor.emdk.proxyframework.IMultiUserManager";
	public static final String MULTIUSER_PROXY_PERMISSION = "com.zalvidor.emdk.proxyframework.permission.MULTIUSER_CHANGE";

	/** Broadcast action: notify change in multi-user configuration. */
	public static final String ACTION_MODE_CHANGE = "com.zalvidor.emdk.MultiUserManagerService.MODE_CHANGE";

	/** Broadcast action: notify login of account configured. */
	public static final String ACTION_LOGIN= "com.zalvidor.emdk.MultiUserManagerService.LOGIN";
	
	/** Broadcast action: notify logout or failed login from account configured.*/
	public static final String ACTION_LOGOUT= "com.zalvidor.emdk.MultiUserManagerService.LOGOUT";

	/** Extra for broadcast intent LOGIN, LOGOUT broadcasts: username. */
	public static final String EXTRA_USERNAME = "com.zalvidor.emdk.MultiUserManagerService.USERNAME";

	/** Extra for broadcast intent MODE_CHANGED broadcasts: MultiUser mode stored in MultiUser settings. */
	public static final String EXTRA_MODE = "com.zalvidor.emdk.MultiUserManagerService.MODE";

	/** Extra for broadcast intent LOGOUT broadcasts: status stored in MultiUser settings. */
	public static final String EXTRA_STATUS = "com.zalvidor.emdk.MultiUserManagerService.STATUS";
 
	/** Value to signify no user */
	public static final String NO_USER = "";
	
	/** Update password flag */
	public static final int UPDATE_PASSWORD_FLAG_ALWAYS = 0;
	/**
	 * Holds 1 where UPDATE_PASSWORD_FLAG_ALWAYS holds 0, so the two flags are told apart by plain
	 * equality.
	 */
	public static final int UPDATE_PASSWORD_FLAG_SET_IF_NULL = 1;

}
