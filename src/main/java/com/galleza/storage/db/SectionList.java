package com.galleza.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.api.ColumnConstraint;
import com.galleza.sqlitequerybuilder.api.ColumnType;
import com.galleza.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.galleza.sqlitequerybuilder.builder.SelectAndBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Each row is one section of a course for one user, and the same row is also its entry in the
 * download queue. A row counts as queued only while download_queue_id is above 0, and as pending
 * only while download_status is below 5.
 */
public class SectionList extends Table {

	/** 테이블 명 */
	private final static String TABLE = "section_list";


	SectionList(Database db) {
		super(db, TABLE);
	}

	/**
	 * 다운로드 queueId 시작값 반환 (현재 최소 queueId - 1)
	 * @param queueId 큐가 비어 있을 때의 기준값
	 * @return
	 */
	public int selectDownloadIdHead(final int queueId) {
		// Only positive queue ids count. Example: with ids 3, 4 and 7 the result is 2. With no
		// queued row and queueId 10 the result is 9.
		return selectDownloadId(SQLiteQueryBuilder
				.select("(IFNULL(MIN(" + DOWNLOAD_QUEUE_ID + "), " + queueId + ") - 1)")
				.from(TABLE)
				.where(op(DOWNLOAD_QUEUE_ID, ">", 0))
				.build());
	}

	/**
	 * 다운로드 queueId 종료값 반환 (현재 최대 queueId + 1)
	 * @param queueId 큐가 비어 있을 때의 기준값
	 * @return
	 */
	public int selectDownloadIdTail(final int queueId) {
		// Example: with ids 3, 4 and 7 the result is 8. With no queued row and queueId 10 the
		// result is 11.
		return selectDownloadId(SQLiteQueryBuilder
				.select("(IFNULL(MAX(" + DOWNLOAD_QUEUE_ID + "), " + queueId + ") + 1)")
				.from(TABLE)
				.where(op(DOWNLOAD_QUEUE_ID, ">", 0))
				.build());
	}

	/**
	 * An aggregate query always yields one row, so the 0 fallback is reached only if the cursor is
	 * empty.
	 */
	private int selectDownloadId(final String sql) {
		Cursor cursor = rawQuery(sql);
		int id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}

	/**
	 * 다운로드 큐에서 항목을 조회해서 반환
	 * @return
	 */
	public SectionListItem selectDownload() {
		// Sorting descending serves the largest queue id first. A row placed with
		// selectDownloadIdTail therefore runs before rows placed with selectDownloadIdHead.
		// Returns null when nothing is pending.
		return getItem(rawQuery(SQLiteQueryBuilder
				.select(
						"_id",
						USER_ID, CRS_CODE, SEC_NO, SEC_NAME, SEC_TIME, SEC_URL_SD, SEC_URL_HD, SEC_PREROLL_URL, SEC_PREROLL_SEC, SEC_PROC_TYPE, SEC_STUDY_DURATION, LECTURE_LIST_MODE, FILE_ID, DOWNLOAD_QUEUE_ID, DOWNLOAD_STATUS)
				.from(TABLE)
				.where(op(DOWNLOAD_QUEUE_ID, ">", 0))
				.and(op(DOWNLOAD_STATUS, "<", 5))
				.orderBy(DOWNLOAD_QUEUE_ID)
				.desc()
				.limit(1)
				.build()));
	}

