/*
 * Collects shared string constants in an interface so that implementing classes, such as
 * NetworkManager, can use them unqualified. TRUE holds the flag value "1". The REQUEST_ names hold
 * request parameter names. The KEY_ names hold data keys for the service type, course, lecture and
 * content IDs, device model, file name, play times, duration, bookmarks and result.
 */
package kr.ixtevio.lib.zoneplayer.network;

public interface NetworkDefine {
	/**
	 * Truth is spelled as the string "1", so a comparison against it must use String.equals rather
	 * than ==.
	 */
	public static final String TRUE = "1";

	/**
	 * Casing differs between groups, for example "SiteID" here versus "userId" under KEY_USER_ID,
	 * and the exact text matters wherever a name is matched.
	 */
	public static final String REQUEST_APP_TYPE = "AppType";
	public static final String REQUEST_DEVICE_INFO = "deviceinfo";
	public static final String REQUEST_MODE = "mode";
	public static final String REQUEST_SITE_ID = "SiteID";
	public static final String REQUEST_PLAY_ID = "PID";
	public static final String REQUEST_USER_ID = "UserID";
	public static final String REQUEST_PROGRESS_TIME = "ProgressTime";
	public static final String REQUEST_PLAY_CUR_TIME = "PlayCurTime";
	public static final String REQUEST_STUDY_TIME = "StudyTime";
	public static final String REQUEST_USER_KEY = "UserKey";
	public static final String REQUEST_ETC_INFO = "EtcInfo";
	public static final String REQUEST_BOOKMARK = "BookmarkList";

	public static final String KEY_SERVICE_TYPE = "serviceType";	// 서비스 타입 값
	public static final String KEY_COURSE_ID = "courseId";			// 과정 아이디
	public static final String KEY_LECTURE_ID = "lectureId";		// 강의 아이디
	public static final String KEY_PRODUCT_ID = "productId";		// 콘텐츠 아이디
	public static final String KEY_CATEGORY_ID = "categoryId";		// 카테고리 아이디
	public static final String KEY_MODEL_NAME = "modelName";		// 기기 모델 명
	public static final String KEY_FILE_NAME = "fileName";			// 파일 이름
	public static final String KEY_S_TYPE = "sType";				// 콘텐츠 암호화 유무
	public static final String KEY_CONTINUE_TIME = "continueTime";	// 최초 학습시간
	public static final String KEY_PLAYING_TIME = "playingTime";	// 이어서 학습시간
	public static final String KEY_USER_ID = "userId";				// 유저 아이디
	public static final String KEY_DURATION = "duration";
	public static final String KEY_BOOK_MARK = "bookMark";
	public static final String KEY_RESULT = "result";				// 결과
}
