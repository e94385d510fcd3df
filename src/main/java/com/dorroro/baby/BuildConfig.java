package com.dorroro.baby;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
