/*
 * Holds SDK-wide settings that other classes read: the version, endpoint, charset and derived
 * UTF_8, upload sizes in bytes, timeout and credentials; non-final fields can be reassigned.
 */
package com.pingan.iobs.sdk.common;

import java.nio.charset.Charset;

public class Config {
    public static final String VERSION = "6.1.9";
    public static String HOST = "http://objectstore.example";
    public static final String CHARSET = "utf-8";
    public static final int ERROR_CODE = 0;
    public static int BLOCK_SIZE = 4 * 1024 * 1024;
    public static int SLICE_SIZE = 256 * 1024;
    /**
     * Copied from BLOCK_SIZE once at class load (4194304 bytes), so reassigning BLOCK_SIZE later
     * leaves this threshold unchanged.
     */
    public static int PUT_THRESHOLD = BLOCK_SIZE;
    public static int CONNECT_TIMEOUT = 10 * 1000;
    public static String ACCESS_KEY = "";
    public static String SECRET_KEY = "";
    public static final Charset UTF_8 = Charset.forName(CHARSET);
}
