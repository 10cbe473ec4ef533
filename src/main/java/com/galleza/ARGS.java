/*
 * Shared string constants: argument keys for lecture, section and mode, a multi-select mode value
 * and a download folder name.
 */
package com.galleza;

public class ARGS {
    public static final String LECTURE = "l";
    public static final String SECTION = "s";
    public static final String MODE = "m";

    //보여주기 및 공통설정 파일경로 설정
    public static final String DOWNLOAD_DIR_NAME = "에듀스파M";

    public static final String MODE_MULTI_SELECT = "ms";

}
