package com.raltanor.clock.live.wallpaper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
