package in.org.garnoria.smartliving_Pro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "in.org.garnoria.smartliving_Pro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.1.3";
  public static final int VERSION_CODE = 20250429;
}
