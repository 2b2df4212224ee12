package com.dorrebex.hawthorncallit;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
