/*
 * Builds the model of the settings screen: section captions paired with lists of setting rows.
 * Each row carries a view type, a fixed item id and a title, and spinner rows also carry their
 * option labels. getItems takes the caption resources from getSettingTitles, runs the per-section
 * builders in a fixed order, and adds the debug section only when asked. The public id and option
 * constants are shared with code that reacts to a chosen row or option.
 */
package com.galleza.data;

import android.util.Pair;

import com.galleza.App;
import com.galleza.R;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

public class SettingsItem<T> {

    /**
     * Each section index is also the position of that section's caption in getSettingTitles and of
     * its pair in the list getItems returns.
     */
    public static final int SETTINGS_APP = 0;
    public static final int SETTINGS_PLAYER = 1;
    public static final int SETTINGS_CONTACT_US = 2;
    public static final int SETTINGS_SOCIAL = 3;
    public static final int SETTINGS_NETWORK = 4;
    public static final int SETTINGS_LEGAL = 5;
    public static final int SETTINGS_DEBUG = 6;
    /**
     * View type codes tell a renderer how to draw a row; the builders here use only
     * VIEW_TYPE_DEFAULT and VIEW_TYPE_SPINNER.
     */
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_NUMBER_PICKER = 3;
    private static final int VIEW_TYPE_SPINNER = 2;
    public static final int VIEW_TYPE_MENU = 4;
    /**
     * These values match the positions of the two labels in enableDisableOptions.
     */
    public static final int ENABLED = 0;
    public static final int DISABLED = 1;
    private static final String deletePartialContentOption = "강의 다운로드 중 임시 저장된 파일을 제거할 수 있습니다.";
    public static final String downloadPreviousOption = "최근 업데이트 이전의 파일을 다운로드 할 수 있습니다";
    public static final String versionCheckOption = "최신 버전을 확인하고 설치할 수 있습니다.";
    // 고객센터 전화번호
    public static final String customerCareOption = "02-0000-0000";
    public static final String[] themeOptions = new String[]{"자동", "기본 테마", "어두운 테마"};
    public static final String[] orientationOptions = {"기본", "세로 고정", "가로 고정"};
    public static final String[] enableDisableOptions = {"사용", "사용안함"};
    public static final String[] networkServersUrls = new String[]{
            "https://www.lecture-host.example/M/Napp/ML/V2/",
            "http://test.lecture-host.example/M/Napp/ML/V2/",
    };

    /**
     * Item ids identify which row was chosen, and every id in this class is distinct across all
     * sections. THEME and HW_ACCELERATION sit apart from the grouped ids below.
     */
    public static final int THEME = 18;
    public static final int HW_ACCELERATION = 8;
    public static final String[] videoDefinition = { "중화질", "고화질" };
    /**
     * The labels come from the player library's decoder mode names, so their number follows that
     * array.
     */
    public static final String[] hwAccelerationOptions = IMGApplication.decoderModeName;
    public static final String[] filesLocationOptions = { "내장 메모리", "SD카드" };

    // app options
    public static final int MOBILE_USAGE = 0;
    public static final int INFORM_FRIEND = 1;
    public static final int USER_REVIEW = 2;
    // user care options
    public static final int CUSTOMER_CENTER = 3;
    public static final int Q_n_A = 4;
    // player options
    public static final int LECTURE_VIDEO_SEARCH = 5;
    public static final int BACKGROUND_PLAYBACK = 6;
    public static final int VIDEO_DEFINITION = 7;
    public static final int DOWNLOAD_PREVIOUS_VERSION = 10;
    public static final int CHECK_VERSION = 9;
    // legal
    public static final int LICENSE_EULA = 11;
    public static final int LICENSE_TAC = 12;
    public static final int LICENSE_POLICY = 13;
    // app settings
    public static final int CACHE_MANAGEMENT = 14;
    public static final int FILES_LOCATION = 15;
    public static final int VERSION_INFO = 16;
    public static final int ORIENTATION_LOCK = 17;
    // debug
    public static final int SERVER_INFO = 19;
    public static final int BUILD_INFO = 20;
    public static final int PUSH_INFO = 21;

