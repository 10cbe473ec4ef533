/*
 * Maps lecture list rows, one per user and course code, between a SQLite table and LectureListItem
 * objects. Reads build SELECT statements with SQLiteQueryBuilder and pass the cursor to getItems
 * or getItem, which convert rows through getObject and always close the cursor. Writes go through
 * getValues for insert/update, or through hand-built UPDATE and DELETE statements keyed on user id
 * and course code. The id-based update and delete only act on items that already carry a positive
 * row id, which insert sets on success. onCreate is static and runs the CREATE statement that
 * defines the column types and NOT NULL rules.
 */
package com.galleza.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galleza.data.LectureListItem;
import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.api.ColumnConstraint;
import com.galleza.sqlitequerybuilder.api.ColumnType;
import com.galleza.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.galleza.sqlitequerybuilder.builder.update.UpdateColumn;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LectureList extends Table {
    private static final String TABLE = "lecture_list";

    private static final String USER_ID = "user_id";
    private static final String SUBJECT = "subject";
    private static final String CRS_NAME = "crs_name";
    private static final String CRS_TERM = "crs_term";
    private static final String OPEN_CRS_CODE = "open_crs_code";
    private static final String APPLY_SEQ = "apply_seq";
    private static final String CRS_CODE = "crs_code";
    private static final String CRS_PROGRESS = "crs_progress";
    private static final String CRS_INFO_URL = "crs_info_url";
    private static final String PROF_NAME = "prof_name";
    private static final String PROF_IMAGE_URL = "prof_image_url";
    private static final String CRS_LIMIT_TIME = "crs_limit_time";

    LectureList(Database database) {
        super(database, TABLE);
    }

    /**
     * Builds one OR chain over every id. For example, ids ["a","b","c"] give "(eq a OR eq b OR eq
     * c)". An empty list returns a new empty list without querying, which also keeps get(0) from
     * failing.
     */
    public List<LectureListItem> select(List<String> userIds) {
        if (userIds.size() <= 0) return new ArrayList<>();

        StringBuilder where = new StringBuilder();
        where.append(eq(USER_ID, userIds.get(0)));
        for (int i = 1; i < userIds.size(); i++) {
            where.append(" OR ");
            where.append(eq(USER_ID, userIds.get(i)));
        }

        return getItems(rawQuery(SQLiteQueryBuilder.select("*").from(TABLE).where(String.format("(%s)", where.toString())).build()));
    }

    public List<LectureListItem> select(String userId) {
        return getItems(rawQuery(SQLiteQueryBuilder.select("*").from(TABLE).where(eq(USER_ID, userId)).build()));
    }

    /**
     * Fixed two-id form of the list overload; the parentheses keep the OR as one group inside the
     * WHERE clause.
     */
    public List<LectureListItem> select(String userId1, String userId2) {
        return getItems(rawQuery(SQLiteQueryBuilder.select("*").from(TABLE).where(String.format("(%s OR %s)", eq(USER_ID, userId1), eq(USER_ID, userId2))).build()));
    }

    /**
     * Returns the first row matching both user and course code, or null when none matches or
     * reading the row throws.
     */
    public LectureListItem selectByCourse(String userId, String crsCode) {
        Cursor cursor = rawQuery(SQLiteQueryBuilder.select("*").from(TABLE).where(eq(USER_ID, userId)).and(eq(CRS_CODE, crsCode)).build());
        LectureListItem item = getItem(cursor);
        cursor.close();
        return item;
    }

    /**
     * Selects only _ID, so the result depends only on whether a row with this user and course code
     * is present. The sync flag is handed to the inherited exists unchanged.
     */
    public boolean exists(LectureListItem item, boolean sync) {
        return exists(SQLiteQueryBuilder.select(BaseColumns._ID).from(TABLE).where(eq(USER_ID, item.userId)).and(eq(CRS_CODE, item.CrsCode)).build(), sync);
    }

    /**
     * Rewrites the columns listed below for the row found by user id and course code, leaving
     * subject and prof_name as stored. It does not use item.id, so an item read from a different
     * row with the same key still updates this one.
     */
    public void updateLectureListItem(LectureListItem lectureListItem) {
        String query = SQLiteQueryBuilder.update()
                .into(TABLE)
                .columns(
                        new UpdateColumn(CRS_NAME, lectureListItem.CrsName),
                        new UpdateColumn(CRS_TERM, lectureListItem.CrsTerm),
                        new UpdateColumn(OPEN_CRS_CODE, lectureListItem.OpenCrsCode),
                        new UpdateColumn(APPLY_SEQ, lectureListItem.ApplySeq),
                        new UpdateColumn(CRS_PROGRESS, lectureListItem.CrsProgress),
                        new UpdateColumn(CRS_INFO_URL, lectureListItem.CrsInfoUrl),
                        new UpdateColumn(CRS_LIMIT_TIME, lectureListItem.CrsLimitTime),
                        new UpdateColumn(PROF_IMAGE_URL, lectureListItem.getProfId())
                )
                .where(eq(USER_ID, lectureListItem.userId)).and(eq(CRS_CODE, lectureListItem.CrsCode))
                .build();
        Timber.v("updateLectureListItem: %s", query);
        execSQL(query);
    }

    /**
     * Removes the course row for either of two user ids in one statement.
     */
    void deleteLectureListItem(String ch10UserId, String userId, String crsCode) {
        String query = SQLiteQueryBuilder.delete()
                .from(TABLE)
                .where(String.format("(%s OR %s)", eq(USER_ID, ch10UserId), eq(USER_ID, userId)))
                .and(eq(CRS_CODE, crsCode))
                .build();
        Timber.v("deleteLectureListItem: %s", query);
        execSQL(query);
    }

    /**
     * A row id above zero counts as success and is written back into item.id, which update and
     * delete below rely on.
     */
    public boolean insert(LectureListItem item, boolean sync) {
        final long rowId = insert(TABLE, getValues(item), sync);
        final boolean isSuccess = rowId > 0;
        if (isSuccess) item.id = rowId;
        return isSuccess;
    }

    /**
     * Items never inserted or read from the table have id 0 or less; for them this returns false
     * without touching the database.
     */
    public boolean update(LectureListItem item, boolean sync) {
        if (item.id > 0) {
            return updateById(TABLE, getValues(item), sync);
        }
        return false;
    }

    public boolean delete(LectureListItem item, boolean sync) {
        if (item.id > 0) {
            return deleteById(TABLE, item.id, sync);
        }
        return false;
    }

    /**
     * Empties the table of every user's rows; the table itself remains.
     */
    public void deleteAll() {
        String query = SQLiteQueryBuilder.delete().from(TABLE).build();
        Timber.v(query);
        execSQL(query);
    }

    /**
     * Expects the cursor to be on a row that holds every column by name, as the SELECT * queries
     * here return.
     */
    private static LectureListItem getObject(Cursor cursor) {
        LectureListItem item = new LectureListItem();
        item.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        item.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
        item.Subject = cursor.getString(cursor.getColumnIndex(SUBJECT));
        item.CrsName = cursor.getString(cursor.getColumnIndex(CRS_NAME));
        item.CrsTerm = cursor.getString(cursor.getColumnIndex(CRS_TERM));
        item.OpenCrsCode = cursor.getString(cursor.getColumnIndex(OPEN_CRS_CODE));
        item.ApplySeq = cursor.getInt(cursor.getColumnIndex(APPLY_SEQ));
        item.CrsCode = cursor.getString(cursor.getColumnIndex(CRS_CODE));
        item.CrsProgress = cursor.getInt(cursor.getColumnIndex(CRS_PROGRESS));
        item.CrsInfoUrl = cursor.getString(cursor.getColumnIndex(CRS_INFO_URL));
        item.ProfName = cursor.getString(cursor.getColumnIndex(PROF_NAME));
        item.setProfId(cursor.getString(cursor.getColumnIndex(PROF_IMAGE_URL)));
        item.CrsLimitTime = cursor.getInt(cursor.getColumnIndex(CRS_LIMIT_TIME));
        return item;
    }

    /**
     * Reads rows until the cursor is exhausted. If converting a row throws, the error is logged
     * and the rows read so far are returned. The finally block closes the cursor in every case, so
     * callers must not reuse it.
     */
    private static List<LectureListItem> getItems(Cursor cursor) {
        List<LectureListItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                items.add(getObject(cursor));
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns null both when the cursor is empty and when converting the first row throws, so
     * callers cannot tell these cases apart.
     */
    private static LectureListItem getItem(Cursor cursor) {
        try {
            if (cursor.moveToFirst()) {
                return getObject(cursor);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            cursor.close();
        }
        return null;
    }

    private static ContentValues getValues(LectureListItem item) {
        ContentValues values = new ContentValues(13);
        // _ID is only put for items that already have a row id, so a fresh item lets the
        // autoincrement key choose one on insert. The initial capacity of 13 matches the thirteen
        // columns put here.
        if (item.id > 0) values.put(BaseColumns._ID, item.id);
        values.put(USER_ID, item.userId);
        values.put(SUBJECT, item.Subject);
        values.put(CRS_NAME, item.CrsName);
        values.put(CRS_TERM, item.CrsTerm);
        values.put(OPEN_CRS_CODE, item.OpenCrsCode);
        values.put(APPLY_SEQ, item.ApplySeq);
        values.put(CRS_CODE, item.CrsCode);
        values.put(CRS_PROGRESS, item.CrsProgress);
        values.put(CRS_INFO_URL, item.CrsInfoUrl);
        values.put(PROF_NAME, item.ProfName);
        values.put(PROF_IMAGE_URL, item.getProfId());
        values.put(CRS_LIMIT_TIME, item.CrsLimitTime);
        return values;
    }

    private static String queryCreate() {
        // user_id, open_crs_code, crs_code, apply_seq and crs_name are declared NOT NULL, so an
        // item missing any of them cannot be stored.
        final Column _ID = new Column(BaseColumns._ID, ColumnType.INTEGER, ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);
        final Column USER_ID = new Column(LectureList.USER_ID, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
        final Column OPEN_CRS_CODE = new Column(LectureList.OPEN_CRS_CODE, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
        final Column CRS_CODE = new Column(LectureList.CRS_CODE, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
        final Column APPLY_SEQ = new Column(LectureList.APPLY_SEQ, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
        final Column SUBJECT = new Column(LectureList.SUBJECT, ColumnType.TEXT);
        final Column CRS_NAME = new Column(LectureList.CRS_NAME, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
        final Column CRS_TERM = new Column(LectureList.CRS_TERM, ColumnType.TEXT);
        final Column CRS_LIMIT_TIME = new Column(LectureList.CRS_LIMIT_TIME, ColumnType.TEXT);
        final Column CRS_INFO_URL = new Column(LectureList.CRS_INFO_URL, ColumnType.TEXT);
        final Column PROF_NAME = new Column(LectureList.PROF_NAME, ColumnType.TEXT);
        final Column PROF_IMAGE_URL = new Column(LectureList.PROF_IMAGE_URL, ColumnType.TEXT);
        final Column CRS_PROGRESS = new Column(LectureList.CRS_PROGRESS, ColumnType.INTEGER);
        final String query = SQLiteQueryBuilder.create()
                .table(TABLE)
                .column(_ID)
                .column(USER_ID)
                .column(OPEN_CRS_CODE)
                .column(CRS_CODE)
                .column(APPLY_SEQ)
                .column(SUBJECT)
                .column(CRS_NAME)
                .column(CRS_TERM)
                .column(CRS_LIMIT_TIME)
                .column(CRS_INFO_URL)
                .column(PROF_NAME)
                .column(PROF_IMAGE_URL)
                .column(CRS_PROGRESS)
                .toString();
        Timber.v(query);
        return query;
    }

    /**
     * Takes the raw database rather than a Table instance, so it can run while the database is
     * being created, before any LectureList exists.
     */
    static void onCreate(SQLiteDatabase database) {
        database.execSQL(queryCreate());
    }
}