	/**
	 * 현재 다운로드 대기 중이거나 다운로드 중인 아이템 개수를 반환
	 * @return
	 */
	public int queueSize() {
		// Uses the same filter as selectDownload, so the count matches the rows it can still
		// return.
		final String sql = SQLiteQueryBuilder
				.select(COUNT("_id", "_count"))
				.from(TABLE)
				.where(op(DOWNLOAD_QUEUE_ID, ">", 0))
				.and(op(DOWNLOAD_STATUS, "<", 5))
				.build();
		// The query runs on the database handler thread while this thread polls every 10 ms.
		// Calling this from that handler thread would spin forever, because the posted task cannot
		// start until the caller returns.
		final AtomicReference<Boolean> isQuery = new AtomicReference<>(true);
		final AtomicReference<Long> count = new AtomicReference<>(0L);
		try {
			App.db().handler().post(() -> {
				// Locking on database serialises this query with other users of the same lock.
				synchronized (database) {
					SQLiteDatabase db = database.getReadableDatabase();
					count.set(DatabaseUtils.longForQuery(db, sql, null));
				}
				isQuery.set(false);
			});
			while (isQuery.get()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// If interrupted before the task finishes, the method returns 0.
			Timber.e(e);
		}
		return count.get().intValue();
	}

	/**
	 * 다운로드 정보를 업데이트
	 * @param memId 회원 ID
	 * @param crsCode 과목 코드
	 * @param secNo 차시 번호
	 * @param fileId 파일 ID (Download Manager ID)
	 * @param queueId 다운 로드 queue ID (lock)
	 * @param status 다운로드 상태
	 * @return true : 성공 / false : 실패
	 */
	public boolean updateDownload(final String memId, final String crsCode, final int secNo, final int fileId, final int queueId, final int status) {
		// An empty course code or a secNo of 0 or less returns false without touching the
		// database. crsCode must not be null.
		if (crsCode.length() > 0 && secNo > 0) {
			final ContentValues values = new ContentValues(3);
			values.put(FILE_ID, fileId);
			values.put(DOWNLOAD_QUEUE_ID, queueId);
			values.put(DOWNLOAD_STATUS, status);
			// Unlike the other queries here, this one binds its values as arguments.
			final String whereClause = String.format("%s=? AND %s=? AND %s=?", USER_ID, CRS_CODE, SEC_NO);
			final String[] whereArgs = new String[] { memId, crsCode, String.valueOf(secNo) };
			final AtomicReference<Boolean> isQuery = new AtomicReference<>(true);
			final AtomicReference<Boolean> result = new AtomicReference<>(false);
			try {
				App.db().handler().post(() -> {
					synchronized (database) {
						SQLiteDatabase db = database.getWritableDatabase();
						// Only exactly one updated row counts as success. If several rows match,
						// they are all updated but the result is still false.
						result.set(db.update(TABLE, values, whereClause, whereArgs) == 1);
					}
					isQuery.set(false);
				});
				while (isQuery.get()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				Timber.e(e);
			}
			return result.get();
		}
		return false;
	}

	/**
	 * 섹션목록 읽기
	 * @param memId
	 * @param authMemId
	 * @param lectureListItem
	 * @param isEnd true : 다운로드 상태가 6 초과인 항목만
	 * @return
	 */
	public List<SectionListItem> getSectionList(String memId, String authMemId, LectureListItem lectureListItem, boolean isEnd) {
		SelectAndBuilder builder = SQLiteQueryBuilder
				.select("*")
				.from(TABLE)
				.where(String.format("(%s OR %s)", eq(USER_ID, memId), eq(USER_ID, authMemId)))
				.and(eq(CRS_CODE, lectureListItem.CrsCode));
		if (isEnd) {
			// With isEnd set, only rows with a download status above 6 are returned.
			builder = builder.and(op(DOWNLOAD_STATUS, ">", 6));
		}
		String query = builder.orderBy(SEC_NO).build();

		Timber.v("deleteSectionList: %s", query);
		List<SectionListItem> list = new ArrayList<>();
		list.addAll(getItems(rawQuery(query)));
		// The lecture item is not stored in this table, so it is attached to every row after
		// reading.
		for (SectionListItem item : list) {
			item.lectureListItem = lectureListItem;
		}
		return list;
	}

	/**
	 * 섹션목록 전체 삭제
	 * @param memId
	 * @param authMemId
	 * @param crsCode
	 */
	public void deleteSectionList(String memId, String authMemId, String crsCode) {
		String query = SQLiteQueryBuilder
				.delete()
				.from(TABLE)
				.where(String.format("(%s OR %s)", eq(USER_ID, memId), eq(USER_ID, authMemId)))
				.and(eq(CRS_CODE, crsCode))
                .build();
		Timber.v("deleteSectionList: %s", query);
		execSQL(query);
		// The lecture entry is removed after its sections, using the same pair of user ids.
		database.lectureList().deleteLectureListItem(memId, authMemId, crsCode);
	}

	/**
	 * 섹션목록 선택항목 삭제
	 * @param memId
	 * @param authMemId
	 * @param crsCode
     * @param secNo
     */
    public void deleteSectionListItem(String memId, String authMemId, String crsCode, int secNo) {

        String query = SQLiteQueryBuilder
                .delete()
                .from(TABLE)
                .where(String.format("(%s OR %s)", eq(USER_ID, memId), eq(USER_ID, authMemId)))
                .and(eq(CRS_CODE, crsCode))
                .and(eq(SEC_NO, secNo))
                .build();
        Timber.v("deleteSectionListItem: %s", query);
        execSQL(query);

        // The count runs after the delete, so the lecture entry goes only when no section remains
        // under either user id.
        int totalCount = getSectionListItemCount(memId, authMemId, crsCode);
        if(totalCount <= 0) {   // 해당 과목의 영상목록이 없을 경우 강좌 항목도 삭제
            database.lectureList().deleteLectureListItem(memId, authMemId, crsCode);
        }
    }

	/**
	 * Select section list
	 * @return Section list
	 */
	public List<SectionListItem> select() {
		return getItems(rawQuery(SQLiteQueryBuilder
				.select("*")
				.from(TABLE)
				.build()));
	}

	/**
	 * Select section list
	 * @param id
	 * @return Section list
	 */
	public SectionListItem select(long id) {
		return getItem(rawQuery(SQLiteQueryBuilder
				.select("*")
				.from(TABLE)
				.where(eq("_id", id))
				.build()));
	}

	/**
	 * Select section list
	 * @param memId 
	 * @param crsCode
	 * @param secNo
	 * @return Section list
	 */
	public SectionListItem selectByCourseSection(String memId, String crsCode, int secNo) {
		// Matches memId only, unlike the list queries, which also accept authMemId.
		return getItem(rawQuery(SQLiteQueryBuilder
				.select("*")
				.from(TABLE)
				.where(eq(USER_ID, memId))
				.and(eq(CRS_CODE, crsCode))
				.and(eq(SEC_NO, secNo))
				.build()));
	}

	/**
	 * Exists section list
	 * @param sectionListItem Section list item
	 * @param asynchronously true : asynchronously / false : synchronously
	 * @return true : exists / false : not exists
	 */
	public boolean exists(SectionListItem sectionListItem, boolean asynchronously) {
		// Matches only the item's own userId, course code and section number.
		return exists(SQLiteQueryBuilder
				.select("_id")
				.from(TABLE)
				.where(eq(USER_ID, sectionListItem.userId))
				.and(eq(CRS_CODE, sectionListItem.CrsCode))
				.and(eq(SEC_NO, sectionListItem.SecNo))
				.build(), asynchronously);
	}

	/**
	 * Exists section list item
	 * @param memId
	 * @param crsCode
	 * @param asynchronously true : asynchronously / false : synchronously
	 * @return true : exists / false : not exists
	 */
	public boolean exists(String memId, String crsCode, boolean asynchronously) {
		return exists(SQLiteQueryBuilder
				.select("_id")
				.from(TABLE)
				.where(eq(USER_ID, memId))
				.and(eq(CRS_CODE, crsCode))
				.build(), asynchronously);
	}

	/**
	 * 강좌코드에 해당하는 영상아이템수 반환(Get section item count)
	 * @param memId
	 * @param authMemId
	 * @param crsCode
	 * @return section item count
     */
	private int getSectionListItemCount(String memId, String authMemId, String crsCode)
	{
		String query = SQLiteQueryBuilder
				.select(COUNT("_id", "count"))
				.from(TABLE)
				.where(String.format("(%s OR %s)", eq(USER_ID, memId), eq(USER_ID, authMemId)))
				.and(eq(CRS_CODE, crsCode))
				.build();
		// Any failure leaves the count at 0, which makes deleteSectionListItem remove the lecture
		// entry as well.
		int cnt = 0;
		try {
			Cursor cursor = rawQuery(query);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						cnt = cursor.getInt(0);
						Timber.v("getSectionListItemCount cursor.getCount(): %d", cnt);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e){
			Timber.e(e);
		}
		return cnt;
	}

	/**
	 * Insert section list
	 * @param sectionListItem Section list item
	 * @param asynchronously true : asynchronously / false : synchronously
	 * @return true : success / false : fail
	 */
	public boolean insert(SectionListItem sectionListItem, boolean asynchronously) {
		// The generated row id is copied back only on success, so later update or delete calls can
		// find the row.
		long id = insert(TABLE, getValues(sectionListItem), asynchronously);
		boolean result = id > 0;
		if(result) sectionListItem.id = id;
		return result;
	}

	/**
	 * Update section list
	 * @param sectionListItem Section list item
	 * @param asynchronously true : asynchronously / false : synchronously
	 * @return true : success / false : fail
	 */
	public boolean update(SectionListItem sectionListItem, boolean asynchronously) {
		// An item with no positive id has never been inserted, so false is returned without a
		// query.
		return sectionListItem.id > 0 && updateById(TABLE, getValues(sectionListItem), asynchronously);
	}

	/**
	 * Delete section list
	 * @param sectionListItem Section list item
	 * @param asynchronously true : asynchronously / false : synchronously
	 * @return true : success / false : fail
	 */
	public boolean delete(SectionListItem sectionListItem, boolean asynchronously) {
		return sectionListItem.id > 0 && deleteById(TABLE, sectionListItem.id, asynchronously);
	}

	public void deleteAll() {
		String query = SQLiteQueryBuilder.delete().from("section_list").build();
		Timber.v(query);
		execSQL(query);
	}

	// region Property-Column map

	/** 회원목록 키 */
	private final static String USER_ID = "user_id";

	/** 과목코드 */
	private final static String CRS_CODE = "crs_code";

	/** 차시번호 */
	private final static String SEC_NO = "sec_no";

	/** 차시명 */
	private final static String SEC_NAME = "sec_name";

	/** 차시시간(분 단위)*/
	private final static String SEC_TIME = "sec_time";

	/** SD화질 미디어 URL */
	private final static String SEC_URL_SD = "sec_url_sd";

	/** HD화질 미디어 URL */
	private final static String SEC_URL_HD = "sec_url_hd";

	/** sec_preroll_url */
	private final static String SEC_PREROLL_URL = "sec_preroll_url";

	/** sec_preroll_sec */
	private final static String SEC_PREROLL_SEC = "sec_preroll_sec";


	/** 프로세스 유형(임시,본영상) */
	private final static String SEC_PROC_TYPE = "sec_proc_type";

	/** 차시 수강 소요 시간(분 단위) */
	private final static String SEC_STUDY_DURATION = "sec_study_duration";

	/** 차시부교재:동영상/문제/시험/토론 등의 처리에 기반한 비고객 구분 코드를 나타냄, 구분자 = | */
	private final static String SEC_LEC_PLAN = "sec_lec_plan";

	/** 비고(Lecture List Mode) */
	private final static String LECTURE_LIST_MODE = "lecture_list_mode";

	/** 파일ID(downloadManager ID) */
	private final static String FILE_ID = "file_id";

	/** 다운로드 큐ID */
	private final static String DOWNLOAD_QUEUE_ID = "download_queue_id";

	/** 다운로드 상태 */
	private final static String DOWNLOAD_STATUS = "download_status";

	/**
	 * getColumnIndex yields -1 for a column missing from the cursor, and reading it then fails.
	 * Every column read here must be in the select list of selectDownload. sec_lec_plan is not
	 * read, so it can be left out there.
	 */
	private static SectionListItem getObject(Cursor cursor) {
		SectionListItem sectionListItem = new SectionListItem();
		sectionListItem.id = cursor.getLong(cursor.getColumnIndex("_id"));
		sectionListItem.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
		sectionListItem.CrsCode = cursor.getString(cursor.getColumnIndex(CRS_CODE));
		sectionListItem.SecNo = cursor.getInt(cursor.getColumnIndex(SEC_NO));
		sectionListItem.SecName = cursor.getString(cursor.getColumnIndex(SEC_NAME));
		sectionListItem.SecTime = cursor.getInt(cursor.getColumnIndex(SEC_TIME));
		sectionListItem.SecUrlSD = cursor.getString(cursor.getColumnIndex(SEC_URL_SD));
		sectionListItem.SecUrlHD = cursor.getString(cursor.getColumnIndex(SEC_URL_HD));
		sectionListItem.setPrerollUrl(cursor.getString(cursor.getColumnIndex(SEC_PREROLL_URL)));
		// The preroll time is stored as TEXT and handed over as a string.
		sectionListItem.setPrerollTime(cursor.getString(cursor.getColumnIndex(SEC_PREROLL_SEC)));
		sectionListItem.SecProcType = cursor.getString(cursor.getColumnIndex(SEC_PROC_TYPE));
		sectionListItem.SecStudyDuration = cursor.getInt(cursor.getColumnIndex(SEC_STUDY_DURATION));
		// The lecture_list_mode column fills LectureType.
		sectionListItem.LectureType = cursor.getInt(cursor.getColumnIndex(LECTURE_LIST_MODE));

		sectionListItem.fileId = cursor.getInt(cursor.getColumnIndex(FILE_ID));
		sectionListItem.downloadQueueId = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_QUEUE_ID));
		sectionListItem.downloadStatus = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS));
		return sectionListItem;
	}

	/**
	 * The cursor is always closed. On an error, the rows read so far are returned.
	 */
	private static List<SectionListItem> getItems(Cursor cursor) {
		List<SectionListItem> list = new ArrayList<>();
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
	 * Returns null both when there is no row and when reading fails.
	 */
	private static SectionListItem getItem(Cursor cursor) {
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

	private static ContentValues getValues(SectionListItem sectionListItem) {
		// The capacity is only a starting size; the map grows as more values are put.
		int initialCapacity = 14;
		ContentValues values = new ContentValues(initialCapacity);
		// _id is left out for new items so that AUTOINCREMENT assigns it.
		if (sectionListItem.id > 0) {
			values.put("_id", sectionListItem.id);
		}
		values.put(USER_ID, sectionListItem.userId);
		values.put(CRS_CODE, sectionListItem.CrsCode);
		values.put(SEC_NO, sectionListItem.SecNo);
		values.put(SEC_NAME, sectionListItem.SecName);
		values.put(SEC_TIME, sectionListItem.SecTime);
		values.put(SEC_URL_SD, sectionListItem.SecUrlSD);
		values.put(SEC_URL_HD, sectionListItem.SecUrlHD);
		values.put(SEC_PREROLL_URL, sectionListItem.prerollUrl);
		values.put(SEC_PREROLL_SEC, sectionListItem.prerollTime);
		values.put(SEC_PROC_TYPE, sectionListItem.SecProcType);
		values.put(SEC_STUDY_DURATION, sectionListItem.SecStudyDuration);
		// sec_lec_plan is always written as an empty string and never read back.
		values.put(SEC_LEC_PLAN, "");
		values.put(LECTURE_LIST_MODE, sectionListItem.LectureType);

		values.put(FILE_ID, sectionListItem.fileId);
		values.put(DOWNLOAD_QUEUE_ID, sectionListItem.downloadQueueId);
		values.put(DOWNLOAD_STATUS, sectionListItem.downloadStatus);
		return values;
	}

	// endregion

	// region Query create

	private static String queryCreate() {
		Column _id = new Column("_id", ColumnType.INTEGER, ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT);
		Column userId = new Column(USER_ID, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column crsCode = new Column(CRS_CODE, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column secNo = new Column(SEC_NO, ColumnType.INTEGER, ColumnConstraint.NOT_NULL);
		Column secName = new Column(SEC_NAME, ColumnType.TEXT, ColumnConstraint.NOT_NULL);
		Column secTime = new Column(SEC_TIME, ColumnType.INTEGER);
		Column secUrlSd = new Column(SEC_URL_SD, ColumnType.TEXT);
        Column secUrlHd = new Column(SEC_URL_HD, ColumnType.TEXT);
		Column secPrerollUrl = new Column(SEC_PREROLL_URL, ColumnType.TEXT);
		Column secPrerollSec = new Column(SEC_PREROLL_SEC, ColumnType.TEXT);

		Column secProcType = new Column(SEC_PROC_TYPE, ColumnType.TEXT);
		Column secStudyDuration = new Column(SEC_STUDY_DURATION, ColumnType.INTEGER);
		Column secLecPlan = new Column(SEC_LEC_PLAN, ColumnType.TEXT);
		Column lectureListMode = new Column(LECTURE_LIST_MODE, ColumnType.INTEGER);
		// file_id and download_status default to 0. download_queue_id has no default, so a new row
		// holds NULL there, which fails every "> 0" filter and stays out of the queue.
		Column fileId = new Column(FILE_ID, ColumnType.INTEGER, null, "0");
		Column downloadQueueId = new Column(DOWNLOAD_QUEUE_ID, ColumnType.INTEGER);
		Column downloadStatus = new Column(DOWNLOAD_STATUS, ColumnType.INTEGER, null, "0");
		String query = SQLiteQueryBuilder
				.create()
				.table(TABLE)
				.column(_id)
				.column(userId)
				.column(crsCode)
				.column(secNo)
				.column(secName)
				.column(secTime)
		        .column(secUrlSd)
	            .column(secUrlHd)
				.column(secPrerollUrl)
				.column(secPrerollSec)
				.column(secProcType)
				.column(secStudyDuration)
				.column(secLecPlan)
				.column(lectureListMode)
				.column(fileId)
				.column(downloadQueueId)
				.column(downloadStatus)
				.toString();
		Timber.v(query);
		return query;
	}

	static void onCreate(SQLiteDatabase db) {
		db.execSQL(queryCreate());
	}

	// endregion

	// region Query upgrade

	static void onUpgradeV2(SQLiteDatabase db) {
		// These columns are already part of queryCreate, so this step applies only to tables
		// created with the older schema. Running it on a new table fails on the duplicate column.
		db.execSQL("ALTER TABLE section_list ADD COLUMN sec_preroll_url TEXT");
		db.execSQL("ALTER TABLE section_list ADD COLUMN sec_preroll_sec TEXT");
	}

	// endregion
}
