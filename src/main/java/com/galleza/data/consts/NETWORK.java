/*
 * Network constants: an 8 KiB buffer, two 30000 timeouts, and a user agent read once from the
 * http.agent property.
 */
package com.galleza.data.consts;

public class NETWORK {
    /**
     * 버퍼 길이 (bytes)
     */
    public static final int BUFFER_LENGTH = 8 * 1024;

    public static final String USER_AGENT = System.getProperty("http.agent");

    public static final int READ_TIMEOUT = 30000;
    public static final int CONNECTION_TIMEOUT = 30000;
}
