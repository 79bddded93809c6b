package tv.dordavo.android.dordavo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
