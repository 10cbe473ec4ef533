/*
 * Defines the string keys for passing playback, course, lecture, download and DRM data, plus
 * result codes, error codes and mode values. The constants carry no behavior, so a key's spelling
 * here must match whatever fills the intent. The array arrKeyPlaySet lists 47 keys in a fixed
 * order, with trailing comments giving positions up to 46. COURSE_ID and LECTURE_ID each appear
 * twice, at 3 and 13 and at 4 and 15, so code walking the array by position meets those keys
 * twice.
 */
package kr.ixtevio.lib.zoneplayer.data;

public interface IntentDataDefine
{
    
    // RequestPlayer Intent key
    public static final String APP_TYPE = "apptype";                // APP 종류
    public static final String REQ_VERSION = "reqversion";
    public static final String SERVICE_TYPE = "servicetype";        // 서비스 종류
    public static final String CATEGORY_ID = "categoryid";
    public static final String PRODUCT_ID = "productid";
    public static final String COURSE_ID = "courseid";
    public static final String COURSE_NAME = "coursename";
    public static final String LECTURE_ID = "lectureid";
    public static final String LECTURE_NAME = "lecturename";
    public static final String INFO_URL = "infourl";
    public static final String LMS_URL = "lmsurl";
    public static final String LMS_REQ_TIME = "lmsreqtime";
    public static final String AUTH_URL = "authurl";
    public static final String AUTH_REQ_TIME = "authreqtime";
    public static final String USER_ID = "userid";
    public static final String SITE_ID = "siteid";
    public static final String STUDY_TIME = "studytime";
    public static final String PROGRESS_TIME = "progresstime";

    public static final String PREROLL_TYPE = "prerolltype";        // pre-roll 재생 위치
    public static final String PREROLL_URL = "prerollurl";          // pre-roll 파일 URL
    public static final String PREROLL_TIME = "prerolltime";        // pre-roll 재생 시간

    public static final String VOD_URL = "vodurl";
    public static final String PLAY_TITLE = "playtitle";
    public static final String VOD_TITLE = "vodtitle";
    public static final String SUBTITLES_URL = "subtitlesurl";
    public static final String SUBTITLES_PATH = "subtitlespath";
    public static final String SUBTITLES_CHARSET = "subtitlescharset";
    public static final String DURATION_TIME = "durationtime";
    public static final String PLAY_CUR_TIME = "playcurtime";
    public static final String BOOKMARK_LIST = "bookmarklist";
    /**
     * Unlike the other keys this one is upper case, and intent extras are matched
     * case-sensitively, so the text mode would not find it.
     */
    public static final String MODE = "MODE";                       // start/end
    public static final String START_TIME = "starttime";
    public static final String END_TIME = "endtime";
    public static final String TOTAL_LENGTH = "totallength";
    public static final String PLAY_ID = "playid";
    public static final String IDS = "ids";
    public static final String PLAY_ALERT_TIME = "playalerttime";
    public static final String PLAY_ALERT_MSG = "playalertmsg";
    public static final String EXT_INFO = "extinfo";
    public static final String ETC_INFO = "etcinfo";
    public static final String IS_LOCAL_PLAY = "islocalplay";

    /**
     * RES_OK is 0 and RES_BLANK_DOWNLOAD_INTENT is positive 1001, while the ERROR_ codes below are
     * negative, so the sign tells the two sets apart even where magnitudes match, as 1001 and
     * -1001 do.
     */
    public static final int RES_OK = 0;
    public static final int RES_BLANK_DOWNLOAD_INTENT = 1001;

    public static final String SITE_NAME = "sitename";
    public static final String TEACHER_NAME = "teachername";
    public static final String COURSE_INFO = "courseinfo";	
    /**
     * The key text is courseurl, not courseinfourl, so senders must use this constant rather than
     * build the key from the constant's name.
     */
    public static final String COURSE_INFO_URL = "courseurl";
    public static final String COURSE_SORT_VIEW = "coursesortview";
	public static final String COURSE_RESERVED = "coursereserved";
	public static final String COURSE_ETC = "courseetc";
    public static final String COURSE_SORT_SEQ = "coursesortseq";
    public static final String LECTURE_SORT_VIEW = "lecturesortview";
    public static final String LECTURE_SORT_SEQ = "lecturesortseq";
    public static final String FILE_INFO = "fileinfo";
    public static final String FILE_ID = "fileid";
    public static final String LMS_ID = "lmsid";
    public static final String DRM_AUTH_URL = "drmauthurl";
    public static final String DRM_AUTH_TIME = "drmauthtime";
    public static final String DRM_AUTH_ID = "drmauthid";
	public static final String IS_CERT = "iscert";	// Certification 모드
	public static final String DEVICE_INFO = "deviceinfo";	
	public static final String FILE_SIZE = "filesize";	
	public static final String FILE_TITLE = "filetitle";	
	public static final String FILE_NAME = "filename";	
	public static final String CALLBACK_URL = "callbackurl";	
    public static final String DOWN_URL = "downurl";
    public static final String USER_KEY = "userkey";
    public static final String IS_DRM_AUTH = "isdrmauth";

