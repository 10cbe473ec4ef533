/*
 * Builds the query URLs the app sends to its server, all as plain strings and all from static
 * methods. Each builder starts from the base address held in the settings preferences, appends a
 * page name and `key=value&` pairs, and most end with the identity string from `getDefaultMsg`.
 * Builders that need course codes return an empty string when the codes are missing. Login
 * builders first pass the password through `MsgScrambler`. Apart from the settings and the app's
 * auth state, no state is kept, so the calls can be made in any order.
 */
package com.galleza.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.galleza.App;
import com.galleza.BuildConfig;
import com.galleza.crypto.MsgScrambler;
import com.galleza.data.BoardListItem;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.StudyTime;
import com.galleza.data.SubNoteListItem;
import com.galleza.storage.pref.P;
import com.galleza.utils.DateUtils;
import com.galleza.utils.DeviceUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.WindowUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

import timber.log.Timber;

public final class UrlHelper {

    /**
     * Page size sent as `PLC` by the news, QnA and notice list builders; with 10, page 3 asks the
     * server for items 21 to 30.
     */
    public static final int LIST_COUNT = 10;

    /**
     * Formats with `Locale.ENGLISH` and inserts `playerName` as given, without URL-encoding, so it
     * must already be query-safe.
     */
    public static String downloadKey(String playerName) {
        String key = "ZPlayer";
        String siteCode = "galleza";
        String url = String.format(Locale.ENGLISH,
            "%sitauth/ZoneAuthGate.asp?CMode=S&PLAYER=%s&SITECODE=%s&UID=%s",
            getServerURL(), key, siteCode, playerName);
        Timber.v("Request URL : %s", url);
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * FROM SERVER
     *
     * @return URL
     */
    public static String getEventsUrl() {
        String url = String.format("%sevents.asp", getServerURL());
        if (App.debuggable) {
            url = url.replace("https://www", "http://work");
        }
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Shares its query with the write and view builders through `getSubNoteItemUrl`. When that
     * returns "" the auth string is not appended, so callers get "" back and should check for it.
     */
    public static String getSubNoteDeleteUrl(String openCrsCode, String crsCode, int applySeq, int secNo) {
        String url = getSubNoteItemUrl("SubNoteD.asp?device=ML&", openCrsCode, crsCode, applySeq, secNo);
        if (url.length() > 0) {
            url += getDefaultMsg();
        }
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getSubNoteWriteUrl(String openCrsCode, String crsCode, int applySeq, int secNo, SubNoteListItem item) {
        String url = getSubNoteItemUrl("SubNoteW.asp?device=ML&", openCrsCode, crsCode, applySeq, secNo);
        if (url.length() > 0) {
            url += getDefaultMsg();
        }
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getSubNoteViewUrl(String openCrsCode, String crsCode, int applySeq, int secNo) {
        String url = getSubNoteItemUrl("SubNoteV.asp?device=ML&", openCrsCode, crsCode, applySeq, secNo);
        if (url.length() > 0) {
            url += getDefaultMsg();
        }
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Returns "" unless both codes are non-empty and `secNo` is positive; `applySeq` is not
     * checked. For example, codes "A1" and "B2", seq 4 and section 3 give
     * `...OpenCrsCode=A1&ApplySeq=4&CrsCode=B2&CrsSecNo=3&`, ready for the auth string.
     */
    private static String getSubNoteItemUrl(String pageName, String openCrsCode, String crsCode, int applySeq, int secNo) {
        String url = "";
        if (openCrsCode != null && openCrsCode.length() > 0
                && crsCode != null && crsCode.length() > 0
                && secNo > 0) {
            url = getServerURL() + pageName;
            url += ("OpenCrsCode=" + openCrsCode + "&");
            url += ("ApplySeq=" + applySeq + "&");
            url += ("CrsCode=" + crsCode + "&");
            url += ("CrsSecNo=" + secNo + "&");
        }
        return url;
    }

    /**
     * Never returns "". When either item is null or its codes or section are invalid, the course
     * parameters are dropped and only `PLC` and the auth string follow the page name.
     */
    public static String getSubNoteListUrl(LectureListItem item, SectionListItem item2) {
        String url = getServerURL() + "SubNoteL.asp?device=ML&PLC=999999&";
        if (item != null && item2 != null) {
            if (item.OpenCrsCode != null && item.OpenCrsCode.length() > 0
                    && item.CrsCode != null && item.CrsCode.length() > 0
                    && item2.SecNo > 0) {
                url += ("OpenCrsCode=" + item.OpenCrsCode + "&");
                url += ("CrsCode=" + item.CrsCode + "&");
                url += ("CrsSecNo=" + item2.SecNo + "&");
            }
        }
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getDailyTestUrl() {
        // Returns a format template, not a finished URL: the caller must fill its three `%s` slots
        // in order (domain, category, then a trailing query part). The base path segment `/ML/V2/`
        // is replaced by `/CM/`, and a base without that segment stays as it is.
        String dailyUrl = getServerURL().replace("/ML/V2/", "/CM/") + "oneday_test.asp?device=ML&domainname=%s&withoutHeader=Yes&Cate=%s&hideKey&%s";
        Timber.v("Request URL : %s", dailyUrl);
        return dailyUrl;
    }

    public static String getNewsListUrl(int page) {
        String url = getServerURL() + "BoardList.asp?device=ML&bbsid=3516&";
        url += ("CP=" + page + "&");
        url += ("PLC=" + UrlHelper.LIST_COUNT + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getNewsUrl(String id) {

        String url = getServerURL() + "BoardView.asp?device=ML&bbsid=3516&";
        url += ("ID=" + id + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getQnaListUrl(int page) {
        String url = getServerURL() + "BoardList.asp?device=ML&bbsid=3609&";
        url += ("CP=" + page + "&");
        url += ("PLC=" + UrlHelper.LIST_COUNT + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getQnaViewUrl(String id) {
        String url = getServerURL() + "BoardView.asp?device=ML&bbsid=3609&";
        url += ("ID=" + id + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }


    /**
     * `listItem` must be non-null. A non-empty `Id` selects `mode=Update` with that ID; a null or
     * empty one selects `mode=Insert` with no ID.
     */
    public static String getQnaWriteUrl(BoardListItem listItem) {

        String url = getServerURL() + "BoardSave.asp?device=ML&bbsid=3609&";
        if (listItem.Id != null && listItem.Id.length() > 0) {
            url += "mode=Update&";
            url += ("ID=" + listItem.Id + "&");
        } else {
            url += "mode=Insert&";
        }
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getQnaDeleteUrl(String id) {
        String url = getServerURL() + "BoardSave.asp?device=ML&bbsid=3609&";
        url += ("ID=" + id + "&");
        url += "mode=Delete&";
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getQnaReplyUrl(BoardListItem listItem) {

        String url = getServerURL() + "BoardSave.asp?device=ML&bbsid=3609&";
        String tempBoardUrl = "";
        // Only the subject and message are URL-encoded in UTF-8, because they hold free text; the
        // ID, VID and depth are inserted raw. If encoding throws, the method logs the error and
        // returns "".
        try {
            url += "ID=" + listItem.Id + "&";
            url += ("VID=" + listItem.VId + "&");
            url += ("Depth=" + listItem.Depth + "&");
            url += "mode=Reply&";
            url += ("Subject=" + URLEncoder.encode(listItem.Title, "UTF-8") + "&");
            url += ("Message=" + URLEncoder.encode(listItem.getContentRaw(), "UTF-8") + "&");
            tempBoardUrl = url + getDefaultMsg();
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
        }
        Timber.v("Request URL : %s", tempBoardUrl);
        return tempBoardUrl;
    }

    public static String getNoticeListUrl(int page) {
        String url = getServerURL() + "BoardList.asp?device=ML&bbsid=3399&";
        url += ("CP=" + page + "&");
        url += ("PLC=" + UrlHelper.LIST_COUNT + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getNoticeUrl(String id) {
        String url = getServerURL() + "BoardView.asp?device=ML&bbsid=3399&";
        url += ("ID=" + id + "&");
        url += getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * `PageListCnt=1000` asks for up to 1000 sections at once. The auth string depends on the
     * lecture type; see `getDefaultMsg(int)`.
     */
    public static String getSectionListUrl(LectureListItem item) {
        String url = getServerURL() + "SectionListV2.asp?device=ML&";
        url += ("OpenCrsCode=" + item.OpenCrsCode + "&");
        url += ("ApplySeq=" + item.ApplySeq + "&");
        url += ("CrsCode=" + item.CrsCode + "&");
        url += ("PageListCnt=1000&");
        url += getDefaultMsg(item.LectureType);
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * @param item 강의 항목
     * @return URL
     */
    public static String getLastStudiedCrsUrl(LectureListItem item) {
        String url = getServerURL() + "getLastStudiedCrsUrlV2.asp?device=ML&";
        url += ("OpenCrsCode=" + item.OpenCrsCode + "&");
        url += ("ApplySeq=" + item.ApplySeq + "&");
        url += ("CrsCode=" + item.CrsCode + "&");
        url += (getDefaultMsg(item.LectureType));
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getLectureHiddenUrl(String openCrsCode, String crsCode, int applySeq, boolean isHidden) {
        return getHiddenFavoriteUrl(openCrsCode, crsCode, applySeq, "Hidden", isHidden);
    }

    public static String getLectureFavoriteUrl(String openCrsCode, String crsCode, int applySeq, boolean isFavorite) {
        return getHiddenFavoriteUrl(openCrsCode, crsCode, applySeq, "Favorite", isFavorite);
    }

    /**
     * Returns "" when either code is null or empty. Otherwise `title` and the flag are joined into
     * one value, so Hidden with true gives `CrsHiddenFavoriteYN=HiddenY` and Favorite with false
     * gives `FavoriteN`.
     */
    private static String getHiddenFavoriteUrl(String openCrsCode, String crsCode, int applySeq, String title, boolean isYN) {
        String url = "";
        if (openCrsCode != null && openCrsCode.length() > 0
                && crsCode != null && crsCode.length() > 0) {
            url = getServerURL() + "CrsHiddenFavoriteYN.asp?device=ML&";
            url += ("OpenCrsCode=" + openCrsCode + "&");
            url += ("ApplySeq=" + applySeq + "&");
            url += ("CrsCode=" + crsCode + "&");
            url += ("CrsHiddenFavoriteYN=" + title + (isYN ? "Y" : "N") + "&");

            if (url.length() > 0) {
                url += getDefaultMsg();
            }
        }
        return url;
    }

    public static String getMyCrsPaidUrl() {
        String url = getServerURL() + "MyCrsv2.asp?device=ML&CP=1&PLC=500&" + getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * 보너스 콘텐츠
     *
     * @return freeCrs.asp
     */
    public static String getMyCrsBonusUrl() {
        String url = getServerURL() + "freeCrs.asp?device=ML&CP=1&PLC=500&" + getDefaultMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * @return MyCrsv2.asp
     */
    public static String getFreeCrsUrl() {
        // Passes lecture type 0 to `getDefaultMsg(int)`, so `LectureListItem` decides whether the
        // signed-in id or the fixed id is sent.
        String url = getServerURL() + "MyCrsv2.asp?device=ML&CP=1&PLC=500&" + getDefaultMsg(0);
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getCrsDownloadEventUrl(LectureListItem item, SectionListItem secItem) {
        String url = getServerURL() + "CrsDownloadEvent.asp?device=ML&";
        url += ("OpenCrsCode=" + item.OpenCrsCode + "&");
        url += ("ApplySeq=" + item.ApplySeq + "&");
        url += ("CrsCode=" + item.CrsCode + "&");
        url += ("CrsSecNo=" + secItem.SecNo + "&");

        // The auth id follows the section's lecture type, not the lecture's.
        url += getDefaultMsg(secItem.LectureType);
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getCrsPlayRecordCheckUrl(LectureListItem item, SectionListItem secItem) {
        long now = System.currentTimeMillis();
        // A check request sends zero play and speed times, a bookmark of 5, and the same current
        // instant as start, end and now time.
        return UrlHelper.getCrsPlayRecordUrl(item.userId, item.ApplySeq, item.OpenCrsCode, item.CrsCode, secItem.SecNo, 0.0f, 0.0f, 5L, now, now, now, "check");
    }

    public static String getCrsPlayRecordUrl(StudyTime time, long now, String uType) {
        // Copies every field from `time`; only the current instant and `uType` come from the
        // caller.
        return UrlHelper.getCrsPlayRecordUrl(time.userId, time.applySeq, time.openCrsCode, time.crsCode, time.secNo, time.baseTime, time.rateTime, time.playCurTime, time.startTime, time.endTime, now, uType);
    }

    public static String getCrsPlayRecordUrl(String userID, int applySeq, String openCrsCode, String crsCode, int secNo, float baseTime,
                                             float rateTime, long playCurTime, long startTime, long endTime, long now, String uType) {

        String url = getServerURL() + "CrsPlayRecord.asp?device=ML&";
        url += "uType=" + uType + "&";
        url += "OpenCrsCode=" + openCrsCode + "&";
        url += "ApplySeq=" + applySeq + "&";
        url += "CrsCode=" + crsCode + "&";
        url += "CrsSecNo=" + secNo + "&";
        url += "URLOrder=1&";
        // `Locale.ENGLISH` keeps the decimal point a dot in every device locale; 12.34f is sent as
        // `12.3`.
        url += "PlayTime=" + String.format(Locale.ENGLISH, "%.1f", baseTime) + "&";
        url += "SpeedTime=" + String.format(Locale.ENGLISH, "%.1f", rateTime) + "&";
        url += "AutoBookmarkTime=" + playCurTime + "&";
        url += "StartTime=" + DateUtils.getTimeForServer(startTime) + "&";
        url += "EndTime=" + DateUtils.getTimeForServer(endTime) + "&";
        url += "NowTime=" + DateUtils.getTimeForServer(now) + "&";
        // Sends the app's build time with each play record, in the same server time format as the
        // other timestamps.
        url += "BuildTime=" + DateUtils.getTimeForServer(BuildConfig.BUILD_TIME.getTime()) + "&";
        url += getDefaultMsg(userID);
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getDeviceSupportExtUrl(String registrationId) {
        // The registration token is inserted without URL-encoding.
        String url = String.format("%sDeviceSupportExt.asp?device=ML&token=%s&%s", getServerURL(), registrationId, getAuthMsg());
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getLoginUrl(String pwd) {
        String url, param;
        // The current time in milliseconds and the password go to `MsgScrambler`. If it returns
        // null, this method returns "" instead of building a login URL, so callers must handle the
        // empty result.
        MsgScrambler.MessageHolder scrambledMessage = MsgScrambler.scramble(String.valueOf(System.currentTimeMillis()), pwd);
        if (scrambledMessage == null) {
            return "";
        }
        // The three parameters `i`, `k` and `t` carry the holder's `IV`, `Key` and `Scrambled`
        // fields, in that order.
        param = String.format("i=%s&k=%s&t=%s", scrambledMessage.IV, scrambledMessage.Key, scrambledMessage.Scrambled);
        url = String.format("%sLoginChkV2.asp?device=ML&%s&%s", getServerURL(), param, getAuthMsg()); //로그인 ok
        // the query carries the scrambled credentials together with their key, so only the endpoint is logged
        Timber.v("Request URL : %sLoginChkV2.asp", getServerURL());
        return url;
    }

    public static String getLoginForWebUrl(String pwd) {
        String url, param = "";
        // Unlike `getLoginUrl`, a failed scramble still yields a URL, just with an empty parameter
        // block between the two `&` separators.
        MsgScrambler.MessageHolder scrambledMessage = MsgScrambler.scramble(String.valueOf(System.currentTimeMillis()), pwd);
        if (scrambledMessage != null) {
            param = String.format("i=%s&k=%s&t=%s", scrambledMessage.IV, scrambledMessage.Key, scrambledMessage.Scrambled);
        }
        url = String.format("%sLoginSetCookie.asp?device=ML&%s&%s", getServerURL(), param, getAuthMsg());
        Timber.v("Request URL : %sLoginSetCookie.asp", getServerURL());
        return url;
    }

    public static String getLoginForPQnAUrl(String pwd, LectureListItem item) {
        String url, param = "";
        MsgScrambler.MessageHolder scrambledMessage = MsgScrambler.scramble(String.valueOf(System.currentTimeMillis()), pwd);
        if (scrambledMessage != null) {
            param = String.format("i=%s&k=%s&t=%s", scrambledMessage.IV, scrambledMessage.Key, scrambledMessage.Scrambled);
        }

        // The notification token from preferences is always sent as `toUser`. When `item` is null,
        // the course and professor parameters are left out.
        String toUser = P.notifications().getUserToken();
        url = String.format("%sLoginSetCookie.asp?device=ML&from=profqna", getServerURL());
        if (item != null) {
            url = String.format("%s&opencrscode=%s&crsCode=%s&profID=%s", url, item.OpenCrsCode, item.CrsCode, item.getProfId());
        }
        url = String.format("%s&toUser=%s&%s&%s", url, toUser, param, getAuthMsg());
        Timber.v("Request URL : %sLoginSetCookie.asp", getServerURL());
        return url;
    }

    public static String getOAuthWebUrl(String socialType) {
        // Replaces the path segment `M/Napp/ML/V2/` with `Comm/member/`; a base address without
        // that segment is used unchanged.
        String url = getServerURL().replace("M/Napp/ML/V2/", "Comm/member/");
        url += "social_login_redirect.asp?device=ML&social_type=" + socialType + "&" + getAuthMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getPhoneAuthUrl(boolean fromSNS) {
        String url = getServerURL() + "PhoneAuth.asp?device=ML&";
        if (fromSNS) {
            url += "fromSNS=Yes&";
        }
        url += getAuthMsg();
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getVersionUrl() {
        String url = getServerURL() + "version.asp?type=android";
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Returns the package `versionCode`, or -1 after logging any failure. `getPreviousVersionUrl`
     * then sends the string "-1".
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pkgInfo.versionCode;
        } catch (Exception e) {
            Timber.e(e);
            return -1;
        }
    }

    public static String getPreviousVersionUrl() {
        // The device type sent is "tablet" on large screens and "phone" otherwise.
        String deviceType = WindowUtils.isLargeScreen() ? "tablet" : "phone";
        String preVer = getAppVersion(App.i()) + "";
        String url = String.format(Locale.ENGLISH, "%sgetPreviousVersion.asp?deviceType=%s&version=%s", getServerURL(), deviceType, preVer);
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Paid and bonus lectures carry the signed-in user's id. All other lecture types are sent
     * under the fixed id below instead.
     */
    private static String getDefaultMsg(int lectureType) {
        String userId = "mltests";
        if (LectureListItem.isPaid(lectureType) || LectureListItem.isBonus(lectureType)) {
            return getDefaultMsg();
        }
        return getDefaultMsg(userId);
    }

    public static String getDefaultMsg() {
        String userId = App.auth().getUserID();
        return getDefaultMsg(userId);
    }

    /**
     * Behaves the same as `getDefaultMsg()`; the login, device and phone-auth builders use this
     * name.
     */
    public static String getAuthMsg() {
        return getDefaultMsg();
    }

    /**
     * Joins seven fields with the `!$!` separator: user id, group type, model, device id, test
     * flag, IP address and the current URL-safe time. Empty fields become "~" so positions never
     * shift, except the device id, which is appended as is. `userId` must not be null, because its
     * length is read.
     */
    private static String getDefaultMsg(String userId) {

        String uID = userId;
        String groupType = "~";
        String test = "~";
        String model = Build.MODEL;
        String hN = DeviceUtils.getDeviceID();
        String dateTime = DateUtils.getNowTimeUrlSafe();

        String msg = "";
        msg += (uID.length() > 0 ? uID : "~");
        msg += "!$!";
        msg += (groupType.length() > 0 ? groupType : "~");
        msg += "!$!";
        msg += (model.length() > 0 ? model : "~");
        msg += "!$!";
        msg += hN;
        msg += "!$!";
        msg += (test.length() > 0 ? test : "~");
        msg += "!$!";
        // Tries `getIPAddress(true)` first, then `getIPAddress(false)`, then falls back to "~".
        String ipAddress = DeviceUtils.getIPAddress(true);
        if (StringUtils.isBlank(ipAddress)) {
            ipAddress = DeviceUtils.getIPAddress(false);
        }
        ipAddress = StringUtils.isBlank(ipAddress) ? "~" : ipAddress;
        try {
            // Encoding turns characters such as ':' into `%3A`, so an address containing them
            // cannot break the query. If encoding throws, the raw address is appended.
            msg += URLEncoder.encode(ipAddress, "UTF-8");
        } catch (Exception e) {
            msg += ipAddress;
        }
        msg += "!$!";
        msg += dateTime;

        return msg.trim();
    }

    /**
     * Returns the fragment after `#`, so `view.asp#top` gives "top". It returns null when there is
     * no fragment or when the string cannot be parsed as a URI; parse errors are only logged.
     */
    public static String getAnchor(String url) {
        String anchor = null;
        try {
            anchor = new URI(url).getFragment();
        } catch (Exception e) {
            Timber.e(e);
        }
        return anchor;
    }

    /**
     * Page names are concatenated directly onto this value, so any separating slash must already
     * be part of the stored setting.
     */
    private static String getServerURL() {
        return P.settings().getServerURL();
    }
}
