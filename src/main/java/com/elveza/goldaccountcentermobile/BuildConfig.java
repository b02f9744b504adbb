package com.elveza.goldaccountcentermobile;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.mylendmark.www";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "lendmark";
	public static final int VERSION_CODE = 21106;
	public static final String VERSION_NAME = "2.11.6.1";
}
