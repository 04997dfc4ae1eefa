package app.velvotix.mobile;

public final class BuildConfig {
    public static final String PTW_BUNDLE_MANIFEST_URL = "https://bundles.example/app-bundle/manifest.json";
    public static final String PTW_BUNDLE_PUBKEY = "Z+IfLVuV2QJ37MPJ4iJwkBLz/qkusKEddAejNsCjq9U=";
    public static final String PTW_BUNDLE_CHANNEL = "stable";

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.velvotix.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.9.15";
}
