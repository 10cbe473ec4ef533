package com.galleza.data.compatibility;

/**
 * 앱 내의 데이터를 이전버전과 호환성을 유지하거나 업데이트 되었을 때 일정 상호작용과 이전버전의 데이터를 갱신시킨다.
 * 앱 내에 업데이트 되는 버전과 side-case 가 있다면 여기에서 체크한다.
 */
public class AppUpdater {
    public static int getAppVersion() {
        return 1;
    }

    public static void update() {
        // Runs in ascending version order. Each updater checks the stored version itself and then
        // records its own version.
        Version26Updater.safeUpdate();
        Version29Updater.safeUpdate();
        Version30Updater.safeUpdate();
    }
}
