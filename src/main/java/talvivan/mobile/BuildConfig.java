package talvivan.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "talvivan.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.1.11";
  public static final int VERSION_CODE = 137;
}
