/*
 * Read and write buffer sizes: 8192 and 524,288 (1024 * 512).
 */
package com.galleza.data.consts;

public class IO {
    public static final int BUFFER_READ = 8192;
    public static final int BUFFER_WRITE = 1024 * 512;

}
