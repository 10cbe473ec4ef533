/*
 * Holds the group, subject, professor and category choices for a lecture list under one fixed tab
 * mode. It persists them through the lecture-list preferences, keyed by list key, tab mode and
 * subject. Each getter returns the same default label the fields start with whenever the stored
 * value fails the isNotBlank check.
 */
package com.galleza.data;

import com.galleza.storage.pref.P;
import com.galleza.utils.StringUtils;

public final class LectureFilter {

    public final int getCrsTabMode() {
        return crsTabMode;
    }

    /**
     * Fixed at construction; save uses its own tab mode argument rather than this field.
     */
    private final int crsTabMode;

    private String group = "전체";
    private String subject = "전체";
    private String professor = "전체";
    private String category = "전체";

    public LectureFilter(int crsTabMode, String group, String subject, String professor, String category) {
        this.crsTabMode = crsTabMode;
        this.group = group;
        this.subject = subject;
        this.professor = professor;
        this.category = category;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * After setGroup(null), for example, this returns the default label instead of null; the other
     * three getters follow the same rule.
     */
    public String getGroup() {
        return StringUtils.isNotBlank(group) ? group : "전체";
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return StringUtils.isNotBlank(subject) ? subject : "전체";
    }

    public void setProfessor(String professor) {
        this.professor = professor;
    }

    public String getProfessor() {
        return StringUtils.isNotBlank(professor) ? professor : "전체";
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return StringUtils.isNotBlank(category) ? category : "전체";
    }

    /**
     * Stores this whole filter in the preferences for listKey under the given tab mode and
     * subject. getInstance reads it back with the same three keys.
     */
    public void save(String listKey, int crsTabMode, int subject) {
        P.lectureList(listKey).setFilter(crsTabMode, subject, this);
    }

    public static LectureFilter getInstance(String listKey, int crsTabMode, int subject) {
        return P.lectureList(listKey).getFilter(crsTabMode, subject);
    }
}
