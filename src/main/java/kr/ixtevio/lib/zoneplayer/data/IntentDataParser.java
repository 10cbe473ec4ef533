/*
 * Turns the data URI of an incoming Android Intent into player or download requests, and turns a
 * stored item's JSON back into a local playback URI. Playback data comes from the info-URL server
 * response when that works, and otherwise from the URI's own query string. Download and remove
 * requests read a Base64-encoded JSON payload, and download items may be fetched again from a
 * server. paramKeyMap is shared by every parsing step: it maps each known lowercase key to the
 * spelling actually found in the query or JSON, so lookups ignore case. Failures are reported
 * through the optional listener, which also sets isParseFinish.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Intent Data 파싱 클래스
 *
 */
public class IntentDataParser implements IntentDataDefine, NetworkDefine, DownloadInterface {

	/**
	 * Used to create NetworkManager for info-URL requests and to read the Android ID for the
	 * deviceinfo parameter.
	 */
	private Context mContext;
	/**
	 * Stays null with the one-argument constructor. Then parseRemoveItem and parseZonePlayerData
	 * return null, and only parseGALLEZAPlayerData, which never reads it, gives a full result.
	 */
	private Intent intent;

	/**
	 * Optional. Most failure branches set isParseFinish only when it is non-null, so a parser
	 * without a listener still falls back to the query string after info-URL failures.
	 */
	private IntentDataParserListener listener;

	// 실제 파라메터 키값 : 대소문자 구분 없음.
	private HashMap<String, String> paramKeyMap = null;

	/**
	 * Set to true once a failure has been reported. parseZonePlayerData reads it to skip the
	 * query-string fallback. It is never reset, so it lasts for the life of this parser.
	 */
	private boolean isParseFinish;

	/**
	 * 생성자
	 * 
	 * @param context
	 *            : Context
	 */
	public IntentDataParser(Context context) {
		// Every known key must be present in paramKeyMap before any setParamKey* call, because
		// those calls only overwrite keys that already exist.
		mContext = context;
		initParamKey();
	}

	/**
	 * 생성자
	 * 
	 * @param context
	 *            : Context
	 * @param it
	 *            : Intent
	 */
	public IntentDataParser(Context context, Intent it) {
		// initParamKey runs here too, so both plain constructors start with the same key map, and
		// the three-argument constructor inherits it by chaining.
		mContext = context;
		intent = it;
		initParamKey();
	}

