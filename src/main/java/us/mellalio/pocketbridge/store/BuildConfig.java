package us.mellalio.pocketbridge.store;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "us.mellalio.pocketbridge.store";
    public static final String BUILD_TYPE = "debug";
    public static final String BRIDGE_KIND_FOLDER = "folder";
    public static final String BRIDGE_KIND_AUDIO = "audio";
    public static final String BRIDGE_KIND_TRANSCRIPT = "transcript";
    public static final String BRIDGE_KIND_EDIT = "edit";
    public static final String BRIDGE_KIND_DROPPED = "dropped";
    public static final String BRIDGE_KIND_PEOPLE = "people";
    public static final String BRIDGE_KIND_RESULTS = "results";
    public static final String BRIDGE_KIND_KEY = "kind";
    public static final String BRIDGE_TAG_KEY = "source";
    public static final String BRIDGE_TAG_VALUE = "pocket-bridge";
    public static final String BRIDGE_DEFAULT_ROOT = "Zalsarex";
    public static final String BRIDGE_DEVICE_KBPS = "32";
    public static final String BRIDGE_STREAM_EXTS = "mp3=audio/mpeg,aac=audio/aac";
    public static final String BRIDGE_RECORDING_KEY = "pocket_recording";
    public static final String BRIDGE_RESULTS_SCHEMA = "10";
}
