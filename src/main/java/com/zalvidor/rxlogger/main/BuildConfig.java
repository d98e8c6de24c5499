package com.zalvidor.rxlogger.main;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
