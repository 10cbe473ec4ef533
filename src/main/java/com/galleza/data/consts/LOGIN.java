package com.galleza.data.consts;

/**
 * SNS LOGIN 에서 사용되는 Prefix 에 대한 정의
 */
public class LOGIN {
    /**
     * Two-letter prefix for each SNS login provider.
     */
    public static final String SNS_TYPE_KAKAO = "KA";
    public static final String SNS_TYPE_NAVER = "NA";
    public static final String SNS_TYPE_FACEBOOK = "FA";

    public static final String FREE_ID = "YOUR_FREE_ID";
    public static final String FREE_PASS = "YOUR_FREE_PASS";
}
