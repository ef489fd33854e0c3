package com.zalsarex.usb;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zalsarex.usb.dbg";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1263;
    public static final String VERSION_NAME = "0.1";
    public static final String PLUGIN_CALLERS = "com.zalsarex,com.zalsarex.dbg";
    public static final String PLUGIN_CALLER_CERTS = "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3";
    public static final String USB_CLOCK_FILE = "SETTINGS.TXT";
    public static final String USB_CLOCK_PATTERN = "HH:mm MM/dd/yyyy";
    public static final String USB_CLOCK_PREFIX = "TIME:";
    public static final String USB_CLOCK_SLACK_S = "300";
    public static final String USB_READY_POLL_S = "0.25";
    public static final String USB_READY_WAIT_S = "5.0";
    public static final String USB_TIMEOUT_S = "5.0";
    public static final String USB_TRANSFER_KIB = "64";
}
