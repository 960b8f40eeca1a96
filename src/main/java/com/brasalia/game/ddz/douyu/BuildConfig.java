package com.brasalia.game.ddz.douyu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
