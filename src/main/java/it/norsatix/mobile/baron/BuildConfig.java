package it.norsatix.mobile.baron;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
