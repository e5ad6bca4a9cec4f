/*
 * Millisecond timeouts (30 minutes, 30 seconds) and the connection pool limit for the HTTP client.
 */
package com.pingan.iobs.sdk.constants;

public class CommonConstants {

    public static final int SOCKET_TIMEOUT = 30*60*1000;
    public static final int CONNECTION_TIMEOUT = 30*1000;
    public static final int MAX_CONNECTIONS = 40;

}
