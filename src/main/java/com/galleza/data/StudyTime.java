/*
 * Records one study session for a section: its timing, playback position, base and rate times,
 * bookmark list, play state and the course and user it belongs to. An instance is either created
 * empty and filled field by field, or parsed from a JSON string.
 */
package com.galleza.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyTime {

    public long id;
    public int secNo;
    public long startTime; // 학습 시작 시간
    public long endTime; // 학습 종료 시간
    public long progressTime; // 경과 학습 시간
    public long playCurTime; // 플레이 시간
    public float baseTime;
    public float rateTime;
    public String bookmarkListString; // 북마크 목록
    public String crsCode;
    public String openCrsCode;
    public String userId;
    public int applySeq;
    public boolean isPlaying; // 재생 상태

    public StudyTime() {}

    /**
     * JSON 문자열로부터 생성
     */
    public StudyTime(String studyTime) throws JSONException {

        JSONObject jsonObject = new JSONObject(studyTime);
        this.crsCode = jsonObject.getString("course-id");
        this.secNo = jsonObject.getInt("lecture-id");
        this.baseTime = BigDecimal.valueOf(jsonObject.getDouble("base-time")).floatValue();
        this.rateTime = BigDecimal.valueOf(jsonObject.getDouble("rate-time")).floatValue();
        this.playCurTime = jsonObject.getLong("current-position");
        this.bookmarkListString = jsonObject.getString("bookmark-list");
        this.isPlaying = jsonObject.getBoolean("is-playing");

    }
}