    /**
     * CODE_TRUE, CODE_FALSE and CODE_BLANK are Strings, so they equal only the texts 1, 0 and
     * blank and never the ints 1 or 0.
     */
    public static final String CODE = "code";
    public static final String CODE_TRUE = "1";
    public static final String CODE_FALSE = "0";
    public static final String CODE_BLANK = "blank";
    public static final String MESSAGE = "message";
    public static final String CONTENTS = "contents";
    public static final String PID = "pid";

    public static final String STATUS = "status";

    public static final String MRL = "mrl";

    // Message Parsing 결과
    public static final String DATA = "data";
    /**
     * close, play, start and end are lower case while DRM and STREAMING are upper case, so
     * comparisons against these values need the exact case.
     */
    public static final String MODE_CLOSE = "close";
    public static final String MODE_PLAY = "play";
    public static final String MODE_START = "start";
    public static final String MODE_END   = "end";
    public static final String MODE_DRM   = "DRM";
    public static final String MODE_STREAMING   = "STREAMING";
    /**
     * Codes run from -1001 to -1012 with -1007 not assigned.
     */
    public static final int ERROR_NO_INTENT = -1001;
    public static final int ERROR_INVALID_INTENT = -1002;
    public static final int ERROR_NO_INFO_URL_DATA = -1003;
    public static final int ERROR_INVALID_INFO_URL_DATA = -1004;
    public static final int ERROR_NO_SITE_ID = -1005;
    public static final int ERROR_NO_USER_ID = -1006;
    public static final int ERROR_NO_MRL = -1008;
    public static final int ERROR_DECODED_BASE64 = -1009;
    public static final int ERROR_NO_FILE_NAME = -1010;
    public static final int ERROR_NO_SITE_NAME = -1011;
    public static final int ERROR_NO_FILE_TITLE = -1012;

    // RequestPlayer Data 키값 Key Linked Set
    public static final String arrKeyPlaySet[] = {
    		CODE, 			//0
    		MESSAGE,		//1
    		SITE_ID,		//2
    		COURSE_ID,		//3
    		LECTURE_ID,		//4
    		USER_ID,		//5
    		PLAY_ID,		//6
    		PID,			//7
    		APP_TYPE, 		//8
    		REQ_VERSION,	//9
    		SERVICE_TYPE,	//10
    		CATEGORY_ID,	//11
    		PRODUCT_ID,		//12
    		COURSE_ID,		//13
    		COURSE_NAME,	//14
    		LECTURE_ID,		//15
    		LECTURE_NAME,	//16
    		INFO_URL,		//17
    		LMS_URL,		//18
    		LMS_REQ_TIME,	//19
    		AUTH_URL,		//20
    		AUTH_REQ_TIME,	//21
    		MRL,			//22
    		VOD_URL,		//23
    		PLAY_TITLE,		//24
    		VOD_TITLE,		//25
    		SUBTITLES_URL,	//26
    		SUBTITLES_PATH, //27
    		SUBTITLES_CHARSET, //28
    		DURATION_TIME,	//29
    		PLAY_CUR_TIME,	//30
    		STUDY_TIME,		//31
    		PROGRESS_TIME,	//32
    		BOOKMARK_LIST,	//33
    		PLAY_ALERT_MSG,	//34
    		PLAY_ALERT_TIME,//35
    		EXT_INFO,		//36
    		IS_LOCAL_PLAY,	//37
    		FILE_ID, //38
    		LMS_ID,	//39
			DRM_AUTH_URL,
    		DRM_AUTH_TIME,
			DRM_AUTH_ID,
			DEVICE_INFO, //43
    		PREROLL_TYPE,//44
    		PREROLL_URL,
    		PREROLL_TIME
    	
    };
}
