package com.galleza.data.consts;

/**
 * class for organization specific data storage !
 */
public class ZONE {
    /**
     * SITE_ID is kept as a String, not as a number.
     */
    public static final String SITE_NAME = "샘플스쿨";
    public static final String SITE_ID = "45";
}
