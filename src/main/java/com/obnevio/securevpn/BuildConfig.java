package com.obnevio.securevpn;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.obnevio.securevpn.demo";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "4.0-demo";
    public static final String VPN_SERVER_LIST_URL = "https://servers.example/vpn/vpn-files.json";
}
