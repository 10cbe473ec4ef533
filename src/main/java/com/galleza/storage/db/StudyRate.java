/*
 * Stores StudyTime records in the study_rate table, one row per record, and reads them back. The
 * columns are mapped both ways: getValues turns an object into ContentValues for insert, and
 * getObject turns a cursor row back into a StudyTime. The public methods hand those mappings to
 * the Table base class's rawQuery, insert and deleteById helpers. onCreate builds the schema from
 * the same column-name constants, so a renamed constant changes the schema and the mappings
 * together.
 */
package com.galleza.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galleza.data.StudyTime;
import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.api.ColumnConstraint;
import com.galleza.sqlitequerybuilder.api.ColumnType;
import com.galleza.sqlitequerybuilder.api.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Each instance works on one table only: the name passed to the Table base class at construction.
 */
public class StudyRate extends Table {

	/** 테이블 명 */
	private final static String TABLE = "study_rate";


	/**
	 * Passes the shared Database and the study_rate name to the Table base class, so the inherited
	 * helpers act on this table.
	 */
	StudyRate(Database db) {
		super(db, TABLE);
	}

	/**
	 * 첫 번째 수강 시간 항목 읽기
	 * @return StudyTime
	 */
	public StudyTime select() {
		// There is no ORDER BY, so "first" means whichever row SQLite returns first. The result is
		// null when the table is empty or when reading the row throws.
		return getItem(rawQuery(SQLiteQueryBuilder
				.select("*")
				.from(TABLE)
				.limit(1)
				.build()));
	}

	/**
	 * Insert StudyTime
	 * @param studyTime StudyTime
	 * @return true : success / false : fail
	 */
	public boolean insert(StudyTime studyTime) {
		// getValues never sets _id, so the autoincrement key is assigned on insert. A positive id
		// counts as success and is written back into the object, which delete needs later.
		long id = insert(TABLE, getValues(studyTime));
		boolean result = id > 0;
		if(result) studyTime.id = id;
		return result;
	}

	/**
	 * Delete StudyTime
	 * @param studyTime StudyTime
	 * @return true : success / false : fail
	 */
	public boolean delete(StudyTime studyTime) {
		// The id check short-circuits: an object that was never inserted (id 0 or less) returns
		// false without touching the database.
		return studyTime.id > 0 && deleteById(TABLE, studyTime.id);
	}

	// region Property-Column map

	/** 회원목록 키 */
	private final static String USER_ID = "user_id";

	/** 열린강좌코드 */
	private final static String OPEN_CRS_CODE = "open_crs_code";

	/** 과목코드 */
	private final static String CRS_CODE = "crs_code";

	/** 차시번호 */
	private final static String SEC_NO = "sec_no";

	/** 수강결과를 산출할 수강이력테이블의 applseq 값 */
	private final static String APPLY_SEQ = "apply_seq";

	/** 수강시간 계산시의 기준이 될 재생시간 */
	private final static String BASE_TIME = "base_time";

	/** 수강시간 계산시의 기준이 될 재생시간의 재생속도 */
	private final static String RATE_TIME = "rate_time";

	/** 기준재생시간과 실제재생시간 중 실제재생시간 */
	private final static String PLAY_CUR_TIME = "play_cur_time";

	/** 수강 진도율 */
	private final static String PROGRESS_TIME = "progress_time";

	/** 수강진도율 시작 초 */
	private final static String START_TIME = "start_time";

	/** 수강진도율 종료 초 */
	private final static String END_TIME = "end_time";

