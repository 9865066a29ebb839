package dev.brinotec.kestrel;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.brinotec.kestrel.demo";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "0.10.0-demo";

    public static final boolean BILLING_ENABLED = false;
}
