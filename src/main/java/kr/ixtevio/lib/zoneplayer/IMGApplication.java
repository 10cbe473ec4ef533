/*
 * Application subclass that sets up process-wide state at start-up. It applies a saved locale and
 * creates the content file manager and content database singletons. It starts the LibZoneDRM HTTP
 * server and records its state and port in static fields. It then loads decoder types from the
 * mode_decoder XML resource, mapping a stored decoder setting to new type codes when the resource
 * version rises. Static fields expose the context, the decoder list and its names to other
 * classes. onTerminate stops the server and onLowMemory empties the bitmap cache.
 */
package kr.ixtevio.lib.zoneplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.data.DecoderMode;
import kr.ixtevio.lib.zoneplayer.data.DecoderType;
import kr.ixtevio.lib.zoneplayer.data.DecoderVersionMatching;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.BitmapCache;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IMGApplication extends MultiDexApplication {
    /**
     * Set in onCreate; getContext() returns this Application object, while context holds
     * getApplicationContext(), and both are null before onCreate.
     */
    private static IMGApplication instance;

    public static Context context;
    /**
     * Filled by loadConfiguration; decoderModeName holds the type names in the same order as
     * decoderMode.listDecoderType.
     */
    public static DecoderMode decoderMode;
    public static String[] decoderModeName;

    /**
     * Static, so the started flag and port last for the whole process; the port is written only
     * after a successful start.
     */
    public static boolean mZoneHttpDStart;
    public static int mZoneHttpDPort;

    public static final String KEY_DOWNLOAD_DATA = "key_download_data";
    public static final String SLEEP_INTENT = "kr.ixtevio.lib.zoneplayer.SleepIntent";
    /**
     * Request code used by CustomPlayer when it opens the overlay-permission settings screen.
     */
    public static final int REQ_CODE_OVERLAY_PERMISSION = 9999;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        context = getApplicationContext();

        // Application 객체 생성시 로케일 설정 정보를 로딩한다.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default stands for no saved choice, which leaves the system locale in place.
        String lang = prefs.getString("set_locale", "");

        // 저장된 로케일값이 없으면 설정이 없는 것이므로 변경하지 않는다.
        if (!lang.equals("")) {
            Locale locale;

            // Examples: "zh-TW" gives traditional Chinese, "zh-HK" gives Locale.CHINA through the
            // prefix check, "bn" gives bn_IN, and "en-US" falls to the last branch.
            if (lang.equals("zh-TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (lang.startsWith("zh")) {
                locale = Locale.CHINA;
            } else if (lang.equals("pt-BR")) {
                locale = new Locale("pt", "BR");
            } else if (lang.equals("bn-IN") || lang.startsWith("bn")) {
                locale = new Locale("bn", "IN");
            } else {
                if (lang.contains("-")) {
                    // Only the language part is kept, so "en-US" becomes "en" and "pt-PT" becomes
                    // "pt".
                    lang = lang.substring(0, lang.indexOf('-'));
                }
                locale = new Locale(lang);
            }

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // A fresh Configuration carrying only the locale is applied to the base context's
            // resources, alongside Locale.setDefault.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // 컨텐트 디렉토리 생성
        ContentFileManager.getInstance(this);
        // 컨텐트 데이터베이스 열기
        ContentsDatabase2.getInstance(this);
        // ZoneHTTPD 열기
        mZoneHttpDStart = startZoneHttpD();
        // Configuration
        loadConfiguration(context);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Stops the DRM server only if onCreate recorded a successful start.
        destroyZoneHttpD();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // 메모리부족시 Bitmap 캐쉬를 모두 비운다.
        BitmapCache.getInstance(getApplicationContext()).clear();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so the extra dex files are loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static Resources getAppResources() {
        // Returns null rather than throwing when called before onCreate has set the instance.
        return instance == null ? null : instance.getResources();
    }

    /**
     * 저작권 보호 재생
     */
    private boolean startZoneHttpD() {
        // if already started...
        if (mZoneHttpDStart) {
            // A second call in the same process returns true without creating another LibZoneDRM.
            return true;
        }

        LibZoneDRM zoneDRM = new LibZoneDRM(getApplicationContext());
        int nError = zoneDRM.startHttpd("/");
        // A nonzero code from startHttpd is shown in a toast and returns false, which onCreate
        // stores, so destroyZoneHttpD later skips the stop.
        if (nError != 0) {
            Lib.toaster(getApplicationContext(), "ZoneHttpD 시작 오류: " + nError);
            return false;
        }

        mZoneHttpDPort = zoneDRM.getPort();
        return true;
    }

    private void destroyZoneHttpD() {
        // stop when only started
        if (mZoneHttpDStart) {
            // Stops through a new LibZoneDRM object, then clears the flag so a repeated call does
            // nothing.
            LibZoneDRM zoneDRM = new LibZoneDRM(getApplicationContext());
            zoneDRM.stopHttpd();
            mZoneHttpDStart = false;
        }
    }

    private void loadConfiguration(Context context) {
        // The resource is read as mode, type and matching start tags, with each version-matching
        // end tag closing the matchings of one type.
        XmlResourceParser xmlParser = getResources().getXml(R.xml.mode_decoder);
        decoderMode = new DecoderMode();

        try {
            // 파서 시작.
            int eventType = -1;
            String tag;
            // Counts type codes that parsed successfully; the count is used as the code of a type
            // whose code attribute fails to parse.
            int code = 0;
            // Position in listDecoderType that receives the next finished version-matching block.
            int type_index = 0;
            List<DecoderVersionMatching> list_matchings = new ArrayList<DecoderVersionMatching>();

            // eventType starts at -1, which matches no case, so the first pass only advances the
            // parser.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xmlParser.getName();
                        if (StringUtil.equals(tag, "mode")) {
                            // mode version
                            try {
                                // A missing or non-numeric attribute is logged and leaves the
                                // field at its previous value.
                                decoderMode.version = Integer.parseInt(xmlParser.getAttributeValue(null, "version"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // mode default-value
                            try {
                                decoderMode.defaultValue = Integer.parseInt(xmlParser.getAttributeValue(null, "default-value"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (StringUtil.equals(tag, "type")) {
                            // type
                            DecoderType type = new DecoderType();
                            // type code
                            try {
                                type.code = Integer.parseInt(xmlParser.getAttributeValue(null, "code"));
                                code++;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // 파싱오류 발생시 SEQ, 순서대로 코드 매기기
                                type.code = code;
                            }
                            // type name
                            type.name = xmlParser.getAttributeValue(null, "name");
                            // type description
                            type.description = xmlParser.getAttributeValue(null, "description");
                            decoderMode.listDecoderType.add(type);
                        } else if (StringUtil.equals(tag, "matching")) {
                            // matching
                            DecoderVersionMatching matching = new DecoderVersionMatching();
                            // matching version
                            try {
                                matching.version = Integer.parseInt(xmlParser.getAttributeValue(null, "version"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // matching code
                            try {
                                matching.code = Integer.parseInt(xmlParser.getAttributeValue(null, "code"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            list_matchings.add(matching);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tag = xmlParser.getName();
                        // The n-th version-matching block is assigned to the n-th type in document
                        // order, so the resource needs at least as many types as blocks, or get()
                        // throws.
                        if (StringUtil.equals(tag, "version-matching")) {
                            // MODE TYPE 버전별 코드 매칭 저장
                            decoderMode.listDecoderType.get(type_index).listVersionMatching = new ArrayList<>(list_matchings);
                            list_matchings.clear();
                            type_index++;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and IO errors are only logged, and whatever types and matchings were read
            // before the error are kept.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xmlParser.close();
        }

        // 모드 version 이 업데이트 된 경우! configuration 업데이트
        int storedModeVersion = ConfigurationManager.getModeVersion(context);

        // Migration runs only when the resource's mode version is above the stored one, and
        // storing the new version afterwards keeps it to once per version bump.
        if (decoderMode.version > storedModeVersion) {
            // 디코딩 모드가 설정되어 있는 경우 버전별 ID 매칭을 해준다.
            if (ConfigurationManager.alreadyDecoderMode(context)) {
                // 설정된 디코더 코드
                int configDecoderModeSeq = ConfigurationManager.getDecoderMode(context);

                /**
                 * - 설정된 디코더의 코드를 바탕으로 현재 앱 내부의 디코더 정보 리스트를 뒤져서 해당하는 TYPE 코드를 찾는다.
                 * - 찾은 TYPE 코드를 설정 값에 저장한다.
                 */
                for (DecoderType decoder : decoderMode.listDecoderType) {
                    // Only matching.code is compared with the stored setting, not
                    // matching.version. The break leaves only the inner loop, so if several types
                    // match, the last one wins. Example: stored setting 3 with a type of code 1
                    // listing code 3 stores 1; with no match the setting is unchanged.
                    for (DecoderVersionMatching matching : decoder.listVersionMatching) {
                        if (configDecoderModeSeq == matching.code) {
                            ConfigurationManager.setDecoderMode(context, decoder.code);
                            break;
                        }
                    }
                }
            }

            ConfigurationManager.setModeVersion(context, decoderMode.version);
        }

        // Index i of the names lines up with listDecoderType position i, not with the type's code.
        decoderModeName = new String[decoderMode.listDecoderType.size()];
        for (int i = 0; i < decoderMode.listDecoderType.size(); i++) {
            decoderModeName[i] = decoderMode.listDecoderType.get(i).name;
        }
    }
}
