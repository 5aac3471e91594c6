package kr.co.zalvevik.eversafe;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "kr.co.zalvevik.eversafe";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "dynamicStandard";

  public static final int VERSION_CODE = 30013;

  public static final String VERSION_NAME = "3.4.2";
}
