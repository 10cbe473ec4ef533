/*
 * MIME type strings kept as constants, with a StringDef that limits annotated String values to
 * these eight.
 */
package com.galleza.data.consts;

import androidx.annotation.StringDef;

public class MIME {
    public static final String ALL = "*/*";
    public static final String HTML = "text/html";
    public static final String TEXT = "text/plain";
    public static final String IMAGE = "image/*";
    public static final String VIDEO = "video/*";
    public static final String PDF = "application/pdf";
    public static final String HWP = "application/x-hwp";
    public static final String ZIP = "application/zip";

    /**
     * The annotation is private, so only code inside MIME can apply it.
     */
    @StringDef({ALL, HTML, TEXT, IMAGE, VIDEO, PDF, HWP, ZIP})
    private @interface MimeType {
    }
}
