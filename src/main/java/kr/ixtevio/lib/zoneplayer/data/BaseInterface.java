/*
 * Holds constants shared by implementing classes: retry limits, result codes, one header key and
 * value, a bookmark list cap, integer dialog ids, broadcast action strings and a notification id.
 * The interface declares no methods, so implementing it only brings these names into scope
 * unqualified, as CancelNotificationReceiver does when it cancels NOTIFICATION_ID.
 */
package kr.ixtevio.lib.zoneplayer.data;

public interface BaseInterface
{
    public static final int MAX_IS_RETRY = 30;
    public static final int MAX_RETRY = 5;

    public static final int RESULT_CODE_OK = 0;
    /**
     * Success is zero and the catch-all failure is -9999, well apart from the -1001 to -1012 error
     * codes in IntentDataDefine, so the two sets cannot collide.
     */
    public static final int RESULT_CODE_UNKNOWN_ERROR = -9999;

    public static final String HEADER_KEY_PLAYER = "player";
    public static final String HEADER_VALUE_PLAYER = "zoneplayer";

    public static final int MAX_LIST_BOOKMARK = 20;

    /**
     * Every dialog id below is a distinct integer from 1 to 44, and 15 is the only value in that
     * range left unassigned.
     */
    public final static int DIALOG_NETWORK_WARNING = 1;
    public final static int DIALOG_FINISH_YES_NO = 2;
    public final static int DIALOG_END_REACHED = 3;
    public final static int DIALOG_ERROR_FINISH = 4;
    public final static int DIALOG_CONTINUE_YES_NO = 5;
    public final static int DIALOG_BOOKMARK_LIST = 6;
    public final static int DIALOG_NETWORK_CHANGE = 7;
    public final static int DIALOG_UPDATE_YES_NO = 8;
    public final static int DIALOG_MEDIA_ERROR = 9;
    public final static int DIALOG_DATA_INFO_ERROR = 10;
    public final static int DIALOG_NETWORK_FAIL = 11;
    public final static int DIALOG_MIRACAST_DETECT = 12;

    public final static int DIALOG_DOWNLOAD_DELETE_ALL = 13;
    public final static int DIALOG_DOWNLOAD_CANCEL_ITEM = 14;
    public final static int DIALOG_DOWNLOAD_DELETE_ITEM = 16;
    public final static int DIALOG_DOWNLOAD_COMPLETE = 17;
    public final static int DIALOG_DOWNLOAD_CANCEL = 18;
    public final static int DIALOG_NO_DOWNLOAD_CONTENTS = 19;
    public final static int DIALOG_INVALID_CERT_TERM = 20;
    public final static int DIALOG_ROOTING_DETECT = 21;
    public final static int DIALOG_GO_FOLDER = 22;
    public final static int DIALOG_NO_DOWNLOAD = 23;
    public final static int DIALOG_PLAY_ALERT = 24;
    public final static int DIALOG_NO_EXT_SDCARD = 25;
    public final static int DIALOG_DETECT_CAPTURE = 26;
    public final static int DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD = 27;
    public final static int DIALOG_CONFIRM_DELETE_ALL = 28;
    public final static int DIALOG_CONFIRM_DELETE_ITEM = 29;
    public final static int DIALOG_DOWNLOAD_COUNT = 30;
    public final static int DIALOG_UNUSABLE_SPACE = 31;
    public final static int DIALOG_EXIST_ACTIVE_DOWNLOAD = 32;
    public final static int DIALOG_NO_NETWORK = 33;
    public final static int DIALOG_MEDIA_MOUNT_ERROR = 34;
    public final static int DIALOG_NOT_MATCHING_LOCATION = 35;
    public final static int DIALOG_REMOVE_JUNK_FILE = 36;
    public final static int DIALOG_NO_JUNK_FILE = 37;
    public final static int DIALOG_DOWNLOAD_STATUS = 38;

    public final static int DIALOG_NO_SELECT = 39;
    public final static int DIALOG_PERMISSION_OVERLAY_INFO = 40;
    public final static int DIALOG_PERMISSION_NEED = 41;
    public final static int DIALOG_OVERLAY_PERMISSION = 42;
    public final static int DIALOG_WINDOW_OVERLAY_PERMISSION = 43;
    public static final int DIALOG_USE_TIME_LIMIT = 44;

    /**
     * 60 * 60 evaluates to 3600.
     */
    public static final int MAX_HOUR = 60 * 60;

    public static final int DELAY_RETRY = 1000;

    /**
     * Both actions share the intent.action. prefix followed by the package path and differ only in
     * their final segment.
     */
    public static final String ACTION_RELEASE_NOTIFICATION = "intent.action.kr.ixtevio.lib.zoneplayer.ReleaseNotificationReceiver";
    public static final String ACTION_REQUEST_PLAYER = "intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer";
	/**
	 * CancelNotificationReceiver passes this id to NotificationManager.cancel, so a notification
	 * posted under another id is not removed there.
	 */
	public static final int NOTIFICATION_ID = 0x400;
}
