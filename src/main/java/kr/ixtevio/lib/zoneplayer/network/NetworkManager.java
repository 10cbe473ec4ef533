/*
 * Sends the player's HTTP GET requests: it fetches a text or byte response, resolves the final URL
 * after redirects, builds SSO callback URLs and runs a repeating authorization check. startAuth
 * schedules an AuthSingleTimerTask on a fresh Timer, and each run builds an auth URL with
 * generateAuthUrl, calls httpGet and hands the response to the AuthorizationListener. A run sends
 * mode start while the static isSendFirstAuth flag is false and mode play after that; all
 * instances share the flag under the NetworkManager.class lock. stopAuth cancels the timer and
 * resets the flag, and sendAuthEnd sends mode end on its own thread.
 */
package kr.ixtevio.lib.zoneplayer.network;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class NetworkManager implements NetworkDefine, IntentDataDefine {
    public static final String RESPONSE_AUTH_NO             = "0";

    /**
     * Timeouts are in milliseconds: 3 s to connect and 6 s to read, with the read timeout set only
     * in httpGet and httpGetBytes.
     */
    private final int CONN_TIME_OUT                         = 3000;
    private final int READ_TIME_OUT                         = 6000;
    public static final int MIN_RETRY_PERIOD                = 10;

    private Context context                                 = null;
    /**
     * Replaced by each successful startAuth and cleared by stopAuth, and each task compares its
     * captured owner to it to tell whether it is still current.
     */
    private Timer timer;

    /**
     * Static, so it is shared by every NetworkManager instance, and it is read and written only
     * while the NetworkManager.class lock is held.
     */
    private static boolean isSendFirstAuth                  = false;

    /**
     * 생성자 입니다.
     *
     * @param context
     */
    public NetworkManager(Context context) {
        this.context = context;
    }

    /**
     * 리다이렉트 URL을 반환합니다.
     *
     * @param requestURL  요청 URL
     * @return 응답 URL
     */
    public String httpGetRedirectURL(String requestURL) {
        URL url = null;
        HttpURLConnection conn = null;
        String redirectUrl = null;

        try {
            url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is null when the URL is malformed or no connection could be opened, and
        // otherwise it is the connection's URL once the headers have been fetched.
        if(conn == null) {
            redirectUrl = null;
        } else {
            try {
                conn.setConnectTimeout(CONN_TIME_OUT);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "stagefright");
            } catch (ProtocolException e) {
                // A ProtocolException is only logged, and the request still goes ahead with
                // whatever settings were applied before it.
                e.printStackTrace();
            }

            // 헤더를 받아 리다이렉트를 따라간 최종 URL을 얻습니다.
            conn.getHeaderFields();
            redirectUrl = conn.getURL().toString();

            conn.disconnect();
        }
        return redirectUrl;
    }

    /**
     * 요청 URL에 대한 응답을 반환합니다.
     *
     * @param requestURL  요청 URL
     * @return 응답 문자열
     */
    public String httpGet(String requestURL) {
        // Possible results are null for a blank URL or no network, an empty string if the
        // connection can't be created, "HTTP Response Code: n" for any status other than 200, and
        // otherwise the body.
        if(StringUtil.isBlank(requestURL)) {
            // 요청 URL이 없는 경우
            return null;
        }

        if(!Lib.isNetworkAvailable(context)) {
            // 네트워크 연결 안되어있는 상태
            return null;
        }

        URL url = null;
        StringBuilder returnTxt = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
            // Returns an empty string here, unlike the null returns above.
            return returnTxt.toString();
        }

        conn.setInstanceFollowRedirects(true);
        conn.setDoOutput(false);

        conn.setConnectTimeout(CONN_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);

        // Stays -1 if getResponseCode throws, for example on a timeout, so the result then reads
        // "HTTP Response Code: -1".
        int responseCode = -1;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(responseCode != HttpURLConnection.HTTP_OK) {
            returnTxt = new StringBuilder("HTTP Response Code: " + responseCode);
        } else {
            BufferedReader reader = null;
            String line = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine strips line terminators and the lines are appended with no separator,
                // so a body of "a\nb" comes back as "ab".
                while((line = reader.readLine()) != null) {
                    returnTxt.append(line);
                }

            } catch (IOException e) {
                // An I/O error during the read keeps the lines already appended, so a partial body
                // can be returned.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        conn.disconnect();
        return returnTxt.toString();
    }

    /**
     * 요청 URL의 응답을 byte 배열로 반환합니다.
     *
     * @param requestURL  요청 URL 문자열
     * @return 응답 byte 배열
     * @throws Exception
     */
    public byte[] httpGetBytes(String requestURL) throws Exception {
        // Unlike httpGet, this method lets failures propagate as exceptions instead of returning
        // null.
        URL url = new URL(requestURL);

        // The response is capped at 1,024,000 bytes and copied into that buffer in reads of up to
        // 512 bytes.
        int BUFFER_SIZE_FULL = 1024000;
        int BUFFER_SIZE_TEMP = 512;

        // Full Buffer
        byte result_buffer[] = new byte[BUFFER_SIZE_FULL];

        // Temporary Buffer
        byte temp_buffer[] = new byte[BUFFER_SIZE_TEMP];

        HttpURLConnection conn = null;
        int read = 0;
        int readSum = 0;

        conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONN_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);
        conn.connect();

        // The body is read from url.openStream(), and conn is disconnected once reading ends or
        // the cap is hit.
        InputStream is = new BufferedInputStream(url.openStream());
        while ((read = is.read(temp_buffer)) != -1) {
            // Checks the remaining room before copying: with 1,023,800 bytes stored, a 512-byte
            // read exceeds the 200 bytes left and throws an IOException instead of overflowing the
            // buffer.
            if (read > result_buffer.length - readSum) {
                is.close();
                conn.disconnect();
                throw new IOException("Response exceeds " + BUFFER_SIZE_FULL + " bytes");
            }
            System.arraycopy(temp_buffer, 0, result_buffer, readSum, read);
            readSum += read;
        }
        is.close();
        conn.disconnect();

        // Trims the result to exactly readSum bytes, so an empty response yields a zero-length
        // array.
        byte[] result = new byte[readSum];
        System.arraycopy(result_buffer, 0, result, 0, readSum);

        return result;
    }


    /**
     * 설정 전달받은 결과값을 이용해 인중 요청 URL을 생성합니다.
     *
     * @param authRequestURL       인증 요청 URL
     * @param mode                 인증 모드
     * @param siteId               사이트 아이디
     * @param userId               유저 아이디
     * @param mrl                  동영상 파일 정보
     * @return 인증 요청 URL, 필수 값이 없으면 null
     */
    private String generateAuthUrl(String authRequestURL, String mode, String siteId, String userId, String playId, String deviceInfo, String mrl) {
        // playId and deviceInfo are not required, and if one is null, encodeValue returns null and
        // concatenation writes the text "null" into that parameter.
        if( ( StringUtil.isNotBlank(authRequestURL) )
                && ( StringUtil.isNotBlank(mode) )
                && ( StringUtil.isNotBlank(siteId) )
                && ( StringUtil.isNotBlank(userId) )
                && ( StringUtil.isNotBlank(mrl) )
                ) {
            String conn = "?";
            if( authRequestURL.contains(conn) ) {
                conn = "&";
            }

            String urlEncodedMrl = null;
            try {
                // mrl is URL-encoded here; siteid, userid, playid and deviceinfo are encoded below.
                urlEncodedMrl = java.net.URLEncoder.encode(mrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

            // With mode start the result is, for example, base +
            // "?mode=start&siteid=S&userid=U&playid=P&deviceinfo=D&mrl=" + the UTF-8 encoded mrl.
            return authRequestURL + conn + "mode=" + mode +
                    "&siteid=" + encodeValue(siteId) +
                    "&userid=" + encodeValue(userId) +
                    "&playid=" + encodeValue(playId) +
                    "&deviceinfo=" + encodeValue(deviceInfo) +
                    "&mrl=" + urlEncodedMrl;

        }

        return null;
    }

    /**
     * Passes null through, and returns the value unencoded if UTF-8 is reported as unsupported.
     */
    private static String encodeValue(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * SSO Callback 호출하는 URL을 조립합니다.
     *
     * @param ssoCallbackURL                        SSO콜백 URL
     * @param ssoCallbackParamUserId                UserID
     * @param ssoCallbackParamUserKey               UserKey
     * @param ssoCallbackParamDeviceType            DeviceType
     * @param charset                               charset
     * @return SSO 콜백 URL
     */
    public String getCallbackUrl(String ssoCallbackURL, String ssoCallbackParamUserId, String ssoCallbackParamUserKey, String ssoCallbackParamDeviceType, String charset) {
        // The user key is encoded only when both charset and key are non-blank, and otherwise, or
        // when the charset is unsupported, extinfo is sent empty.
        String encodeUserKey = "";
        if( (StringUtil.isNotBlank(charset)) && (StringUtil.isNotBlank(ssoCallbackParamUserKey)) ) {
            try {
                encodeUserKey = URLEncoder.encode(ssoCallbackParamUserKey, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if(StringUtil.isNotBlank(ssoCallbackURL)) {
            String conn = "?";
            if( ssoCallbackURL.contains(conn) ) {
                conn = "&";
            }

            // userid and deviceinfo are appended as given without encoding, so a null value
            // appears as the text "null", and a blank callback URL returns null.
            return ssoCallbackURL + conn
                    + "userid=" + ssoCallbackParamUserId
                    + "&extinfo=" + encodeUserKey
                    + "&deviceinfo=" + ssoCallbackParamDeviceType;
        }

        return null;
    }

    /**
     * 타이머를 이용해 주기적으로 인증 메대로 요청을 보냅니다.
     *
     * @param url  인증 요청 URL
     * @param siteId 사이트 아이디
     * @param userId 유저 아이디
     * @param mrl 동영상 파일명
     * @param tmTick 인증 호출 시작 시점
     * @param tmEach 인증 호출 주기
     */
    public void startAuth(String url, final String siteId, final String userId, final String playId, final String deviceInfo, final String mrl, final AuthorizationListener authListener, long tmTick, long tmEach) {
        // When a required value is blank or tmEach is not positive, nothing is scheduled and any
        // existing timer is left in place.
        if ( ( StringUtil.isNotBlank(url) )
                && ( StringUtil.isNotBlank(siteId) )
                && ( StringUtil.isNotBlank(userId) )
                && ( StringUtil.isNotBlank(mrl) )
                && tmEach > 0
                ) {
            // The new Timer is stored before the task is built so that the task's owner captures
            // it, and tasks of an earlier timer then see owner != timer and return without
            // sending.
            timer = new Timer();

            AuthSingleTimerTask authSingleTimerTask =
                    new AuthSingleTimerTask(url, siteId, userId, playId, deviceInfo, mrl, authListener);
            // tmTick and tmEach are in seconds: tmTick 5 with tmEach 60 runs the first check after
            // 5000 ms and then every 60000 ms.
            timer.schedule(authSingleTimerTask, tmTick * 1000L, tmEach * 1000L);
        }
    }

    /**
     * An inner class, so it reads the enclosing manager's timer field and calls that manager's
     * generateAuthUrl and httpGet.
     */
    class AuthSingleTimerTask extends TimerTask {
        private String url;
        private String siteId;
        private String userId;
        private String mrl;
        private String playId;
        private String deviceInfo;

        private AuthorizationListener listener;
        /**
         * Set at construction to the timer that startAuth has just created, which identifies the
         * Timer this task belongs to.
         */
        private final Timer owner = timer;

        public AuthSingleTimerTask(String url, String siteId, String userId, String playId, String deviceInfo, String mrl, AuthorizationListener listener) {
            this.url = url;
            this.siteId = siteId;
            this.userId = userId;
            this.playId = playId;
            this.deviceInfo = deviceInfo;
            this.mrl = mrl;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (StringUtil.isBlank(url)) {
                return;
            }

            String urlSend = null;
            synchronized (NetworkManager.class) {
                // A run that comes due after stopAuth or a newer startAuth has changed the timer
                // returns here and sends nothing.
                if (owner != timer) {
                    return;
                }
                // Choosing the mode and setting the flag under one lock means that, across all
                // instances, only one run sends start until stopAuth clears the flag.
                if (isSendFirstAuth) {
                    urlSend = generateAuthUrl(url, "play", siteId, userId, playId, deviceInfo, mrl);
                } else {
                    urlSend = generateAuthUrl(url, "start", siteId, userId, playId, deviceInfo, mrl);
                    isSendFirstAuth = true;
                }
            }

            String response = null;

            try {
                // The request runs outside the lock, so stopAuth is not held up waiting for a slow
                // response.
                response = httpGet(urlSend);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listener != null) {
                // Called on the Timer's thread with null whenever httpGet returns null, or with
                // any other string httpGet returns, including the "HTTP Response Code" message.
                listener.onAuthorization(response);
            }
        }
    }

    /**
     * 인증 종료 요청을 별도 스레드에서 전송합니다.
     *
     * @param url 인증 요청 URL
     * @param siteId 사이트 아이디
     * @param userId 유저 아이디
     * @param mrl 동영상 파일명
     */
    public void sendAuthEnd(final String url, final String siteId, final String userId, final String playId, final String deviceInfo, final String mrl) {
        if ( (StringUtil.isNotBlank(url))
                && (StringUtil.isNotBlank(url))
                && ( StringUtil.isNotBlank(siteId) )
                && ( StringUtil.isNotBlank(userId) )
                && ( StringUtil.isNotBlank(mrl) )
                ) {
            if (StringUtil.isBlank(url)) {
                return;
            }
            // The URL is built on the caller's thread, and only the GET runs on the new thread,
            // with its response discarded; neither the timer nor the flag is touched.
            final String urlSend = generateAuthUrl(url, "end", siteId, userId, playId, deviceInfo, mrl);
            Thread authEndThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        httpGet(urlSend);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            authEndThread.start();
        }
    }

    /**
     * 현재 스케쥴러 취소 메소드입니다.
     *
     */
    public void stopAuth() {
        // Clears the flag so the next startAuth sends mode start again, and because run checks its
        // owner under the same lock, a task that has not yet checked returns without sending.
        synchronized (NetworkManager.class) {
            isSendFirstAuth = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
