/*
 * Window-level helpers for display metrics, requested orientation, the device's orientation and
 * size class as resource values, the soft keyboard, and system bar heights. The orientation
 * setters share one pattern: constants that respect the user's rotation lock above API 17, sensor
 * constants otherwise. setRequestedOrientationDefault and setRequestedOrientationSettings choose
 * among them from screen size or the stored lock setting. isPortrait and isLargeScreen read
 * resource values, so they follow the configuration qualifiers the resources are built with.
 */
package com.galleza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galleza.App;
import com.galleza.R;
import com.galleza.storage.pref.P;

public final class WindowUtils {
    /**
     * Fills a new DisplayMetrics from the default display on each call, so the values reflect the
     * current rotation.
     */
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) App.i().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        return m;
    }

    /**
     * The USER_ variants honour the user's rotation lock and exist from API 18; earlier versions
     * get the sensor variant.
     */
    public static void setRequestedOrientationCompatPortrait(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT > 17)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void setRequestedOrientationCompatLandscape(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT > 17)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void setRequestedOrientationCompatSensor(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT > 17)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Large screens default to landscape, other screens to portrait.
     */
    public static void setRequestedOrientationDefault(Activity activity) {
        if (WindowUtils.isLargeScreen())
            WindowUtils.setRequestedOrientationCompatLandscape(activity);
        else
            WindowUtils.setRequestedOrientationCompatPortrait(activity);
    }


    /**
     * Lock index 1 forces portrait and 2 forces landscape; any other value, including 0, lets the
     * device rotate freely.
     */
    public static void setRequestedOrientationSettings(Activity activity) {
        if (activity == null) return;
        int orientation_index =  P.settings().getOrientationLockIndex();
        if (orientation_index == 1) {
            WindowUtils.setRequestedOrientationCompatPortrait(activity);
        } else if (orientation_index == 2) {
            WindowUtils.setRequestedOrientationCompatLandscape(activity);
        } else {
            WindowUtils.setRequestedOrientationCompatSensor(activity);
        }
    }


    /**
     * Reads an integer resource, so the result is whatever the orientation-qualified resource
     * files define; callers compare it with Configuration orientation constants.
     */
    public static int getScreenOrientation() {
        return ResUtils.getInteger(R.integer.orientation);
    }

    public static boolean isPortrait() {
        return getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }


    public static boolean isLargeScreen() {
        return ResUtils.getBoolean(R.bool.is_large_screen);
    }


    public static void showSoftInput(Activity activity, TextView view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null token is passed when no view has focus.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Does nothing when the fragment is detached or the view is null.
     */
    public static void hideSoftKeyboard(Fragment fragment, View view) {
        Activity activity = fragment.getActivity();
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * ADJUST_NOTHING leaves the layout in place when the keyboard opens, while ADJUST_RESIZE in
     * setSoftInputModeResizable shrinks it.
     */
    public static void setSoftInputModeFixed(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }



    public static void setSoftInputModeResizable(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    /**
     * Looks up the platform's status bar dimension by name and returns 0 when that resource is not
     * present.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;

        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) result =  resources.getDimensionPixelSize(resId);

        return result;
    }


    /**
     * Same lookup by name as getStatusBarHeight, returning 0 when the resource is absent.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (id > 0){
            return resources.getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

}
