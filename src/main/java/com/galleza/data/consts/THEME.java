package com.galleza.data.consts;

/**
 * data for theming application<p>
 * dark theme supported!<p>
 */
public class THEME {
    /**
     * Theme codes 0 to 2. AUTO is 0, which is also the default value of an unset int.
     */
    public static final int AUTO = 0;
    public static final int LIGHT = 1;
    public static final int DARK = 2;
}
