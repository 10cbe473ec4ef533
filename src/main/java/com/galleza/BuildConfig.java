package com.galleza;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galleza.mlearning3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mlearning3";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "AP-1.0.1";
  public static final boolean LOG = false;
  public static final Date BUILD_TIME = new Date(1630389422877L);
}
