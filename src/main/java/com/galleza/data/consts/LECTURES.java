/*
 * Shared constants for lecture screens: Intent argument keys, lecture type codes, the mapping from
 * those codes to API parameter values, filter modes with their category labels, and progress type
 * strings.
 */
package com.galleza.data.consts;

/**
 * Lecture(강의)에 대한 일정정보를 설정한다.<p>
 */
public final class LECTURES {

    /*
        subnote, note list 와 같은 intent 에서 arguments 로 전달되는 강의정보를 여기서 설정한다.
     */
    public static final String ARG_CRS_LIST_FILTER = "LectureListFilter";
    /**
     * These keys name the course and section items passed as Intent arguments.
     */
    public static final String ARG_CRS_LIST_ITEM = "LectureListItem";
    public static final String ARG_SEC_LIST_ITEM = "SectionListItem";

    /**
     * Intent 에서 사용되는 강의타입 상수<p>
     */
    public static final String TYPE = "LECTURE_TYPE";
    public static final int TYPE_FREE = 0;
    public static final int TYPE_PAID = 1;
    public static final int TYPE_BONUS = 2;

    /**
     * RESTful API 를 위해 사용되는 파라미터 상수
     */
    public static final int API_DUMMY = 0;
    public static final int API_PAID = 1;
    public static final int API_BONUS = 2;

    /**
     * converts TYPE to API values
     */
    public static int apiLectureType(final int lectureType) {
        // TYPE_FREE and any unknown type both map to API_DUMMY (0). Paid and bonus keep the same
        // numbers, 1 and 2.
        switch (lectureType) {
            case TYPE_PAID:
                return API_PAID;
            case TYPE_BONUS:
                return API_BONUS;
            default:
                return API_DUMMY;
        }
    }

    /**
     * Numeric filter modes, separate from the Korean category label strings below.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_SUBJECT = 1;
    public static final int FILTER_PROFESSOR = 2;
    public static final int FILTER_CATEGORY = 3;

    /*
        공무원,기타,경찰,부동산,임용,외국어
     */

    public static final String FILTER_DEFAULT = "전체";
    /**
     * Category labels as Korean text. FILTER_DEFAULT above means all, and these mean civil
     * service, other, police, real estate, teacher appointment and foreign language.
     */
    public static final String FILTER_GOV = "공무원";
    public static final String FILTER_ETC = "기타";
    public static final String FILTER_COP = "경찰";
    public static final String FILTER_LAND = "부동산";
    public static final String FILTER_TEACH = "임용";
    public static final String FILTER_LANG = "외국어";

    /**
     * Lowercase progress type strings.
     */
    public static final String PROGRESS_TYPE_CHECK = "check";
    public static final String PROGRESS_TYPE_OFFLINE = "offline";
    public static final String PROGRESS_TYPE_LIVE = "live";
}