	/**
	 * Looks up each column by name, so the order of columns in the table or the SELECT does not
	 * matter. base_time and rate_time are read as floats from REAL columns.
	 */
	private static StudyTime getObject(Cursor cursor) {
		StudyTime studyTime = new StudyTime();
		studyTime.id = cursor.getLong(cursor.getColumnIndex("_id"));
		studyTime.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
		studyTime.openCrsCode = cursor.getString(cursor.getColumnIndex(OPEN_CRS_CODE));
		studyTime.crsCode = cursor.getString(cursor.getColumnIndex(CRS_CODE));
		studyTime.secNo = cursor.getInt(cursor.getColumnIndex(SEC_NO));
		studyTime.applySeq = cursor.getInt(cursor.getColumnIndex(APPLY_SEQ));
		studyTime.baseTime = cursor.getFloat(cursor.getColumnIndex(BASE_TIME));
		studyTime.rateTime = cursor.getFloat(cursor.getColumnIndex(RATE_TIME));
		studyTime.playCurTime = cursor.getLong(cursor.getColumnIndex(PLAY_CUR_TIME));
		studyTime.progressTime = cursor.getLong(cursor.getColumnIndex(PROGRESS_TIME));
		studyTime.startTime = cursor.getLong(cursor.getColumnIndex(START_TIME));
		studyTime.endTime = cursor.getLong(cursor.getColumnIndex(END_TIME));
		return studyTime;
	}

	/**
	 * Collects every row until the cursor runs out. If mapping a row throws, the error is logged
	 * and the rows read so far are returned. The cursor is closed in every case.
	 */
	private static List<StudyTime> getItems(Cursor cursor) {
		List<StudyTime> list = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				list.add(getObject(cursor));
			}
		} catch (Exception e) {
			Timber.e(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Maps only the first row. It returns null for an empty cursor or a mapping error, and closes
	 * the cursor either way.
	 */
	private static StudyTime getItem(Cursor cursor) {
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

	/**
	 * The capacity of 11 equals the number of columns put below. _id is left out so the database
	 * assigns it.
	 */
	private static ContentValues getValues(StudyTime studyTime) {
		int initialCapacity = 11;
		ContentValues values = new ContentValues(initialCapacity);
		values.put(USER_ID, studyTime.userId);
		values.put(OPEN_CRS_CODE, studyTime.openCrsCode);
		values.put(CRS_CODE, studyTime.crsCode);
		values.put(SEC_NO, studyTime.secNo);
		values.put(APPLY_SEQ, studyTime.applySeq);
		values.put(BASE_TIME, studyTime.baseTime);
		values.put(RATE_TIME, studyTime.rateTime);
		values.put(PLAY_CUR_TIME, studyTime.playCurTime);
		values.put(PROGRESS_TIME, studyTime.progressTime);
		values.put(START_TIME, studyTime.startTime);
		values.put(END_TIME, studyTime.endTime);
		return values;
	}

	// endregion

	// region Query create

	private static String queryCreate() {
		// Every column except _id is NOT NULL, so a StudyTime whose userId, openCrsCode or crsCode
		// is null cannot be stored.
		Column _id = new Column("_id", ColumnType.INTEGER, ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);
		Column userId = new Column(USER_ID, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column openCrsCode = new Column(OPEN_CRS_CODE, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column crsCode = new Column(CRS_CODE, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column secNo = new Column(SEC_NO, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column applySeq = new Column(APPLY_SEQ, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column baseTime = new Column(BASE_TIME, ColumnType.REAL, ColumnConstraint.NOT_NULL);
		Column rateTime = new Column(RATE_TIME, ColumnType.REAL, ColumnConstraint.NOT_NULL);
		Column playCurTime = new Column(PLAY_CUR_TIME, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column progressTime = new Column(PROGRESS_TIME, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column startTime = new Column(START_TIME, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column endTime = new Column(END_TIME, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		String query = SQLiteQueryBuilder
				.create()
				.table(TABLE)
				.column(_id)
				.column(userId)
				.column(openCrsCode)
				.column(crsCode)
				.column(secNo)
				.column(applySeq)
				.column(baseTime)
				.column(rateTime)
				.column(playCurTime)
				.column(progressTime)
				.column(startTime)
				.column(endTime)
				.toString();
		Timber.v(query);
		return query;
	}

	/**
	 * Runs the CREATE TABLE statement from queryCreate on the database that is passed in.
	 */
	static void onCreate(SQLiteDatabase db) {
		db.execSQL(queryCreate());
	}

	// endregion
}