	/**
	 * 생성자
	 * 
	 * @param context
	 *            : Context
	 * @param intent
	 *            : Intent
	 * @param listener
	 *            : 파싱 관련 listener
	 */
	public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
		// Chaining keeps the intent and key-map setup in one place. The listener is set after that
		// setup.
		this(context, intent);
		this.listener = listener;
	}

	/**
	 * 로컬 VOD 파일 URL 체크 및 파싱
	 *
	 * @return 파싱 성공(true) or 실패(false)
	 */
	public boolean parseLocalVodUrl() {
		// Registers the query's real key spellings first, so that lookups such as "mrl" find a
		// parameter sent as "MRL" or "Mrl".
		Uri uri = intent.getData();

		setParamKeyQueryString(Lib.getQueryParameterNames(uri));

		// The mrl value wins. vodurl is read only when mrl is missing or blank.
		String strMrl = uri.getQueryParameter(paramKeyMap.get("mrl"));
		if(StringUtil.isBlank(strMrl)) strMrl = uri.getQueryParameter(paramKeyMap.get("vodurl"));

		// These are the two prefixes parseGALLEZAPlayerData writes for local files: a localhost
		// URL for certified files and a file URL for the rest.
		if(StringUtil.isNotBlank(strMrl) && (StringUtil.startsWith(strMrl, "http://localhost") || StringUtil.startsWith(strMrl, "file://"))) {
			// 로컬 VOD 파일위치
			return true;
		}

		return false;
	}

	/**
	 * 존플레이어 재생 데이터 파싱
	 * 
	 * @return 존플레이어 재생 데이터
	 * @see ZonePlayerData
	 */
	public ZonePlayerData parseZonePlayerData() {
		// Tries the server-backed path first. It returns null, without setting isParseFinish, when
		// there is no data URI or the infourl parameter is blank.
		ZonePlayerData data = parsePlayDataByInfoUrl();
		// A null result with isParseFinish still false means no failure was reported. The query
		// string is then read as a second source. After a reported failure, the method returns
		// null right away.
		if(data == null && !isParseFinish) {
			// INFOURL 조회 결과 존플레이어 데이터를 신규로 만들 수 없을 때
			// INFOURL 빈값 or 예외처리
			data = parsePlayDataByQueryString();
		}

		// The bookmark list is always replaced with a non-null list, which is empty when
		// bookMarkList is blank.
		if(data != null) {
			// 북마크 파싱
			data.arrayListBookmark = parseBookmarkList(data.bookMarkList);
		}

		return data;
	}

	/**
	 * 존다운로드 총 요청결과 & 데이터 파싱 라인
	 * 
	 * @return 존다운로드 총 요청결과
	 * @see IntentDataParserResult2
	 */
	public IntentDataParserResult2 parseDownloadReqDataList() {
		int code = 0;
		ArrayList<ZoneDownloadReqData> listData = null;

		// 다운로드 유효성 검사
		code = parseValidZoneDownloadData();

		// 1001 means the payload decoded to "blank", and the list stays null. Both 0 and -1001 go
		// on to parsing. For a missing intent or URI, parseDownloadReqData returns null, so -1001
		// becomes -1002 below.
		if(code != 1001) {
			// 다운로드 적용 데이터 파싱
			listData = this.parseDownloadReqData();

			// Each item's comma-separated bookmark string becomes a list of BookmarkData, the same
			// way as for playback data.
			if(listData != null && listData.size() > 0) {
				for(ZoneDownloadReqData d : listData) {
					// 북마크 파싱
					d.arrayListBookmark = parseBookmarkList(d.bookMarkList);
				}
			} else {
				// Covers a null list (no intent, bad payload, missing siteid or userid) as well as
				// a payload that produced no valid items.
				code = -1002;
			}
		}

		// The codes that reach the caller are 0 with a non-empty list, 1001 with a null list, and
		// -1002 with a null or empty list.
		return new IntentDataParserResult2(code, listData);
	}

	/**
	 * URL 통해 삭제할 실물파일 데이터 파싱 라인
	 * 
	 * @return 삭제할 실물파일 데이터
	 */
	public ArrayList<RemoveItem> parseRemoveItem() {
		// The method returns null when there is no intent, URI or decodable payload. It returns a
		// list, which may be empty, once the JSON stage is reached.
		ArrayList<RemoveItem> listData = new ArrayList<RemoveItem>();
		if(intent == null) return null;

		Uri uri = intent.getData();
		if(uri == null) return null;

		// The decoded text is expected to be a JSON object. Its siteid, userid and callbackurl
		// keys apply to every content entry.
		String base64 = getDecodedQueryFromUri(uri);
		if(base64 == null) return null;

		try {
			JSONObject jsonObject = new JSONObject(base64);

			String siteId = null;
			String userId = null;
			String callbackUrl = null;
			JSONArray contents = null;

			// Missing top-level keys leave these values null, and they are still passed into every
			// RemoveItem.
			if(jsonObject.has("siteid")) {
				siteId = jsonObject.getString("siteid");
			}
			if(jsonObject.has("userid")) {
				userId = jsonObject.getString("userid");
			}
			if(jsonObject.has("callbackurl")) {
				callbackUrl = jsonObject.getString("callbackurl");
			}
			if(jsonObject.has("contents")) {
				contents = jsonObject.getJSONArray("contents");
			}

			// contents 안 데이터 파싱
			if(contents != null) {
				// A JSONException on a later entry ends the loop, but entries already added are
				// kept, so the caller can receive a partial list.
				for(int i=0; i<contents.length(); i++) {
					JSONObject obj = contents.getJSONObject(i);
					String extInfo = "";
					String courseId = "";
					String lectureId = "";

					if(obj.has("courseid")) {
						courseId = obj.getString("courseid");
					}
					if(obj.has("lectureid")) {
						lectureId = obj.getString("lectureid");
					}
					if(obj.has("extinfo")) {
						extInfo = obj.getString("extinfo");
					}
					// Missing per-entry keys default to an empty string, unlike the top-level
					// values, which default to null.
					listData.add(new RemoveItem(siteId, userId, callbackUrl, courseId, lectureId, extInfo));
				}
			}
		} catch(JSONException je) {
			Lib.log("RemoveItem JSONObject Parsing Error");
		}
		return listData;
	}

	/**
	 * URI에서 query 추출 및  custom base64 decode
	 *
	 * @param uri 입력 URI
	 * @return custom base64 decoded String의 query
	 */
	private String getDecodedQueryFromUri(Uri uri) {
		if(uri == null) {
			return null;
		}

		// The named "data" parameter is preferred. If it is absent, the whole raw query is treated
		// as the payload, which lets callers send the Base64 text with no parameter name.
		String base64 = uri.getQueryParameter("data");
		if(base64 == null) {
			// getQuery returns the encoded query text, while getQueryParameter returns a decoded
			// value. The two sources can therefore differ in their escaping.
			base64 = uri.getQuery();
		}

		if(base64 == null) {
			return null;
		}

		// base64 decode
		String ret = null;
		try {
			// Query decoding turns '+' into a space, so each space is changed back to '+'. For
			// example, a value arriving as "ab cd" becomes "ab+cd" before Base64 decoding.
			base64 = StringUtil.replaceChars(base64, " ", "+");
			ret = new String(Base64.decode(base64, Base64.NO_WRAP));

		} catch(Exception e) {
			// decode 실패 시 끝의 '=' 제거 후 재시도
			Lib.log("remove end with '=': " + base64);

			// Only one trailing '=' is removed before the single retry. If the retry fails too,
			// the method returns null.
			if(StringUtil.endsWith(base64, "=")) {
				base64 = StringUtil.removeEnd(base64, "=");
			}

			try {
				// The decoded bytes become a String through the platform default charset.
				ret = new String(Base64.decode(base64, Base64.NO_WRAP));

			} catch(Exception e2) {
				Lib.log("zone-download data uri query base64 decode fail: " + base64);
				return null;
			}
		}

		return ret;
	}

	/**
	 * info url 기반 재생 데이터 파싱 라인
	 * 
	 * @return 재생 데이터
	 * @see ZonePlayerData
	 */
	private ZonePlayerData parsePlayDataByInfoUrl() {
		// 1. info url 유효성 검사 및 재생데이터 가져오기
		if(intent == null) {
			// This is the only failure here that sets isParseFinish whether or not a listener
			// exists, so a missing intent never reaches the query-string fallback.
			isParseFinish = true;

			if(listener != null) listener.onParseFail(-1002);
			return null;
		}

		ZonePlayerData data = new ZonePlayerData();
		Uri uri = intent.getData();
		// Returning null here does not set isParseFinish, so parseZonePlayerData goes on to the
		// query-string parser, which also returns null for a missing URI.
		if(uri == null) return null;

		// Keys still hold their original spelling from this step until setParamKeyInfoUrl later
		// overwrites them with the response JSON's spelling.
		setParamKeyQueryString(Lib.getQueryParameterNames(uri));

		String strInfoUrl = uri.getQueryParameter(paramKeyMap.get("infourl"));
		// A blank infourl is not an error. It sends control to the query-string path through the
		// caller.
		if(StringUtil.isBlank(strInfoUrl)) return null;

		// SITEID 파라메터 필수
		data.siteId = uri.getQueryParameter(paramKeyMap.get("siteid"));
		// Each required-field failure returns null. With a listener it also reports a code: -1005
		// siteid, -1006 userid, -1003 empty response, -1004 bad JSON, -1008 no video URL.
		if(StringUtil.isBlank(data.siteId)) {
			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1005);
			}
			return null;
		}

		data.courseID = uri.getQueryParameter(paramKeyMap.get("courseid"));
		data.lectureID = uri.getQueryParameter(paramKeyMap.get("lectureid"));

		String strPlayId = null; // 서버로 요청에 사용하기 위한 변수 : 서버 검증용

		// USERID 파라메터 필수
		data.userId = uri.getQueryParameter(paramKeyMap.get("userid"));
		if(StringUtil.isBlank(data.userId)) {
			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1006);
			}
			return null;
		}

		// The playid parameter is preferred over pid. getRequestInfoUrlPlay returns null when this
		// value is blank.
		strPlayId = uri.getQueryParameter(paramKeyMap.get("playid"));
		if(StringUtil.isBlank(strPlayId)) strPlayId = uri.getQueryParameter(paramKeyMap.get("pid"));
		data.playId = strPlayId;

		// 2. 존플레이어 서버(info url) Request/Response
		String strInfoUrlPlay = getRequestInfoUrlPlay(strInfoUrl, data.siteId, data.userId, strPlayId);
		// requestInfoUrl returns an exception's message instead of throwing, so this text may be
		// an error message rather than server output. The JSON step below then rejects it.
		String strResponseInfoUrl = requestInfoUrl(strInfoUrlPlay);

		// response is empty
		if(StringUtil.isBlank(strResponseInfoUrl)) {
			// A blank response, including a null request URL, ends with -1003.
			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1003);
			}
			return null;
		}

		JSONObject jsonObject = null;

		// 응답 JSON 변환
		try {
			// An invalid body is passed to onParseMessage with -1004 together with the raw
			// response text, while a later JSONException reports -1004 through onParseFail.
			jsonObject = new JSONObject(strResponseInfoUrl);
		} catch(JSONException e) {
			if(listener != null) {
				isParseFinish = true;

				listener.onParseMessage(-1004, strResponseInfoUrl);
			}
			return null;
		}

		// 3. 재생데이터 가져오기(조립) : 순서 상에 상관없이 PARAM KEY 가져오기
		setParamKeyInfoUrl(jsonObject.keys());

		// After the response keys are registered, each paramKeyMap lookup returns the response's
		// own key spelling. Response values overwrite the siteId, userId and playId taken from the
		// query.
		try {

			// Only the exact string "0" counts as an error. A missing code, or any other value, is
			// treated as success.
			String strCode = (jsonObject.has(paramKeyMap.get("code")) == true ? jsonObject.getString(paramKeyMap.get("code")) : null);
			// 01
			if(StringUtil.equals("0", strCode)) {
				// "0" : 에러

				String msg = (jsonObject.has(paramKeyMap.get("message")) == true ? jsonObject.getString(paramKeyMap.get("message")) : "서비스를 실행할 수 없습니다. 고객센터로 연락바랍니다.");

				if(listener != null) {
					isParseFinish = true;

					listener.onParseMessage(0, msg);
				}
				return null;
			}

			// "0" 외 : 성공

			// SITEID
			if(jsonObject.has(paramKeyMap.get("siteid"))) data.siteId = jsonObject.getString(paramKeyMap.get("siteid"));

			// 14
			if(jsonObject.has(paramKeyMap.get("userid"))) data.userId = jsonObject.getString(paramKeyMap.get("userid"));

			// 15
			if(jsonObject.has(paramKeyMap.get("playid"))) {
				data.playId = jsonObject.getString(paramKeyMap.get("playid"));
			} else if(jsonObject.has(paramKeyMap.get("pid"))) {
				data.playId = jsonObject.getString(paramKeyMap.get("pid"));
			}

			// 23
			if(jsonObject.has(paramKeyMap.get("mrl"))) {
				// The mrl value wins over vodurl. A response with neither key gives up with -1008,
				// even though the request itself succeeded.
				data.mrl = jsonObject.getString(paramKeyMap.get("mrl"));

			} else if(jsonObject.has(paramKeyMap.get("vodurl"))) {
				data.mrl = jsonObject.getString(paramKeyMap.get("vodurl"));

			} else {
				if(listener != null) {
					isParseFinish = true;

					listener.onParseFail(-1008);
				}
				return null;
			}

			// 16
			if(jsonObject.has(paramKeyMap.get("servicetype"))) data.serviceType = jsonObject.getString(paramKeyMap.get("servicetype"));

			// 17
			if(jsonObject.has(paramKeyMap.get("categoryid"))) data.categoryId = jsonObject.getString(paramKeyMap.get("categoryid"));

			// 18
			if(jsonObject.has(paramKeyMap.get("productid"))) data.productId = jsonObject.getString(paramKeyMap.get("productid"));

			// 19
			if(jsonObject.has(paramKeyMap.get("courseid"))) data.courseId = jsonObject.getString(paramKeyMap.get("courseid"));

			// 20
			if(jsonObject.has(paramKeyMap.get("coursename"))) data.courseName = jsonObject.getString(paramKeyMap.get("coursename"));

			// 21
			if(jsonObject.has(paramKeyMap.get("lectureid"))) data.lectureId = jsonObject.getString(paramKeyMap.get("lectureid"));

			// 22
			if(jsonObject.has(paramKeyMap.get("lecturename"))) data.lectureName = jsonObject.getString(paramKeyMap.get("lecturename"));

			// 28
			if(jsonObject.has(paramKeyMap.get("apptype"))) data.appType = jsonObject.getString(paramKeyMap.get("apptype"));

			// 29
			if(jsonObject.has(paramKeyMap.get("reqversion"))) data.reqVersion = jsonObject.getString(paramKeyMap.get("reqversion"));

			// 26
			if(jsonObject.has(paramKeyMap.get("lmsurl"))) data.lmsUrl = jsonObject.getString(paramKeyMap.get("lmsurl"));

			// 27
			if(jsonObject.has(paramKeyMap.get("lmsreqtime"))) data.lmsReqTime = jsonObject.getString(paramKeyMap.get("lmsreqtime"));

			// 24
			if(jsonObject.has(paramKeyMap.get("authurl"))) data.authUrl = jsonObject.getString(paramKeyMap.get("authurl"));

			// 25
			if(jsonObject.has(paramKeyMap.get("authreqtime"))) data.authReqTime = jsonObject.getString(paramKeyMap.get("authreqtime"));

			// Encoder DRM
			if(jsonObject.has("drmauthurl")) data.drmAuthUrl = jsonObject.getString("drmauthurl");

			// The DRM keys are looked up with literal lowercase names, not through paramKeyMap, so
			// they must appear in exactly this case in the response.
			if(jsonObject.has("drmauthtime")) data.drmAuthTime = jsonObject.getString("drmauthtime");

			if(jsonObject.has("drmauthid")) data.drmAuthId = jsonObject.getString("drmauthid");

			// 30
			if(jsonObject.has(paramKeyMap.get("playtitle"))) {
				data.playTitle = jsonObject.getString(paramKeyMap.get("playtitle"));
			} else {
				if(jsonObject.has(paramKeyMap.get("vodtitle"))) data.playTitle = jsonObject.getString(paramKeyMap.get("vodtitle"));
			}

			// 31
			if(jsonObject.has(paramKeyMap.get("subtitlesurl"))) data.subtitlesUrl = jsonObject.getString(paramKeyMap.get("subtitlesurl"));

			// 33
			if(jsonObject.has(paramKeyMap.get("subtitlescharset"))) data.subtitlesCharset = jsonObject.getString(paramKeyMap.get("subtitlescharset"));

			// 부가 데이터
			if(jsonObject.has(paramKeyMap.get("durationtime"))) data.durationTime = jsonObject.getString(paramKeyMap.get("durationtime"));

			if(jsonObject.has(paramKeyMap.get("playcurtime"))) data.playCurTime = jsonObject.getString(paramKeyMap.get("playcurtime"));

			if(jsonObject.has(paramKeyMap.get("studytime"))) data.studyTime = jsonObject.getString(paramKeyMap.get("studytime"));

			if(jsonObject.has(paramKeyMap.get("progresstime"))) data.progressTime = jsonObject.getString(paramKeyMap.get("progresstime"));

			if(jsonObject.has(paramKeyMap.get("bookmarklist"))) data.bookMarkList = jsonObject.getString(paramKeyMap.get("bookmarklist"));

			if(jsonObject.has(paramKeyMap.get("extinfo"))) data.extInfo = jsonObject.getString(paramKeyMap.get("extinfo"));

			// pre-roll
			if(jsonObject.has(paramKeyMap.get("prerolltype"))) data.prerollType = jsonObject.getString(paramKeyMap.get("prerolltype"));

			if(jsonObject.has(paramKeyMap.get("prerollurl"))) data.prerollUrl = jsonObject.getString(paramKeyMap.get("prerollurl"));

			if(jsonObject.has(paramKeyMap.get("prerolltime"))) data.prerollTime = jsonObject.getString(paramKeyMap.get("prerolltime"));

		} catch(JSONException e) {
			// Any getString failure ends the whole parse. Fields already copied into data are
			// discarded, because null is returned.
			e.printStackTrace();

			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1004);
			}

			return null;
		}

		// Fields missing from the response stay as ZonePlayerData's defaults, except siteId,
		// userId and playId, which keep their query-string values.
		return data;
	}

	/**
	 * 쿼리스트링 기반 재생 데이터 파싱 라인
	 * 
	 * @return 재생 데이터
	 * @see ZonePlayerData
	 */
	private ZonePlayerData parsePlayDataByQueryString() {
		// This path reads the player fields only from the query string. Any parameter that is
		// absent leaves its field null.
		ZonePlayerData data = new ZonePlayerData();

		Uri uri = intent.getData();
		if(uri == null) return null;

		String strUri = uri.toString();

		// 전각 '＆#....;' 형태의 문자열을 '-'로 치환
		Pattern pattern = Pattern.compile("＆#....;" , Pattern.DOTALL);
		// The pattern matches a full-width ampersand, '#', any four characters and ';'. DOTALL
		// lets those four characters include line breaks. For example, "＆#1234;" becomes "-".
		Matcher matcher = pattern.matcher(strUri);

		// The URI is parsed again from the cleaned string, so every later lookup uses parseUri
		// rather than the original uri.
		String strParseUri = matcher.replaceAll("-");

		if(StringUtil.isBlank(strParseUri)) return null;

		Uri parseUri = Uri.parse(strParseUri);
		// Key spellings must be registered again from the cleaned URI, because an earlier info-URL
		// attempt may have left response-JSON spellings in the map.
		setParamKeyQueryString(Lib.getQueryParameterNames(parseUri));

		// SITEID
		// SITEID 파라메터 필수
		data.siteId = parseUri.getQueryParameter(paramKeyMap.get("siteid"));
		if(StringUtil.isBlank(data.siteId)) {

			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1005);
			}

			return null;
		}

		// Both courseID/lectureID and courseId/lectureId are filled from the same parameters, the
		// second pair further below.
		data.courseID = parseUri.getQueryParameter(paramKeyMap.get("courseid"));
		data.lectureID = parseUri.getQueryParameter(paramKeyMap.get("lectureid"));
		
		// 14
		// USERID
		data.userId = parseUri.getQueryParameter(paramKeyMap.get("userid"));
		if(StringUtil.isBlank(data.userId)) {
			if(listener != null) {
				isParseFinish = true;

				listener.onParseFail(-1006);
			}

			return null;
		}

		// 15
		// Id
		data.playId = parseUri.getQueryParameter(paramKeyMap.get("playid"));
		if(StringUtil.isBlank(data.playId)) data.playId = parseUri.getQueryParameter(paramKeyMap.get("pid"));

		// 23
		// MRL
		data.mrl = parseUri.getQueryParameter(paramKeyMap.get("mrl"));
		// Only a value taken from the vodurl fallback gets spaces changed to "%20". An mrl value
		// is kept exactly as decoded.
		if(StringUtil.isBlank(data.mrl)) {
			data.mrl = parseUri.getQueryParameter(paramKeyMap.get("vodurl"));
			if(StringUtil.isBlank(data.mrl)) {
				if(listener != null) {
					isParseFinish = true;

					listener.onParseFail(-1008);
				}

				return null;
			}

			data.mrl = data.mrl.replaceAll(" ", "%20");
		}

		// 16
		data.serviceType = parseUri.getQueryParameter(paramKeyMap.get("servicetype"));

		// 17
		data.categoryId = parseUri.getQueryParameter(paramKeyMap.get("categoryid"));

		// 18
		data.productId = parseUri.getQueryParameter(paramKeyMap.get("productid"));

		// 19
		data.courseId = parseUri.getQueryParameter(paramKeyMap.get("courseid"));

		// 20
		data.courseName = parseUri.getQueryParameter(paramKeyMap.get("coursename"));

		// 21
		data.lectureId = parseUri.getQueryParameter(paramKeyMap.get("lectureid"));

		// 22
		data.lectureName = parseUri.getQueryParameter(paramKeyMap.get("lecturename"));

		// 28
		data.appType = parseUri.getQueryParameter(paramKeyMap.get("apptype"));

		// 29
		data.reqVersion = parseUri.getQueryParameter(paramKeyMap.get("reqversion"));

		// 26
		data.lmsUrl = parseUri.getQueryParameter(paramKeyMap.get("lmsurl"));

		// 27
		data.lmsReqTime = parseUri.getQueryParameter(paramKeyMap.get("lmsreqtime"));

		// 24
		data.authUrl = parseUri.getQueryParameter(paramKeyMap.get("authurl"));

		// 25
		data.authReqTime = parseUri.getQueryParameter(paramKeyMap.get("authreqtime"));

		// 30
		data.playTitle = parseUri.getQueryParameter(paramKeyMap.get("playtitle"));
		if(StringUtil.isBlank(data.playTitle)) {
			data.playTitle = parseUri.getQueryParameter(paramKeyMap.get("vodtitle"));
		}

		// 31
		data.subtitlesUrl = parseUri.getQueryParameter(paramKeyMap.get("subtitlesurl"));

		// 오프라인TO온라인 요청 자막경로
		data.subtitlesPath = parseUri.getQueryParameter(paramKeyMap.get("subtitlespath"));

		// 33
		data.subtitlesCharset = parseUri.getQueryParameter(paramKeyMap.get("subtitlescharset"));

		// 부가 데이터
		data.durationTime = parseUri.getQueryParameter(paramKeyMap.get("durationtime"));
		data.playCurTime = parseUri.getQueryParameter(paramKeyMap.get("playcurtime"));
		data.studyTime = parseUri.getQueryParameter(paramKeyMap.get("studytime"));
		data.progressTime = parseUri.getQueryParameter(paramKeyMap.get("progresstime"));
		data.bookMarkList = parseUri.getQueryParameter(paramKeyMap.get("bookmarklist"));
		data.extInfo = parseUri.getQueryParameter(paramKeyMap.get("extinfo"));

		// 다운로드 IntentData와 교차하는 파라메터
		data.isLocalPlay = parseUri.getQueryParameter(paramKeyMap.get("islocalplay"));
		// The islocalplay, fileid and lmsid fields are read only on this path, not from the
		// info-URL response.
		data.fileId = parseUri.getQueryParameter(paramKeyMap.get("fileid"));
		data.lmsId = parseUri.getQueryParameter(paramKeyMap.get("lmsid"));

		// Encoder DRM
		data.drmAuthUrl = parseUri.getQueryParameter(paramKeyMap.get("drmauthurl"));
		data.drmAuthTime = parseUri.getQueryParameter(paramKeyMap.get("drmauthtime"));
		data.drmAuthId = parseUri.getQueryParameter(paramKeyMap.get("drmauthid"));

		data.prerollType = parseUri.getQueryParameter(paramKeyMap.get("prerolltype"));
		data.prerollUrl = parseUri.getQueryParameter(paramKeyMap.get("prerollurl"));
		data.prerollTime = parseUri.getQueryParameter(paramKeyMap.get("prerolltime"));

		// Only siteid, userid and a video URL (mrl or vodurl) are required. Every other field may
		// be null.
		return data;
	}

	/**
	 * 다운로드 요청 데이터(Intent) 유효성 검사 라인
	 * 
	 * @return 유효성 검사 결과(반환값의 의미는 코드 참조)
	 */
	private int parseValidZoneDownloadData() {
		// Returns -1001 for a missing intent or URI, 1001 when the payload decodes to exactly
		// "blank", and 0 otherwise.
		if(intent == null) return -1001;

		Uri uri = intent.getData();
		if(uri == null) return -1001;

		// custom Base64 decode
		String base64 = null;
		try {
			// Only the named "data" parameter is checked, with none of the space or trailing '='
			// handling in getDecodedQueryFromUri. A missing or undecodable parameter is caught and
			// leaves base64 null, which gives 0.
			base64 = new String(Base64.decode(uri.getQueryParameter("data"), android.util.Base64.NO_WRAP));

		} catch(Exception e) {
			e.printStackTrace();
		}

		// "blank" 값 처리
		if(StringUtil.equals(base64, "blank")) return 1001;

		return 0;
	}

	/**
	 * 다운로드 인텐트 데이터 파싱 라인
	 * 
	 * @return 다운로드 데이터
	 * @see ZoneDownloadReqData
	 */
	private ArrayList<ZoneDownloadReqData> parseDownloadReqData() {
		// Returns null for a missing intent, URI, payload, siteid or userid. Once the JSON is
		// read, it returns a list, possibly empty or partial.
		if(intent == null) return null;

		ArrayList<ZoneDownloadReqData> listData = new ArrayList<ZoneDownloadReqData>();
		Uri uri = intent.getData();
		if(uri == null) return null;

		// The same decoding is used as for remove requests: the "data" parameter or the raw query,
		// with '+' restored and one retry without a trailing '='.
		String base64 = getDecodedQueryFromUri(uri);
		if(base64 == null) return null;

		try {
			JSONObject jsonObject = new JSONObject(base64);
			// Both keys are required. Their values are copied into every item created below.
			if(jsonObject.has("siteid") && jsonObject.has("userid")) {
				String siteId = jsonObject.getString("siteid");
				String userId = jsonObject.getString("userid");

				// INFO URL
				String infoUrl = null;
				JSONArray array = null;
				if(jsonObject.has("infourl")) infoUrl = jsonObject.getString("infourl");

				// A non-blank infourl means the payload holds only "ids", and the item details
				// come from the server. Otherwise the items are read directly from "contents".
				if(StringUtil.isNotBlank(infoUrl)) {
					if(jsonObject.has("ids")) {
						array = requestInfoURLforJSONArray(siteId, userId, infoUrl, jsonObject.getJSONArray("ids"));
					}
				} else {
					if(jsonObject.has("contents")) {
						array = jsonObject.getJSONArray("contents");
					}
				}

				if(array != null) {
					// Items rejected by parseJSONObject are skipped and do not end the loop, but a
					// JSONException while reading an array element does end it.
					for(int i = 0; i < array.length(); i++) {
						ZoneDownloadReqData reqData = parseJSONObject(siteId, userId, array.getJSONObject(i));

						if(reqData != null) listData.add(reqData);
					}
				}
			} else {
				return null;
			}
		} catch(JSONException je) {
			// The list built so far is still returned, so earlier items survive a failure on a
			// later one.
			Lib.log("DownloadItem JSONObject Parsing Error");
		}
		return listData;
	}

	/**
	 * 존다운로드 요청 데이터 파싱 라인(반환 데이터 이력형 포맷 사용)
	 * 
	 * @param SiteID
	 *            : SiteID
	 * @param UserID
	 *            : UserID
	 * @param o
	 *            : 요청 데이터
	 * @return 존다운로드 요청 데이터
	 * @see ZoneDownloadReqData
	 */
	private ZoneDownloadReqData parseJSONObject(String SiteID, String UserID, JSONObject o) {
		// Returns null for a null object, for missing sitename, filename or filetitle, and for a
		// failed URL decode. A later JSONException still returns the partly filled data.
		if(o == null) return null;

		ZoneDownloadReqData data = new ZoneDownloadReqData();
		JSONObject jsonObject = null;

		try {
			data.siteId = SiteID;
			data.userId = UserID;

			// URL 디코드 후 JSONObject 변환
			String strTmp = o.toString();

			// The whole object's text is URL-decoded and parsed again, so percent-encoded values
			// such as "%20" come out plain. URLDecoder also turns each '+' into a space.
			try {
				strTmp = URLDecoder.decode(strTmp, "UTF-8");
				jsonObject = new JSONObject(strTmp);

			} catch(UnsupportedEncodingException ue) {
				jsonObject = null;
				Lib.log("UnsupportedEncodingException: " + strTmp);
			}
			if(jsonObject == null) return null;

			// Required Value
			if(jsonObject.has("sitename")) data.siteName = jsonObject.getString("sitename");
			else return null;

			if(jsonObject.has("filename")) data.fileName = jsonObject.getString("filename");
			else return null;

			// The filesize key is optional. The else on the next statement belongs to filetitle,
			// which is required.
			if(jsonObject.has("filesize")) data.fileSize = jsonObject.getString("filesize");
			if(jsonObject.has("filetitle")) data.fileTitle = jsonObject.getString("filetitle");
			else return null;

			// The value must fit in a signed byte. Text such as "1" gives 1, while "yes" or "300"
			// fail to parse and give 0.
			if(jsonObject.has("iscert")) {
				try {
					data.isCert = Byte.parseByte(jsonObject.getString("iscert"));
				} catch(NumberFormatException e) {
					data.isCert = 0;
				}
			}
			else data.isCert = 0;

			if(jsonObject.has("totallength")) data.totalLength = jsonObject.getString("totallength");
			if(jsonObject.has("fileinfo")) data.fileInfo = jsonObject.getString("fileinfo");
			if(jsonObject.has("userkey")) data.userKey = jsonObject.getString("userkey");
			if(jsonObject.has("etcinfo")) data.etcInfo = jsonObject.getString("etcinfo");
			if(jsonObject.has("extinfo")) data.extInfo = jsonObject.getString("extinfo");

			if(jsonObject.has("playid")) {
				data.playId = jsonObject.getString("playid");
			} else if(jsonObject.has("pid")) {
				data.playId = jsonObject.getString("pid");
			}

			if(jsonObject.has("servicetype")) data.serviceType = jsonObject.getString("servicetype");
			if(jsonObject.has("categoryid")) data.categoryId = jsonObject.getString("categoryid");
			if(jsonObject.has("productid")) data.productId = jsonObject.getString("productid");
			if(jsonObject.has("courseid")) data.courseId = jsonObject.getString("courseid");
			if(jsonObject.has("coursename")) data.courseName = jsonObject.getString("coursename");
			if(jsonObject.has("courseurl")) data.courseInfoUrl = jsonObject.getString("courseurl");
			if(jsonObject.has("courseinfo")) data.courseInfo = jsonObject.getString("courseinfo");
			if(jsonObject.has("teachername")) data.teacherName = jsonObject.getString("teachername");
			if(jsonObject.has("lectureid")) data.lectureId = jsonObject.getString("lectureid");
			if(jsonObject.has("lecturename")) data.lectureName = jsonObject.getString("lecturename");
			// The coursesortseq and lecturesortseq values go through getInt. A non-numeric value
			// throws JSONException and ends parsing, leaving the remaining fields unset.
			if(jsonObject.has("coursesortseq")) data.courseIndex = jsonObject.getInt("coursesortseq");
			if(jsonObject.has("courseetc")) data.courseEtc = jsonObject.getString("courseetc");
			if(jsonObject.has("coursereserved")) data.courseReserved = jsonObject.getString("coursereserved");
			if(jsonObject.has("lecturesortseq")) data.lectureIndex = jsonObject.getInt("lecturesortseq");
			if(jsonObject.has("subtitlesurl")) data.subtitlesUrl = jsonObject.getString("subtitlesurl");
			if(jsonObject.has("subtitlescharset")) data.subtitlesCharset = jsonObject.getString("subtitlescharset");


			// DRM Auth
			if(jsonObject.has("isdrmauth")) {
				// Unlike iscert, a JSONException here is also caught, so a bad isdrmauth value
				// gives 0 without ending the parse.
				try {
					data.isDrmAuth = Byte.parseByte(jsonObject.getString("isdrmauth"));
				} catch(NumberFormatException | JSONException e) {
					data.isDrmAuth = 0;
				}
			} else {
				data.isDrmAuth = 0;
			}
			if(jsonObject.has("drmauthurl")) data.drmAuthUrl = jsonObject.getString("drmauthurl");
			if(jsonObject.has("drmauthtime")) data.drmAuthTime = jsonObject.getString("drmauthtime");
			if(jsonObject.has("drmauthid")) data.drmAuthId = jsonObject.getString("drmauthid"); 


			if(jsonObject.has("lmsurl")) data.lmsUrl = jsonObject.getString("lmsurl");
			if(jsonObject.has("lmsreqtime")) data.lmsReqTime = jsonObject.getString("lmsreqtime");
			if(jsonObject.has("authurl")) data.authUrl = jsonObject.getString("authurl");
			if(jsonObject.has("authreqtime")) data.authReqTime = jsonObject.getString("authreqtime");

			if(jsonObject.has("playcurtime")) data.playCurTime = jsonObject.getString("playcurtime");
			if(jsonObject.has("studytime")) data.studyTime = jsonObject.getString("studytime");
			if(jsonObject.has("progresstime")) data.progressTime = jsonObject.getString("progresstime");
			if(jsonObject.has("bookmarklist")) data.bookMarkList = jsonObject.getString("bookmarklist");

			// 시간 제한 관련
			if(jsonObject.has("starttime")) {
				// A value that is not a number is logged and skipped, which leaves the field at
				// its default. For example, "1700" parses to 1700L.
				try {
					data.startTime = Long.parseLong(jsonObject.getString("starttime"));
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if(jsonObject.has("endtime")) {
				try {
					data.endTime = Long.parseLong(jsonObject.getString("endtime"));
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// pre-roll 정보
			if(jsonObject.has("prerollurl")) data.prerollUrl = jsonObject.getString("prerollurl");

			if(jsonObject.has("prerolltime")) data.prerollTime = jsonObject.getString("prerolltime");


			if(jsonObject.has("downurl")) data.downloadCallback = jsonObject.getString("downurl");

		} catch(JSONException je) {
			// The object is returned even here, with only the fields read before the failure.
			je.printStackTrace();
		}

		// The downurl value is stored as downloadCallback, the only key whose field name differs
		// this much from the key.
		return data;
	}

	/**
	 * INFO URL 요청에 대한 JSON ARRAY 반환 라인(다운로드)
	 * 
	 * @param SiteID
	 *            : SiteID
	 * @param UserID
	 *            : UserID
	 * @param infoUrl
	 *            : INFOURL
	 * @param jsonArray
	 *            : 요청 데이터
	 * @return JSON ARRAY
	 */
	private JSONArray requestInfoURLforJSONArray(String SiteID, String UserID, String infoUrl, JSONArray jsonArray) {
		// Returns null when the ids are missing, the request cannot be built, the response will
		// not decode, or the response has no "contents".
		if(jsonArray == null) return null;

		JSONArray listResult = null;
		String strResponse = null;

		try {
			// 요청 INFOURL 설정
			String strRequestInfoUrl = getRequestInfoUrlDownload(SiteID, UserID, infoUrl, jsonArray);

			// infoUrl 요청
			strResponse = requestInfoUrl(strRequestInfoUrl);
			// getRequestInfoUrlDownload returns null for blank inputs, and that null is passed on
			// to requestInfoUrl, whose failure text then fails to decode or parse.
			JSONObject jsonObject = null;

			// Base64 Decode 후 JSONObject 변환
			try {
				// Flag 0 is Base64.DEFAULT. The decoded JSON must hold a "contents" array shaped
				// like the inline payload's contents.
				strResponse = new String(Base64.decode(strResponse, 0));

			} catch(Exception e) {
				// info url response fail
				Lib.log("info url response: " + strResponse);
				return null;
			}

			// Parsing stays inside the outer try, so a body that is not JSON is logged and null is
			// returned.
			jsonObject = new JSONObject(strResponse);

			// Data
			// JSONArray 반환
			if(jsonObject.has("contents")) listResult = jsonObject.getJSONArray("contents");

		} catch(JSONException e) {
			// parsing fail
			Lib.log("info url base64 decoded response: " + strResponse);
		}

		// The returned items are read by parseJSONObject exactly like inline items, with siteid
		// and userid taken from the original payload.
		return listResult;
	}

	/**
	 * 북마크 파싱 라인
	 * 
	 * @param str
	 *            : 서버로부터 받은 북마크 문자열
	 * @return 북마크 정보
	 * @see BookmarkData
	 */
	private ArrayList<BookmarkData> parseBookmarkList(String str) {
		// Blank or null input gives an empty list, never null, so callers can iterate over the
		// result directly.
		ArrayList<BookmarkData> listData = new ArrayList<BookmarkData>();
		if(StringUtil.isBlank(str)) return listData;

		// String.split drops trailing empty parts. For example, "10, 20,30," gives three entries,
		// with index 0 to 2 and start times "10", "20" and "30".
		String[] array = str.split(",");

		for(int i = 0; i < array.length; i++) {
			BookmarkData h = new BookmarkData();

			h.index = i;
			h.startTime = array[i].trim();

			listData.add(h);
		}

		return listData;
	}

	/**
	 * 셋탑박스용 재생 데이터 파싱 라인
	 * 
	 * @param str
	 *            : 서버로부터 받은 대기열 문자열
	 * @return String 타입 대기열 정보
	 */
	@SuppressWarnings("unused")
	private ArrayList<String> parsePlayAlertTime(String str) {
		// Works like parseBookmarkList, but only null is treated as empty, and it returns plain
		// trimmed strings without indices.
		ArrayList<String> listData = new ArrayList<String>();

		if(str != null) {
			String[] array = str.split(",");

			for(String s : array) {
				listData.add(s.trim());
			}
		}

		return listData;
	}

	/**
	 * 존플레이어 서버 요청 인증 처리 라인
	 * 
	 * @param strUrl
	 *            : 서버 요청 URI
	 * @return 서버 반환 데이터(문자열)
	 */
	private String requestInfoUrl(String strUrl) {
		String strRet = null;

		// Each request creates a new NetworkManager from the stored context.
		NetworkManager nm = new NetworkManager(mContext);
		try {
			// The response bytes are converted using the platform default charset.
			strRet = new String(nm.httpGetBytes(strUrl));

		} catch(Exception e) {
			// Errors are returned as text rather than thrown. Callers must therefore tell a
			// message apart from real data by trying to parse it.
			strRet = e.getMessage();
		}

		return strRet;
	}

	/**
	 * 재생 액티비티 실행을 위한 조건 검사 및 요청 URL 반환 라인
	 * 
	 * @param infoUrl
	 *            : infoURL
	 * @param siteId
	 *            : siteId
	 * @param userId
	 *            : userId
	 * @param pId
	 *            : Id
	 * @return 요청 URL
	 */
	private String getRequestInfoUrlPlay(String infoUrl, String siteId, String userId, String pId) {

		// Any blank argument below makes the method return null, so a missing playid or pid means
		// no request URL.
		StringBuilder sb = new StringBuilder();

		// infoUrl
		if(infoUrl == null || infoUrl.trim().length() <= 0) return null;

		// siteId
		if(siteId == null || siteId.trim().length() <= 0) return null;

		// userId
		if(userId == null || userId.trim().length() <= 0) return null;

		// pId
		if(pId == null || pId.trim().length() <= 0) return null;

		// Parameter values are appended without URL encoding. If infoUrl already contains '?',
		// "&SiteID=..." is added after it. Otherwise the query starts with "?SiteID=...".
		sb.append(infoUrl);

		// 조건 ? or & 분기
		sb.append(infoUrl.contains("?") ? "&" : "?");

		// PARAM SiteID
		sb.append("SiteID=" + siteId);

		// PARAM UserID
		sb.append("&UserID=" + userId);

		// PARAM PID
		sb.append("&PID=" + pId);

		// PARAM AppType=AndroidPhone
		sb.append("&AppType=AndroidPhone");

		// PARAM deviceinfo
		sb.append("&deviceinfo=" + Lib.getAndroidID(mContext));

		// The result ends with the fixed AppType and the device's Android ID.
		return sb.toString();
	}

	/**
	 * INFO URL 요청 URL 설정 라인
	 * 
	 * @param SiteID
	 *            : SiteID
	 * @param UserID
	 *            : UserID
	 * @param infoUrl
	 *            : infoUrl
	 * @param jsonArray
	 *            : 요청 데이터
	 * @return 요청 URI
	 */
	private String getRequestInfoUrlDownload(String SiteID, String UserID, String infoUrl, JSONArray jsonArray) {
		// Parameter 조건 체크
		if(StringUtil.isBlank(infoUrl) || StringUtil.isBlank(SiteID) || StringUtil.isBlank(UserID) || jsonArray == null) return null;

		// Json String
		JSONObject obj = new JSONObject();

		// A failed put is only logged, and the URL is still built from whatever the object holds.
		try {
			obj.put("siteid", SiteID);
			obj.put("userid", UserID);
			obj.put("apptype", "AndroidPhone");
			obj.put("ids", jsonArray);
		} catch(JSONException e) {
			e.printStackTrace();
		}

		// Param Add ? or &
		StringBuilder sb = new StringBuilder();
		sb.append(infoUrl);
		// The Base64 text is appended as the whole query with no parameter name. This matches
		// getDecodedQueryFromUri, which falls back to the raw query when "data" is absent.
		sb.append(infoUrl.contains("?") ? "&" : "?");

		// Base64로 인코딩된 파라미터 값 추가
		try {
			byte[] bytes = obj.toString().getBytes("UTF-8");
			// Flag 2 is Base64.NO_WRAP, which keeps the encoded text on one line inside the URL.
			String encoded = Base64.encodeToString(bytes, 2);

			sb.append(encoded);
			return sb.toString();
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 고객사 파라메터 명에 대응하는 표준명 설정 및 맵에 기본 데이터 설정
	 */
	private void initParamKey() {
		// A new map is created per parser. An entry's value starts as "", and a non-null get is
		// what marks a key as known to the setParamKey methods.
		paramKeyMap = new HashMap<String, String>();

		// arrKeyPlaySet comes from the implemented IntentDataDefine interface and lists the
		// lowercase keys that parsing looks up.
		for(String key : arrKeyPlaySet) {
			paramKeyMap.put(key, "");
		}
	}

	/**
	 * 쿼리스트링 설정
	 * 
	 * @param set
	 *            : QueryStringSet
	 */
	private void setParamKeyQueryString(Set<String> set) {
		// A query key is adopted only if its lowercase form is already in the map. For example,
		// "SiteID" sets "siteid" to "SiteID", and unknown keys are ignored.
		if(set == null) return;

		for(String s : set) {
			// When two spellings share a lowercase form, the last one the set yields wins.
			if(paramKeyMap.get(StringUtil.lowerCase(s)) != null) {
				paramKeyMap.put(StringUtil.lowerCase(s), s);
			}
		}
	}

	/**
	 * 정보 URL 설정
	 * 
	 * @param iteration
	 *            : 응답 JSON 키 목록
	 */
	private void setParamKeyInfoUrl(Iterator<String> iteration) {
		// Same rule as for query keys, applied to a response JSON's key iterator. It is called
		// before the response fields are read.
		if(iteration == null) return;

		while(iteration.hasNext()) {
			String key = iteration.next();

			if(paramKeyMap.get(StringUtil.lowerCase(key)) != null) {
				paramKeyMap.put(StringUtil.lowerCase(key), key);
			}
		}
	}

	/**
	 * 플레이어 arguments 값을 uri화
	 * 
	 * @param scheme
	 *            : URI_scheme 값
	 * @param jsonObject
	 *            : JSONObject 값
	 * @return 변환한 Uri값
	 */
	public String parseGALLEZAPlayerData(String scheme, JSONObject jsonObject) {
		// Builds a URI that parsePlayDataByQueryString can read back. It returns null if siteid,
		// userid or filepath is missing.
		StringBuilder permissionUri = new StringBuilder(scheme + "://player?");

		try {
			// This is the only fixed parameter. parsePlayDataByQueryString stores it in
			// isLocalPlay.
			permissionUri.append("islocalplay=1");

			if(jsonObject.has("siteid")) {
				permissionUri.append("&siteid=" + jsonObject.getString("siteid"));
			} else {
				return null;
			}

			if(jsonObject.has("userid")) {
				permissionUri.append("&userid=" + jsonObject.getString("userid"));
			} else {
				return null;
			}

			if(jsonObject.has("iscert") && StringUtil.equals(jsonObject.getString("iscert"), "1")) {
				if(jsonObject.has("filepath")) {
					// The filepath is appended directly after the port, so it is expected to begin
					// with '/'.
					String localUrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + jsonObject.getString("filepath");
					permissionUri.append("&vodurl=" + Uri.encode(localUrl));
				} else {
					return null;
				}

			} else {
				if(jsonObject.has("filepath")) {
					String localUrl = "file://" + jsonObject.getString("filepath");
					permissionUri.append("&vodurl=" + Uri.encode(localUrl));
				} else {
					return null;
				}

			}

			// The lecture name is written as vodtitle, which the query-string parser reads when
			// playtitle is absent.
			if(jsonObject.has("lecturename")) {
				permissionUri.append("&vodtitle=" + Uri.encode(jsonObject.getString("lecturename")));
			}

			if(jsonObject.has("subtitlespath")) {
				permissionUri.append("&subtitlespath=" + Uri.encode(jsonObject.getString("subtitlespath")));
			}

			if(jsonObject.has("subtitlescharset")) {
				permissionUri.append("&subtitlescharset=" + jsonObject.getString("subtitlescharset"));
			}

			// Apart from vodurl, vodtitle and subtitlespath, values are appended without encoding,
			// so a value containing '&' or '=' would split into extra parameters.
			if(jsonObject.has("lmsurl")) {
				permissionUri.append("&lmsurl=" + jsonObject.getString("lmsurl"));
			}

			if(jsonObject.has("lmsreqtime")) {
				permissionUri.append("&lmsreqtime=" + jsonObject.getString("lmsreqtime"));
			}

			if(jsonObject.has("playcurtime")) {
				permissionUri.append("&playcurtime=" + jsonObject.getString("playcurtime"));
			}

			if(jsonObject.has("progresstime")) {
				permissionUri.append("&progresstime=" + jsonObject.getString("progresstime"));
			}

			if(jsonObject.has("studytime")) {
				permissionUri.append("&studytime=" + jsonObject.getString("studytime"));
			}

			if(jsonObject.has("bookmarklist")) {
				permissionUri.append("&bookmarklist=" + jsonObject.getString("bookmarklist"));
			}

			if(jsonObject.has("extinfo")) {
				permissionUri.append("&extinfo=" + jsonObject.getString("extinfo"));
			}

			if(jsonObject.has("drmauthurl")) {
				permissionUri.append("&drmauthurl=" + jsonObject.getString("drmauthurl"));
			}

			if(jsonObject.has("drmauthtime")) {
				permissionUri.append("&drmauthtime=" + jsonObject.getString("drmauthtime"));
			}

			if(jsonObject.has("drmauthid")) {
				permissionUri.append("&drmauthid=" + jsonObject.getString("drmauthid"));
			}

		} catch(JSONException e) {
			// On a JSONException, the URI built so far is still returned, not null.
			e.printStackTrace();
		}

		return permissionUri.toString();
	}

	/**
	 * 존다운로드 요청 결과 및 데이터 관련 내부 클래스
	 * 
	 */
	public class IntentDataParserResult2 {

		/**
		 * Holds 0 (items parsed), 1001 ("blank" payload) or -1002 (no items), as set by
		 * parseDownloadReqDataList.
		 */
		public int code;
		public ArrayList<ZoneDownloadReqData> listDownloadData;

		/**
		 * The class is inner, not static, so it can only be created with an enclosing
		 * IntentDataParser instance.
		 */
		public IntentDataParserResult2(int code, ArrayList<ZoneDownloadReqData> listDownloadData) {
			this.code = code;
			this.listDownloadData = listDownloadData;
		}
	}
}