    /**
     * viewType, id and title are set once in the constructor. description, value, options and
     * values stay mutable for callers to fill.
     */
    public final int viewType;
    public final int id;
    public final String title;
    public String description = "";
    public T value;
    public String options[];

    public String[] values;

    /**
     * The constructor is private, so rows can only come from the static builders in this class.
     */
    private SettingsItem(int viewType, int id, String title) {
        this.viewType = viewType;
        this.id = id;
        this.title = title;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Uses the index-taking add, which works here because each index equals the list's current
     * size, so it behaves like appending in order 0 to 6. The debug caption is added only when
     * App.debuggable is true.
     */
    public static List<Integer> getSettingTitles() {

        ArrayList<Integer> captions = new ArrayList<>();
        captions.add(SETTINGS_APP, R.string.settings_app);
        captions.add(SETTINGS_PLAYER, R.string.settings_player);
        captions.add(SETTINGS_CONTACT_US, R.string.settings_contact_us);
        captions.add(SETTINGS_SOCIAL, R.string.settings_social);
        captions.add(SETTINGS_NETWORK, R.string.settings_network);
        captions.add(SETTINGS_LEGAL, R.string.settings_legal);
        if(App.debuggable) {
            captions.add(SETTINGS_DEBUG, R.string.settings_debug);
        }

        return captions;
    }

    public static List<Pair<Integer, List<SettingsItem<?>>>> getItems(boolean debuggable) {

        // Captions are looked up by section index, so the builders' order must stay aligned with
        // the SETTINGS_ constants.
        List<Integer> captions = SettingsItem.getSettingTitles();
        // 정렬된 항목
        List<Pair<Integer, List<SettingsItem<?>>>> sectionItems = new ArrayList<>();
        // 앱 관련 항목
        ArrayList<SettingsItem<?>> appSettings = getAppItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_APP), appSettings));
        // 플레이어 관련 설정 항목
        ArrayList<SettingsItem<?>> playerSettings = getPlayerItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_PLAYER), playerSettings));
        // 고객센터 관련 설정
        ArrayList<SettingsItem<?>> userCareSettings = getCustomerCareItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_CONTACT_US), userCareSettings));
        // 소셜 관련 설정 항목
        ArrayList<SettingsItem<?>> socialSettings = getSocialItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_SOCIAL), socialSettings));
        // 네트워크 관련 설정 항목
        ArrayList<SettingsItem<?>> networkSettings = getNetworkItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_NETWORK), networkSettings));
        // 라이센스 아이템 추가
        ArrayList<SettingsItem<?>> licenseSettings = getLicenseItems();
        sectionItems.add(new Pair<>(captions.get(SETTINGS_LEGAL), licenseSettings));
        // 디버그 아이템 추가
        if(debuggable) {
            ArrayList<SettingsItem<?>> developerSettings = getDebugItems();
            sectionItems.add(new Pair<>(captions.get(SETTINGS_DEBUG), developerSettings));
        }

        return sectionItems;
    }

    private static ArrayList<SettingsItem<?>> getAppItems() {

        ArrayList<SettingsItem<?>> appSettings = new ArrayList<>();
        // 앱 정보
        SettingsItem appVersionSetting = new SettingsItem(VIEW_TYPE_DEFAULT, VERSION_INFO, "버전정보");

        // The version text is built from constant literals with a Korean locale rather than read
        // at run time.
        appVersionSetting.description = String.format(
                Locale.KOREAN,
                "출시명 (%s), 버전 코드 (%s)",
                "AP-1.0.1",
                1
        );
        appSettings.add(appVersionSetting);
        // 잠금 방향
        SettingsItem orientationLockSetting = new SettingsItem<>(VIEW_TYPE_SPINNER, ORIENTATION_LOCK, "화면 고정");

        orientationLockSetting.options = orientationOptions;
        appSettings.add(orientationLockSetting);
        // 임시로 저장된 파일을 제거할 수 있습니다.
        SettingsItem filePartialDeleteSetting = new SettingsItem(VIEW_TYPE_DEFAULT, CACHE_MANAGEMENT, "임시파일 제거");

        filePartialDeleteSetting.description = deletePartialContentOption;
        appSettings.add(filePartialDeleteSetting);
        // 파일 저장 위치 설정
        if (PathUtils.hasSDCard()){
            SettingsItem filesLocation = new SettingsItem(VIEW_TYPE_SPINNER, FILES_LOCATION, "다운로드 파일 저장소 설정");
            filesLocation.options = filesLocationOptions;
            appSettings.add(filesLocation);
        }
        // 테마 설정
        SettingsItem themeSetting = new SettingsItem(VIEW_TYPE_SPINNER, THEME, "테마");
        themeSetting.options = themeOptions;
        appSettings.add(themeSetting);

        return appSettings;
    }

    private static ArrayList<SettingsItem<?>> getPlayerItems() {

        ArrayList<SettingsItem<?>> playerSettings = new ArrayList<>();
        // 영상 화질 설정
        SettingsItem<?> videoDefinitionSetting = new SettingsItem<>(VIEW_TYPE_SPINNER, VIDEO_DEFINITION, "영상 품질 설정");
        videoDefinitionSetting.options = videoDefinition;
        playerSettings.add(videoDefinitionSetting);

        return playerSettings;
    }

    private static ArrayList<SettingsItem<?>> getCustomerCareItems() {

        ArrayList<SettingsItem<?>> userCareSettings = new ArrayList<>();
        // 전화연결
        SettingsItem buttonCall = new SettingsItem(VIEW_TYPE_DEFAULT, CUSTOMER_CENTER, "전화연결");

        buttonCall.description = customerCareOption;
        userCareSettings.add(buttonCall);
        // Q&A
        SettingsItem buttonArs = new SettingsItem(VIEW_TYPE_DEFAULT, Q_n_A, ResUtils.getString(R.string.title_qna));
        userCareSettings.add(buttonArs);

        return userCareSettings;
    }

    private static ArrayList<SettingsItem<?>> getSocialItems() {

        ArrayList<SettingsItem<?>> socialSettings = new ArrayList<>();
        socialSettings.add(new SettingsItem(VIEW_TYPE_DEFAULT, INFORM_FRIEND, "친구에게 알려 주기"));
        socialSettings.add(new SettingsItem(VIEW_TYPE_DEFAULT, USER_REVIEW, "사용자 평 적기"));

        return socialSettings;
    }

    private static ArrayList<SettingsItem<?>> getNetworkItems() {

        ArrayList<SettingsItem<?>> networkSettings = new ArrayList<>();
        // 사용 여부
        SettingsItem<?> mobileData = new SettingsItem<>(VIEW_TYPE_SPINNER, MOBILE_USAGE, "데이터 네트워크 허용");
        mobileData.options = enableDisableOptions;
        networkSettings.add(mobileData);

        return networkSettings;
    }

    private static ArrayList<SettingsItem<?>> getLicenseItems() {

        ArrayList<SettingsItem<?>> networkSettings = new ArrayList<>();
        // 사용자 사용권 계약서
        networkSettings.add(new SettingsItem<>(VIEW_TYPE_DEFAULT, LICENSE_EULA, ResUtils.getString(R.string.title_eula)));
        // 이용약관
        networkSettings.add(new SettingsItem<>(VIEW_TYPE_DEFAULT, LICENSE_TAC, ResUtils.getString(R.string.title_terms_conditions)));
        // 개인정보처리방침
        networkSettings.add(new SettingsItem<>(VIEW_TYPE_DEFAULT, LICENSE_POLICY, ResUtils.getString(R.string.title_privacy_policy)));

        return networkSettings;
    }

    private static ArrayList<SettingsItem<?>> getDebugItems() {

        ArrayList<SettingsItem<?>> debugSettings = new ArrayList<>();
        // 서버 선택
        SettingsItem<?> serversSetting = new SettingsItem<>(VIEW_TYPE_SPINNER, SERVER_INFO, "Servers");
        serversSetting.options = networkServersUrls;
        debugSettings.add(serversSetting);
        // 빌드 시간
        debugSettings.add(new SettingsItem<>(VIEW_TYPE_DEFAULT, BUILD_INFO, "빌드 시간"));
        // Push ID
        debugSettings.add(new SettingsItem<>(VIEW_TYPE_DEFAULT, PUSH_INFO, "Push ID"));

        return debugSettings;
    }
}
