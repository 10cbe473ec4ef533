/*
 * Drains the local queue of StudyTime records to the server one by one while a network is
 * available, deleting each one after a successful request. Records that ended more than five
 * minutes ago are sent as "offline", the rest as "live". Only live replies are parsed, and some
 * result codes stop the player with a dialog. Also provides the offline time check used by the
 * receiver: playback is allowed while the last rate update is within the lecture's limit hours and
 * the course term has not ended. startAsync starts the service from a background task.
 */
package com.galleza.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.StudyTime;
import com.galleza.net.UrlHelper;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.dialogs.AlertDialogActivity;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.XmlUtils;

import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public final class StudyTimeService extends IntentService {
    /**
     * Values of the Result element in the server's XML reply, compared as strings.
     */
    public static final String SUCCESS = "0";
    public static final String LECTURE_TIME_OVER = "3";
    public static final String LECTURE_BEING_VIEWED = "4";
    public static final String LECTURE_NOT_AVAILABLE = "13";
    public static final String LECTURE_ILLEGAL_ACCESS = "14";
    public static final String LECTURE_OFFLINE_TIME_LIMIT_OVER = "-98";
    public static final String LECTURE_OFFLINE_NOT_SUPPORTED = "-99";

    public StudyTimeService() {
        super("Study Time Service");
    }

    @Override
    protected void onHandleIntent(@NonNull final Intent intent) {
        // Rechecks the network on each pass. The loop ends on an empty queue, lost network, or a
        // code that returns.
        while (App.hasNetwork()) {
            // A record is deleted only after success, so a failed request retries the same record
            // after 10 seconds.
            final StudyTime studyTime = App.db().studyRate().select();

            if (studyTime == null) break;

            final long now = System.currentTimeMillis();
            // Example: a record that ended 360000 ms ago exceeds 300000 and is sent as "offline".
            final String mode = now - studyTime.endTime > 5 * 60 * 1000 ? "offline" : "live";
            final String url = UrlHelper.getCrsPlayRecordUrl(studyTime, now, mode);
            final StringBuilder output = new StringBuilder();
            final boolean isSuccess = httpRequestGet(url, output);

            if (isSuccess) {
                // The record is deleted before its reply is examined, so a bad result code does
                // not cause a resend.
                App.db().studyRate().delete(studyTime);

                if (mode.equals("live")) {
                    StringBuilder response = null;
                    try {
                        // getResponseCode throws when Result is blank and Error is present.
                        // Catching it leaves response null, and draining continues.
                        response = getResponseCode(output);
                    } catch (RuntimeException e) {
                        Timber.e(e);
                    }

                    if (response != null) {
                        final String responseCode = new String(response);

                        if (responseCode.startsWith("XML_PARSE_ERROR: ")) {
                            ToastUtils.debugToast(responseCode);
                        } else {
                            switch (responseCode) {
                                case SUCCESS:
                                    break;
                                // Codes 3 and 4 return and leave the remaining records queued.
                                // Codes 13 and 14 only break out of the switch, so the loop keeps
                                // sending.
                                case LECTURE_TIME_OVER: {
                                    showDialogAndQuitPlayer(this, R.string.lecture_time_over);
                                    return;
                                }
                                case LECTURE_BEING_VIEWED: {
                                    showDialogAndQuitPlayer(this, R.string.lecture_being_viewed_already);
                                    return;
                                }
                                case LECTURE_NOT_AVAILABLE: {
                                    showDialogAndQuitPlayer(this, R.string.lecture_not_available);
                                    break;
                                }
                                case LECTURE_ILLEGAL_ACCESS: {
                                    showDialogAndQuitPlayer(this, R.string.lecture_illegal_access);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            try {
                Thread.sleep(!isSuccess ? 10000 : 1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns the flag from InStream.fromUrl. The body is read through a BOM-handling reader in
     * 8192-char chunks into output. On an exception, output is emptied.
     */
    private boolean httpRequestGet(final String urlString, final StringBuilder output) {
        if (urlString == null || output == null) return false;

        boolean isSuccess = false;
        InputStream inputStream = null;
        Reader reader = null;

        try {
            final Pair<Boolean, InputStream> pair = InStream.fromUrl(urlString);
            isSuccess = pair.first;

            if ((inputStream = pair.second) != null) {
                reader = InStream.fixBOM(inputStream);

                char[] buf = new char[8192];
                output.setLength(0);

                int count;
                while ((count = reader.read(buf)) > 0) {
                    output.append(buf, 0, count);
                }
            }
        } catch (Exception e) {
            output.setLength(0);
            Timber.e(e);
        } finally {
            IOUtils.safeClose(reader);
            IOUtils.safeClose(inputStream);
        }

        return isSuccess;
    }

    /**
     * Returns null when the input is null or empty or Result is "0". Throws with the Error text
     * when Result is blank and Error is not. Otherwise returns Result, e.g. a reply whose Result
     * is 3 yields "3".
     */
    public static StringBuilder getResponseCode(final StringBuilder input) {
        if (input == null) return null;

        final String result = XmlUtils.OneItemXMLParser(input.toString(), "Result");

        if (input.length() > 0 && !SUCCESS.equals(result)) {
            if (StringUtils.isBlank(result)) {
                final String error = XmlUtils.OneItemXMLParser(input.toString(), "Error");
                if (StringUtils.isNotBlank(error)) {
                    throw new RuntimeException(error);
                }
            }

            return new StringBuilder(result);
        }

        return null;
    }

    /**
     * Broadcasts a request to the player before showing the dialog. The overload below does the
     * same with ready text instead of a resource id.
     */
    public static void showDialogAndQuitPlayer(final Context context, final @StringRes int msgId) {
        final Intent intent = new Intent("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer");
        App.i().sendBroadcast(intent);
        AlertDialogActivity.show(context, msgId);
    }

    public static void showDialogAndQuitPlayer(final Context ctx, final String msg) {
        final Intent intent = new Intent("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer");
        App.i().sendBroadcast(intent);
        AlertDialogActivity.show(ctx, msg);
    }

    /**
     * Example: a CrsLimitTime of 2 gives 7200000 ms, and the check passes while no more than that
     * has elapsed since the last rate update. The 60L keeps the product in long arithmetic.
     */
    public static boolean limitTimeCheck(final LectureListItem lectureItem) {
        if (lectureItem == null || lectureItem.CrsLimitTime < 1) return false;

        final long lastRateUpdateTime = P.offline().getLastRateUpdateTime();
        final long nowTime = System.currentTimeMillis();
        final long deltaTime = lectureItem.CrsLimitTime * 60L * 60 * 1000;
        boolean ret = deltaTime >= nowTime - lastRateUpdateTime;

        if (ret) {
            final Date todayDate = getTodayDate();
            final Date expireDate = getExpireDate(lectureItem.CrsTerm);

            if (expireDate != null && todayDate.getTime() > expireDate.getTime()) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Parses the text after the first "~" with the pattern yy/MM/dd. The result is null when there
     * is no tilde, the end part is empty, or parsing fails, and null skips the expiry test.
     */
    private static Date getExpireDate(final String time) {
        String expireTimeStr = null;
        if (time.contains("~")) {
            expireTimeStr = time.split("~", -1)[1];
        }

        Date expireDate = null;

        if (expireTimeStr != null && expireTimeStr.length() > 0) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd", Locale.ENGLISH);

            try {
                expireDate = dateFormat.parse(expireTimeStr);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }

        return expireDate;
    }

    /**
     * Midnight today in local time. The parsed expiry is also at midnight, so playback stays
     * allowed on the expiry day itself and fails from the next day.
     */
    private static Date getTodayDate() {
        final Date date = new Date(System.currentTimeMillis());

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static void start(final Context context) {
        context.startService(new Intent(context, StudyTimeService.class));
    }

    public static void startAsync(final Context context) {
        new AsyncStarter(context).execute();
    }

    /**
     * Holds the context weakly. If it has been collected by the time call runs, nothing is
     * started.
     */
    private static class AsyncStarter extends BaseTask<Void> {
        private final WeakReference<Context> refContext;

        AsyncStarter(final Context ctx) {
            refContext = new WeakReference<>(ctx);
        }

        @Override
        public Void call() {
            final Context context = refContext.get();

            if (context != null) {
                try {
                    StudyTimeService.start(context);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            return null;
        }
    }
}
