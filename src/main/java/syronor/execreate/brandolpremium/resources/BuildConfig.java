package syronor.execreate.brandolpremium.resources;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
