package com.dravitia.lrms.dorrevik;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
