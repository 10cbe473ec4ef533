/*
 * Persists downloaded media and pending download requests in two SQLite databases behind one
 * process-wide instance. The contents database keeps one file_info row per downloaded file, plus
 * site and course rows found by their ids and cert_info, lms_info and bookmark rows that point
 * back through file_id. Adding or updating a file fans out to those tables, and the detail readers
 * join them back by running a follow-up query per table for each file row. The download request
 * database holds a single flat queue table. Most readers map columns by position, so the column
 * order in the CREATE TABLE statements is part of the contract. Only the methods marked
 * synchronized serialize on the instance.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkItem;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.RemoveItem;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class ContentsDatabase2 {
	/**
	 * Created lazily by getInstance and kept for the life of the process; later calls reuse it and
	 * ignore their Context argument.
	 */
	private static ContentsDatabase2 instance = null;

	/**
	 * Kept for the DRM certificate lookup and for the fallback database paths used by both
	 * helpers.
	 */
	private Context context;
	/**
	 * Both handles are opened writable once in the constructor and are never closed in this class.
	 */
	private SQLiteDatabase mDbContents, mDbDownloadRequest;

	private final String DB_CONTENTS = "contents.db"; // 통합DB(Site,File,Course,LMS,BookMark 포함)
	/**
	 * Shared by both helpers, so raising it upgrades both files at once; the download helper's
	 * upgrade drops and recreates its queue table.
	 */
	private final int DB_VERSION = 3;
	private final int NO_DATA = -1;

	private final String TABLE_SITE_INFO = "site_info";
	private final String TABLE_FILE_INFO = "file_info";
	private final String TABLE_COURSE_INFO = "course_info";

	private final String TABLE_CERT_INFO = "cert_info";

	private final String TABLE_LMS_INFO = "lms_info";
	private final String TABLE_BOOKMARK = "bookmark";

	/**
	 * Column name constants. The order in which they appear in each CREATE TABLE statement fixes
	 * the positional indexes the cursor readers use, e.g. file_info column 5 is file_path.
	 */
	private final String SITE_ID = "site_id";
	private final String SITE_NAME = "site_name";
	private final String SITE_INFO = "site_info";

	private final String FILE_ID = "file_id";
	private final String USER_ID = "user_id";
	private final String PLAY_ID = "play_id";
	private final String FILE_NAME = "file_name";
	private final String FILE_PATH = "file_path";
	private final String FILE_SIZE = "file_size";
	private final String FILE_TITLE = "file_title";
	private final String TOTAL_LENGTH = "total_length";
	private final String FILE_INFO = "file_info";
	private final String USER_KEY = "user_key";
	private final String EXT_INFO = "ext_info";
	private final String IS_CERT = "is_cert";
	private final String CREATE_TIME = "create_time";
	private final String LECTURE_ID = "lecture_id";
	private final String LECTURE_NAME = "lecture_name";
	private final String THUMBNAIL_PATH = "thumbnail_path";
	private final String SUBTITLES_PATH = "subtitles_path";
	private final String SUBTITLES_CHARSET = "subtitles_charset";
	private final String PREROLL_URL = "preroll_url";
	private final String PREROLL_TIME = "preroll_time";
	private final String LECTURE_INDEX = "lecture_index";
	private final String ALL_INDEX = "all_index";

	private final String SERVICE_TYPE = "service_type";
	private final String CATEGORY_ID = "category_id";
	private final String PRODUCT_ID = "product_id";

	private final String COURSE_ID = "course_id";
	private final String COURSE_NAME = "course_name";
	private final String COURSE_INFO_URL = "course_info_url";
	private final String COURSE_INFO = "course_info";
	private final String TEACHER_NAME = "teacher_name";
	private final String COURSE_INDEX = "course_index";
	private final String COURSE_ETC = "course_etc";
	private final String COURSE_RESERVED = "course_reserved";

	private final String CERT_ID = "cert_id";
	private final String MAX_PLAY_COUNT = "max_play_count";
	private final String CUR_PLAY_COUNT = "cur_play_count";
	private final String DRM_AUTH_URL = "drm_auth_url";
	private final String DRM_AUTH_TIME = "drm_auth_time";
	private final String DRM_AUTH_ID = "drm_auth_id";
	private final String IS_DRM_AUTH = "is_drm_auth";

	private final String LMS_ID = "lms_id";
	private final String LMS_URL = "lms_url";
	private final String LMS_REQ_TIME = "lms_req_time";
	private final String AUTH_URL = "auth_url";
	private final String AUTH_REQ_TIME = "auth_req_time";
	private final String PLAY_CUR_TIME = "play_cur_time";
	private final String STUDY_TIME = "study_time";
	private final String PROGRESS_TIME = "progress_time";

	private final String TIME = "time";
	private final String INFO = "info";
	private final String INFO_ID = "info_id";

	private final String MRL = "mrl";
	private final String PLAY_TITLE = "play_title";
	private final String SUBTITLES_URL = "subtitles_url";
	private final String DURATION_TIME = "duration_time";
	private final String CURRENT_TIME = "current_time";
	private final String BOOK_MARK_LIST = "book_mark_list";
	private final String PLAY_ALERT_MSG = "play_alert_msg";
	private final String PLAY_ALERT_TIME = "play_alert_time";
	private final String IS_LOCAL = "is_local";
	private final String PLAY_DATE = "play_date";

	/**
	 * Row id of the lms_info row written by the last addFileInfo or updateFileInfo(int,
	 * ZoneDownloadData) call; it stays 0 until one runs and becomes -1 when that insert fails.
	 */
	private int mLMS_ID_ofCurrentFileID;

	private final String DB_DOWNLOAD_REQUEST = "download.request.db";
	private final String TABLE_DOWNLOAD_REQ_INFO = "download_req_info";

	private final String DOWNLOAD_ID = "download_id";
	private final String REQ_VERSION = "req_version";
	private final String UPDATE_URL = "update_url";
	private final String INFO_URL = "info_url";
	private final String ETC_INFO = "etc_info";
	private final String DRM_START_TIME = "drm_start_time";
	private final String DRM_END_TIME = "drm_end_time";
	private final String BOOKMARK_LIST = "bookmark_list";

	private final String DOWNLOAD_CALLBACK = "download_callback";
	private final String DOWNLOAD_INDEX = "download_index";
	private final String DOWNLOAD_STATUS = "download_status";
	private final String DOWNLOAD_RESULT = "download_result";
	private final String DOWNLOAD_LOCATION = "download_location";
	private final String DOWNLOAD_MSG = "download_msg";
	private final String DOWNLOAD_TIME = "download_time";
	private final String DOWNLOAD_SIZE = "download_size";

	/**
	 * Synchronized so two threads racing on first use cannot each build their own pair of database
	 * helpers.
	 */
	public static synchronized ContentsDatabase2 getInstance(Context context) {
		if (instance == null) {
			instance = new ContentsDatabase2(context);
		}
		return instance;
	}

	private ContentsDatabase2(Context context) {
		this.context = context;

		// getWritableDatabase here is the override below, which falls back to opening the file
		// directly or to an in-memory database instead of throwing.
		ContentsDatabaseHelper dbHelp = new ContentsDatabaseHelper(context);
		mDbContents = dbHelp.getWritableDatabase();

		DownloadRequestDataBaseHelper dbHelp2 = new DownloadRequestDataBaseHelper(context);
		mDbDownloadRequest = dbHelp2.getWritableDatabase();
	}

	/**
	 * Site info is upserted first, so a site row exists even when the file insert then fails.
	 * Satellite rows are written only after file_info hands back a row id, because cert_info,
	 * lms_info and bookmark all store that id as file_id. The lms row id from addLMSInfo is both
	 * cached for getLMSIDofCurrentFileID and stamped on each bookmark parsed from
	 * data.bookMarkList. Returns the new file_id, or -1 when the insert fails.
	 */
	public synchronized long addFileInfo(ZoneDownloadData data) {
		addSiteInfo(data);

		ContentValues values = new ContentValues();
		values.put(SITE_ID, data.siteId);
		values.put(USER_ID, data.userId);
		values.put(PLAY_ID, data.playId);
		values.put(FILE_NAME, data.fileName);
		values.put(FILE_PATH, data.filePath);
		values.put(FILE_SIZE, data.fileSize);
		values.put(FILE_TITLE, data.fileTitle);
		values.put(TOTAL_LENGTH, data.totalLength);
		values.put(FILE_INFO, data.fileInfo);
		values.put(USER_KEY, data.userKey);
		values.put(EXT_INFO, data.extInfo);
		values.put(IS_CERT, data.isCert);
		values.put(DRM_START_TIME, data.startTime);
		values.put(DRM_END_TIME, data.endTime);
		values.put(CREATE_TIME, data.createTime);
		values.put(SERVICE_TYPE, data.serviceType);
		values.put(CATEGORY_ID, data.categoryId);
		values.put(PRODUCT_ID, data.productId);
		values.put(COURSE_ID, data.courseId);
		values.put(LECTURE_ID, data.lectureId);
		values.put(LECTURE_NAME, data.lectureName);
		values.put(THUMBNAIL_PATH, data.thumbnailPath);
		values.put(SUBTITLES_PATH, data.subtitlesPath);
		values.put(SUBTITLES_CHARSET, data.subtitlesCharset);
		values.put(PREROLL_URL, data.prerollUrl);
		values.put(PREROLL_TIME, data.prerollTime);
		values.put(LECTURE_INDEX, data.lectureIndex);
		long id = mDbContents.insert(TABLE_FILE_INFO, "", values);
		if (id > -1) {
			addCourseInfo(data);
			addCertInfo(id, data);
			// The long row id is narrowed to int; a failed insert gives -1 here and on every
			// bookmark added next.
			mLMS_ID_ofCurrentFileID = (int) addLMSInfo(id, data);
			addBookmarkInfo((int) id, mLMS_ID_ofCurrentFileID, data.bookMarkList);
		}
		return id;
	}

	/**
	 * Writes only lecture_index and all_index for data.fileId and returns the number of rows
	 * changed, 0 when no file has that id.
	 */
	public synchronized int updateFileInfo(ZoneDownloadData data) {
		ContentValues values = new ContentValues();
		values.put(LECTURE_INDEX, data.lectureIndex);
		values.put(ALL_INDEX, data.allIndex);
		int id = mDbContents.update(TABLE_FILE_INFO, values, "file_id=?", new String[] { String.valueOf(data.fileId) });
		return id;
	}

	/**
	 * Writes exactly one of the two ordering columns, all_index when isIndexAll is true and
	 * lecture_index otherwise, and returns the affected row count.
	 */
	public synchronized int updateFileInfoIndex(ZoneDownloadData data, boolean isIndexAll) {
		ContentValues values = new ContentValues();
		if (isIndexAll) {
			values.put(ALL_INDEX, data.allIndex);
		} else {
			values.put(LECTURE_INDEX, data.lectureIndex);
		}
		int id = mDbContents.update(TABLE_FILE_INFO, values, "file_id=?", new String[] { String.valueOf(data.fileId) });
		return id;
	}

	/**
	 * Rewrites the file row in place; file_path is not in the values, so the stored path survives.
	 * Course, cert and LMS rows are refreshed only when at least one file row matched, and
	 * bookmarks are not touched. updateCertInfo only changes existing cert rows, so no cert_info
	 * row is created here.
	 */
	public synchronized int updateFileInfo(int fileId, ZoneDownloadData data) {
		addSiteInfo(data);
		ContentValues values = new ContentValues();
		values.put(SITE_ID, data.siteId);
		values.put(USER_ID, data.userId);
		values.put(PLAY_ID, data.playId);
		values.put(FILE_NAME, data.fileName);
		values.put(FILE_SIZE, data.fileSize);
		values.put(FILE_TITLE, data.fileTitle);
		values.put(TOTAL_LENGTH, data.totalLength);
		values.put(FILE_INFO, data.fileInfo);
		values.put(USER_KEY, data.userKey);
		values.put(EXT_INFO, data.extInfo);
		values.put(IS_CERT, data.isCert);
		values.put(DRM_START_TIME, data.startTime);
		values.put(DRM_END_TIME, data.endTime);
		values.put(CREATE_TIME, data.createTime);
		values.put(SERVICE_TYPE, data.serviceType);
		values.put(CATEGORY_ID, data.categoryId);
		values.put(PRODUCT_ID, data.productId);
		values.put(COURSE_ID, data.courseId);
		values.put(LECTURE_ID, data.lectureId);
		values.put(LECTURE_NAME, data.lectureName);
		values.put(THUMBNAIL_PATH, data.thumbnailPath);
		values.put(SUBTITLES_PATH, data.subtitlesPath);
		values.put(SUBTITLES_CHARSET, data.subtitlesCharset);
		values.put(PREROLL_URL, data.prerollUrl);
		values.put(PREROLL_TIME, data.prerollTime);
		values.put(LECTURE_INDEX, data.lectureIndex);
		int id = mDbContents.update(TABLE_FILE_INFO, values, "file_id=?", new String[] { String.valueOf(fileId) });
		if (id > 0) {
			updateCourseInfo(data);
			updateCertInfo(fileId, data);
			mLMS_ID_ofCurrentFileID = updateLMSInfo(fileId, data);
		}
		return id;
	}

	/**
	 * 파일 정보를 가지고 와서 id 를 리턴한다 없으면 -1
	 * 
	 * @param filePath
	 * @return
	 */
	public int getFileIndexByFilePath(String filePath) {
		// When several files share the path, only the first row's id is returned; the cursor is
		// closed on both paths.
		Cursor c = mDbContents.query(TABLE_FILE_INFO, new String[] { FILE_ID }, "file_path=?", new String[] { filePath }, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			return id;
		}
		if (c != null)
			c.close();
		return -1;
	}

	/**
	 * 사이트 아이디, 사용자 아이디, 파일 이름으로 이미 저장된 파일인지 확인한다.
	 * 
	 * @param req
	 * @return
	 */
	public boolean existFileByDownloadReq(ZoneDownloadReqData req) {
		// The match needs site, user and file name together, not the path, so the same file name
		// stored for another user counts as absent.
		Cursor c = mDbContents.query(TABLE_FILE_INFO, new String[] { SITE_ID, USER_ID }, SITE_ID + "=? and " + USER_ID + "=? and " + FILE_NAME + "=?",
				new String[] { req.siteId, req.userId, req.fileName }, null, null, null);

		if (c != null)
			Lib.log("existFile: " + c.getCount());

		// A null cursor counts as not found.
		boolean exist = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return exist;
	}

	/**
	 * 다운로드한 정보를 가지고 와서 리스트에 넣은 후 리턴한다.
	 * 
	 * @return
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfo() {
		// Reads only file_info without joins, and column 0 (file_id) is skipped, so each returned
		// fileId keeps its ZoneDownloadData default.
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		// Relies on rawQuery returning a cursor; the positions below follow the
		// createTableFileInfo column order.
		Cursor c = mDbContents.rawQuery("SELECT * FROM " + TABLE_FILE_INFO, null);
		if (c.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.siteId = c.getString(1);
				data.userId = c.getString(2);
				data.playId = c.getString(3);
				data.fileName = c.getString(4);
				data.filePath = c.getString(5);
				data.fileSize = c.getString(6);
				data.fileTitle = c.getString(7);
				data.totalLength = c.getString(8);
				data.fileInfo = c.getString(9);
				data.userKey = c.getString(10);
				data.extInfo = c.getString(11);
				data.isCert = (byte) c.getInt(12);
				data.startTime = c.getLong(13);
				data.endTime = c.getLong(14);
				data.createTime = c.getLong(15);
				data.serviceType = c.getString(16);
				data.categoryId = c.getString(17);
				data.productId = c.getString(18);
				data.courseId = c.getString(19);
				data.lectureId = c.getString(20);
				data.lectureName = c.getString(21);
				data.thumbnailPath = c.getString(22);
				data.subtitlesPath = c.getString(23);
				data.subtitlesCharset = c.getString(24);
				data.prerollUrl = c.getString(25);
				data.prerollTime = c.getString(26);
				data.lectureIndex = c.getInt(27);
				data.allIndex = c.getInt(28);
				list.add(data);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	/**
	 * 파일 정보를 가지고 와서 리턴한다.
	 * */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail() {

		// Joins every file with its site name, course, certificate, LMS and bookmark rows through
		// separate queries, so each file row costs up to five extra queries.
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		Cursor c = mDbContents.rawQuery("SELECT * FROM " + TABLE_FILE_INFO, null);
		if (c != null && c.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileId = c.getInt(0);
				data.siteId = c.getString(1);
				data.userId = c.getString(2);
				data.playId = c.getString(3);
				data.fileName = c.getString(4);
				data.filePath = c.getString(5);
				data.fileSize = c.getString(6);
				data.fileTitle = c.getString(7);
				data.totalLength = c.getString(8);
				data.fileInfo = c.getString(9);
				data.userKey = c.getString(10);
				data.extInfo = c.getString(11);
				data.isCert = (byte) c.getInt(12);
				data.startTime = c.getLong(13);
				data.endTime = c.getLong(14);
				data.createTime = c.getLong(15);
				data.serviceType = c.getString(16);
				data.categoryId = c.getString(17);
				data.productId = c.getString(18);
				data.courseId = c.getString(19);
				data.lectureId = c.getString(20);
				data.lectureName = c.getString(21);
				data.thumbnailPath = c.getString(22);
				data.subtitlesPath = c.getString(23);
				data.subtitlesCharset = c.getString(24);
				data.prerollUrl = c.getString(25);
				data.prerollTime = c.getString(26);
				data.lectureIndex = c.getInt(27);
				data.allIndex = c.getInt(28);

				// Site name lookup by site_id alone; siteName keeps its default when no site row
				// exists.
				Cursor site = mDbContents.query(TABLE_SITE_INFO, new String[] { SITE_NAME }, SITE_ID + "=?", new String[] { data.siteId }, null, null, null);
				if (site != null && site.moveToFirst()) {
					data.siteName = site.getString(0);
				}
				if (site != null)
					site.close();

				// This lookup matches course_id alone, so when the same course id exists under two
				// sites the first row found wins; the filtered overloads below also match site_id.
				if (data.courseId != null) {
					Cursor course = mDbContents.query(TABLE_COURSE_INFO, new String[] { COURSE_NAME, COURSE_INFO_URL, COURSE_INFO, TEACHER_NAME, COURSE_INDEX,
							COURSE_ETC, COURSE_RESERVED }, COURSE_ID + "=?", new String[] { data.courseId }, null, null, null);
					if (course != null && course.moveToFirst()) {
						data.courseName = course.getString(0);
						data.courseInfoUrl = course.getString(1);
						data.courseInfo = course.getString(2);
						data.teacherName = course.getString(3);
						data.courseIndex = course.getInt(4);
						data.courseEtc = course.getString(5);
						data.courseReserved = course.getString(6); 
					}
					if (course != null)
						course.close();
				}

				// For certified files, the create_time read from the table is replaced by
				// cert.createDate from the DRM library's local certificate for filePath.
				if (data.isCert > 0) {
					CertificateInfo cert = getCertInfo(data.filePath);
					data.createTime = cert.createDate;

					Cursor dbCert = mDbContents.query(TABLE_CERT_INFO, new String[] { MAX_PLAY_COUNT, CUR_PLAY_COUNT, DRM_AUTH_URL, DRM_AUTH_TIME, DRM_AUTH_ID,
							IS_DRM_AUTH }, FILE_ID + "=?", new String[] { Integer.toString(data.fileId) }, null, null, null);
					if (dbCert != null && dbCert.moveToFirst()) {
						data.maxPlayCount = dbCert.getInt(0);
						data.curPlayCount = dbCert.getInt(1);
						data.drmAuthUrl = dbCert.getString(2);
						data.drmAuthTime = dbCert.getString(3);
						data.drmAuthId = dbCert.getString(4);
						data.isDrmAuth = (byte) dbCert.getInt(5);
					}
					if (dbCert != null)
						dbCert.close();
				}

				// The int id is concatenated straight into the SQL, so no quoting is involved;
				// only the first lms_info row for the file is used, mapping lms_id at column 0
				// through progress_time at column 7.
				String lms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileId;
				Cursor dbLMS = mDbContents.rawQuery(lms, null);
				if (dbLMS != null && dbLMS.moveToFirst()) {
					data.lmsId = dbLMS.getInt(0);
					data.lmsUrl = dbLMS.getString(1);
					data.lmsReqTime = dbLMS.getString(2);
					data.authUrl = dbLMS.getString(3);
					data.authReqTime = dbLMS.getString(4);
					data.playCurTime = dbLMS.getString(5);
					data.studyTime = dbLMS.getString(6);
					data.progressTime = dbLMS.getString(7);
				}
				if (dbLMS != null)
					dbLMS.close();

				// Each bookmark row for the file becomes a BookmarkData whose startTime is the
				// time column at position 0; the info and lms_id columns are not read.
				String bookmark = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE " + FILE_ID + " = " + data.fileId;
				Cursor dbBookmark = mDbContents.rawQuery(bookmark, null);
				if (dbBookmark != null && dbBookmark.moveToFirst()) {
					do {
						BookmarkData book = new BookmarkData();

						book.startTime = dbBookmark.getString(0);
						data.arrayListBookmark.add(book);
					} while (dbBookmark.moveToNext());
				}
				if (dbBookmark != null)
					dbBookmark.close();

				list.add(data);
			} while (c.moveToNext());
			c.close();
		}
		return list;
	}

	/**
	 * Site Id 에 해당하는 파일 정보를 가져온다.
	 * 
	 * @param siteId
	 * @return
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteId) {
		// Same joins as the no-argument version but limited to one site and ordered by all_index;
		// a blank siteId returns an empty list without querying.
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isNotBlank(siteId)) {
			// Null columns selects every column, so the positional reads below still line up with
			// the table definition.
			Cursor c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=?", new String[] { siteId }, null, null, ALL_INDEX);
			if (c != null && c.moveToFirst()) {
				do {
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileId = c.getInt(0);
					data.siteId = c.getString(1);
					data.userId = c.getString(2);
					data.playId = c.getString(3);
					data.fileName = c.getString(4);
					data.filePath = c.getString(5);
					data.fileSize = c.getString(6);
					data.fileTitle = c.getString(7);
					data.totalLength = c.getString(8);
					data.fileInfo = c.getString(9);
					data.userKey = c.getString(10);
					data.extInfo = c.getString(11);
					data.isCert = (byte) c.getInt(12);
					data.startTime = c.getLong(13);
					data.endTime = c.getLong(14);
					data.createTime = c.getLong(15);
					data.serviceType = c.getString(16);
					data.categoryId = c.getString(17);
					data.productId = c.getString(18);
					data.courseId = c.getString(19);
					data.lectureId = c.getString(20);
					data.lectureName = c.getString(21);
					data.thumbnailPath = c.getString(22);
					data.subtitlesPath = c.getString(23);
					data.subtitlesCharset = c.getString(24);
					data.prerollUrl = c.getString(25);
					data.prerollTime = c.getString(26);
					data.lectureIndex = c.getInt(27);
					data.allIndex = c.getInt(28);

					Cursor site = mDbContents.query(TABLE_SITE_INFO, new String[] { SITE_NAME }, SITE_ID + "=?", new String[] { data.siteId }, null, null, null);
					if (site != null && site.moveToFirst()) {
						data.siteName = site.getString(0);
						site.close();
					}

					if (data.courseId != null) {
						Cursor course = mDbContents.query(TABLE_COURSE_INFO, new String[] { COURSE_NAME, COURSE_INFO_URL, COURSE_INFO, TEACHER_NAME,
								COURSE_INDEX, COURSE_ETC, COURSE_RESERVED }, COURSE_ID + "=?", new String[] { data.courseId }, null, null, null);
						if (course != null && course.moveToFirst()) {
							data.courseName = course.getString(0);
							data.courseInfoUrl = course.getString(1);
							data.courseInfo = course.getString(2);
							data.teacherName = course.getString(3);
							data.courseIndex = course.getInt(4);
							data.courseEtc = course.getString(5);
							data.courseReserved = course.getString(6); 
							course.close();
						}
					}

					if (data.isCert > 0) {
						CertificateInfo cert = getCertInfo(data.filePath);
						data.createTime = cert.createDate;

						Cursor dbCert = mDbContents.query(TABLE_CERT_INFO, new String[] { MAX_PLAY_COUNT, CUR_PLAY_COUNT, DRM_AUTH_URL, DRM_AUTH_TIME,
								DRM_AUTH_ID, IS_DRM_AUTH }, FILE_ID + "=?", new String[] { Integer.toString(data.fileId) }, null, null, null);
						if (dbCert != null && dbCert.moveToFirst()) {
							data.maxPlayCount = dbCert.getInt(0);
							data.curPlayCount = dbCert.getInt(1);
							data.drmAuthUrl = dbCert.getString(2);
							data.drmAuthTime = dbCert.getString(3);
							data.drmAuthId = dbCert.getString(4);
							data.isDrmAuth = (byte) dbCert.getInt(5);
							dbCert.close();
						}
					}

					String lms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileId;
					Cursor dbLMS = mDbContents.rawQuery(lms, null);
					if (dbLMS != null && dbLMS.moveToFirst()) {
						data.lmsId = dbLMS.getInt(0);
						data.lmsUrl = dbLMS.getString(1);
						data.lmsReqTime = dbLMS.getString(2);
						data.authUrl = dbLMS.getString(3);
						data.authReqTime = dbLMS.getString(4);
						data.playCurTime = dbLMS.getString(5);
						data.studyTime = dbLMS.getString(6);
						data.progressTime = dbLMS.getString(7);
						dbLMS.close();
					}

					String bookmark = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE " + FILE_ID + " = " + data.fileId;
					Cursor dbBookmark = mDbContents.rawQuery(bookmark, null);
					if (dbBookmark != null && dbBookmark.moveToFirst()) {
						do {
							BookmarkData book = new BookmarkData();

							book.startTime = dbBookmark.getString(0);
							data.arrayListBookmark.add(book);
						} while (dbBookmark.moveToNext());
						dbBookmark.close();
					}

					list.add(data);
				} while (c.moveToNext());
				c.close();
			}
		}
		return list;
	}

	/**
	 * siteId와 courseId에 해당하는 모든 파일을 검색해 파일 정보를 리턴
	 * 
	 * @param siteId
	 * @param courseId
	 * @return
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteId, String courseId) {
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isNotBlank(siteId) && StringUtil.isNotBlank(courseId)) {
			// Limited to one course of one site and ordered by lecture_index; both ids must be
			// non-blank or the result is empty.
			Cursor c = mDbContents.query(TABLE_FILE_INFO, null, COURSE_ID + "=? and " + SITE_ID + "=?", new String[] { courseId, siteId }, null, null, LECTURE_INDEX);
			if (c != null && c.moveToFirst()) {
				do {
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileId = c.getInt(0);
					data.siteId = c.getString(1);
					data.userId = c.getString(2);
					data.playId = c.getString(3);
					data.fileName = c.getString(4);
					data.filePath = c.getString(5);
					data.fileSize = c.getString(6);
					data.fileTitle = c.getString(7);
					data.totalLength = c.getString(8);
					data.fileInfo = c.getString(9);
					data.userKey = c.getString(10);
					data.extInfo = c.getString(11);
					data.isCert = (byte) c.getInt(12);
					data.startTime = c.getLong(13);
					data.endTime = c.getLong(14);
					data.createTime = c.getLong(15);
					data.serviceType = c.getString(16);
					data.categoryId = c.getString(17);
					data.productId = c.getString(18);
					data.courseId = c.getString(19);
					data.lectureId = c.getString(20);
					data.lectureName = c.getString(21);
					data.thumbnailPath = c.getString(22);
					data.subtitlesPath = c.getString(23);
					data.subtitlesCharset = c.getString(24);
					data.prerollUrl = c.getString(25);
					data.prerollTime = c.getString(26);
					data.lectureIndex = c.getInt(27);
					data.allIndex = c.getInt(28);

					Cursor site = mDbContents.query(TABLE_SITE_INFO, new String[] { SITE_NAME }, SITE_ID + "=?", new String[] { data.siteId }, null, null, null);
					if (site != null && site.moveToFirst()) {
						data.siteName = site.getString(0);
						site.close();
					}

					if (data.courseId != null) {
						// Unlike the unfiltered reader, the course lookup also matches site_id, so
						// a course id reused under another site is not picked up.
						Cursor course = mDbContents.query(TABLE_COURSE_INFO, new String[] { COURSE_NAME, COURSE_INFO_URL, COURSE_INFO, TEACHER_NAME,
								COURSE_INDEX, COURSE_ETC, COURSE_RESERVED }, COURSE_ID + "=? and " + SITE_ID + "=?", new String[] { data.courseId, data.siteId },
								null, null, null);
						if (course != null && course.moveToFirst()) {
							data.courseName = course.getString(0);
							data.courseInfoUrl = course.getString(1);
							data.courseInfo = course.getString(2);
							data.teacherName = course.getString(3);
							data.courseIndex = course.getInt(4);
							data.courseEtc = course.getString(5);
							data.courseReserved = course.getString(6); 
							course.close();
						}
					}

					if (data.isCert > 0) {
						CertificateInfo cert = getCertInfo(data.filePath);
						data.createTime = cert.createDate;

						Cursor dbCert = mDbContents.query(TABLE_CERT_INFO, new String[] { MAX_PLAY_COUNT, CUR_PLAY_COUNT, DRM_AUTH_URL, DRM_AUTH_TIME,
								DRM_AUTH_ID, IS_DRM_AUTH }, FILE_ID + "=?", new String[] { Integer.toString(data.fileId) }, null, null, null);
						if (dbCert != null && dbCert.moveToFirst()) {
							data.maxPlayCount = dbCert.getInt(0);
							data.curPlayCount = dbCert.getInt(1);
							data.drmAuthUrl = dbCert.getString(2);
							data.drmAuthTime = dbCert.getString(3);
							data.drmAuthId = dbCert.getString(4);
							data.isDrmAuth = (byte) dbCert.getInt(5);
							dbCert.close();
						}
					}

					String lms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileId;
					Cursor dbLMS = mDbContents.rawQuery(lms, null);
					if (dbLMS != null && dbLMS.moveToFirst()) {
						data.lmsId = dbLMS.getInt(0);
						data.lmsUrl = dbLMS.getString(1);
						data.lmsReqTime = dbLMS.getString(2);
						data.authUrl = dbLMS.getString(3);
						data.authReqTime = dbLMS.getString(4);
						data.playCurTime = dbLMS.getString(5);
						data.studyTime = dbLMS.getString(6);
						data.progressTime = dbLMS.getString(7);
						dbLMS.close();
					}

					String bookmark = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE " + FILE_ID + " = " + data.fileId;
					Cursor dbBookmark = mDbContents.rawQuery(bookmark, null);
					if (dbBookmark != null && dbBookmark.moveToFirst()) {
						do {
							BookmarkData book = new BookmarkData();

							book.startTime = dbBookmark.getString(0);
							data.arrayListBookmark.add(book);
						} while (dbBookmark.moveToNext());
						dbBookmark.close();
					}

					list.add(data);
				} while (c.moveToNext());
				c.close();
			}
		}
		return list;
	}

	/**
	 * Loads one file with the same joins as the list readers. A negative fileId or a missing row
	 * yields a fresh ZoneDownloadData with default fields rather than null.
	 */
	public ZoneDownloadData getFileInfoDetail(int fileId) {
		ZoneDownloadData data = new ZoneDownloadData();

		if (fileId > -1) {
			Cursor c = mDbContents.query(TABLE_FILE_INFO, null, FILE_ID + "=?", new String[] { Integer.toString(fileId) }, null, null, null);
			if (c != null && c.moveToFirst()) {
				data.fileId = c.getInt(0);
				data.siteId = c.getString(1);
				data.userId = c.getString(2);
				data.playId = c.getString(3);
				data.fileName = c.getString(4);
				data.filePath = c.getString(5);
				data.fileSize = c.getString(6);
				data.fileTitle = c.getString(7);
				data.totalLength = c.getString(8);
				data.fileInfo = c.getString(9);
				data.userKey = c.getString(10);
				data.extInfo = c.getString(11);
				data.isCert = (byte) c.getInt(12);
				data.startTime = c.getLong(13);
				data.endTime = c.getLong(14);
				data.createTime = c.getLong(15);
				data.serviceType = c.getString(16);
				data.categoryId = c.getString(17);
				data.productId = c.getString(18);
				data.courseId = c.getString(19);
				data.lectureId = c.getString(20);
				data.lectureName = c.getString(21);
				data.thumbnailPath = c.getString(22);
				data.subtitlesPath = c.getString(23);
				data.subtitlesCharset = c.getString(24);
				data.prerollUrl = c.getString(25);
				data.prerollTime = c.getString(26);
				data.lectureIndex = c.getInt(27);
				data.allIndex = c.getInt(28);

				Cursor site = mDbContents.query(TABLE_SITE_INFO, new String[] { SITE_NAME }, SITE_ID + "=?", new String[] { data.siteId }, null, null, null);
				if (site != null && site.moveToFirst()) {
					data.siteName = site.getString(0);
					site.close();
				}

				if (data.courseId != null) {
					Cursor course = mDbContents.query(TABLE_COURSE_INFO, new String[] { COURSE_NAME, COURSE_INFO_URL, COURSE_INFO, TEACHER_NAME, COURSE_INDEX,
							COURSE_ETC, COURSE_RESERVED }, COURSE_ID + "=? and " + SITE_ID + "=?", new String[] { data.courseId, data.siteId }, null, null, null);
					if (course != null && course.moveToFirst()) {
						data.courseName = course.getString(0);
						data.courseInfoUrl = course.getString(1);
						data.courseInfo = course.getString(2);
						data.teacherName = course.getString(3);
						data.courseIndex = course.getInt(4);
						data.courseEtc = course.getString(5);
						data.courseReserved = course.getString(6); 
						course.close();
					}
				}

				if (data.isCert > 0) {
					CertificateInfo cert = getCertInfo(data.filePath);
					data.createTime = cert.createDate;

					Cursor dbCert = mDbContents.query(TABLE_CERT_INFO, new String[] { MAX_PLAY_COUNT, CUR_PLAY_COUNT, DRM_AUTH_URL, DRM_AUTH_TIME, DRM_AUTH_ID,
							IS_DRM_AUTH }, FILE_ID + "=?", new String[] { Integer.toString(data.fileId) }, null, null, null);
					if (dbCert != null && dbCert.moveToFirst()) {
						data.maxPlayCount = dbCert.getInt(0);
						data.curPlayCount = dbCert.getInt(1);
						data.drmAuthUrl = dbCert.getString(2);
						data.drmAuthTime = dbCert.getString(3);
						data.drmAuthId = dbCert.getString(4);
						data.isDrmAuth = (byte) dbCert.getInt(5);
						dbCert.close();
					}
				}

				String lms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = " + data.fileId;
				Cursor dbLMS = mDbContents.rawQuery(lms, null);
				if (dbLMS != null && dbLMS.moveToFirst()) {
					data.lmsId = dbLMS.getInt(0);
					data.lmsUrl = dbLMS.getString(1);
					data.lmsReqTime = dbLMS.getString(2);
					data.authUrl = dbLMS.getString(3);
					data.authReqTime = dbLMS.getString(4);
					data.playCurTime = dbLMS.getString(5);
					data.studyTime = dbLMS.getString(6);
					data.progressTime = dbLMS.getString(7);
					dbLMS.close();
				}

				String bookmark = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE " + FILE_ID + " = " + data.fileId;
				Cursor dbBookmark = mDbContents.rawQuery(bookmark, null);
				if (dbBookmark != null && dbBookmark.moveToFirst()) {
					do {
						BookmarkData book = new BookmarkData();

						book.startTime = dbBookmark.getString(0);
						data.arrayListBookmark.add(book);
					} while (dbBookmark.moveToNext());
					dbBookmark.close();

					// Only this reader rebuilds bookMarkList, joining bookmark times with commas,
					// e.g. times 10 and 25 give "10,25"; with no bookmarks the field keeps its
					// default.
					data.bookMarkList = getBookmarkString(data.arrayListBookmark);
				}
			}
			if (c != null)
				c.close();
		}
		return data;
	}

	/**
	 * Site Id, Course Id, Lecture Id, External Info 이용하여 파일 정보 리턴
	 * 
	 * @param item
	 */
	public ZoneDownloadData getFileInfo(RemoveItem item) {
		// Picks the narrowest query the item allows: a non-blank extInfo adds ext_info to site,
		// course and lecture; otherwise a non-blank courseID gives site, course and lecture;
		// otherwise site and lecture only. Only fileId and filePath of the first match are filled
		// in, and with no match the object keeps its defaults.
		ZoneDownloadData data = new ZoneDownloadData();
		if (item != null) {
			Cursor c = null;
			if (StringUtil.isNotBlank(item.extInfo)) {
				c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=? and " + COURSE_ID + "=? and " + LECTURE_ID + "=? and " + EXT_INFO + "=?",
						new String[] { item.siteID, item.courseID, item.lectureID, item.extInfo }, null, null, null);
			} else {
				if (StringUtil.isNotBlank(item.courseID)) {
					c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=? and " + COURSE_ID + "=? and " + LECTURE_ID + "=?", new String[] { item.siteID,
							item.courseID, item.lectureID }, null, null, null);
				} else {
					c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=? and " + LECTURE_ID + "=?", new String[] { item.siteID, item.lectureID }, null,
							null, null);
				}
			}
			if (c != null && c.moveToFirst()) {
				data.fileId = c.getInt(0);
				data.filePath = c.getString(5);
			}
			if (c != null)
				c.close();
		}
		return data;
	}

	public ArrayList<String> getAllSiteID() {
		ArrayList<String> listSiteID = new ArrayList<String>();
		// One entry per site_info row in storage order; an empty table gives an empty list.
		Cursor c = mDbContents.rawQuery("SELECT " + SITE_ID + " FROM " + TABLE_SITE_INFO, null);
		if (c != null && c.moveToFirst()) {
			do {
				listSiteID.add(c.getString(0));
			} while (c.moveToNext());
			c.close();
		}
		return listSiteID;
	}

	public ArrayList<SiteInfoData> getAllSiteInfo() {
		ArrayList<SiteInfoData> list = new ArrayList<SiteInfoData>();
		// Rows are sorted by site_id as text, so "10" comes before "9".
		Cursor c = mDbContents.rawQuery("SELECT * FROM " + TABLE_SITE_INFO + " ORDER BY " + SITE_ID + " ASC", null);
		if (c != null && c.moveToFirst()) {
			do {
				SiteInfoData data = new SiteInfoData();
				data.siteId = c.getString(0);
				data.siteName = c.getString(1);
				data.siteInfo = c.getString(2);
				list.add(data);
			} while (c.moveToNext());
			c.close();
		}
		return list;
	}

	/**
	 * 강좌 정보를 업데이트한다. 강좌 정보가 없으면 -1 리턴
	 * 
	 * @param courseInfoData
	 * @return
	 */
	public int updateCourseInfo(CourseInfoData courseInfoData) {
		// Public variant that also rewrites course_index, which the private ZoneDownloadData
		// overload leaves alone. Matches on course_id and site_id and returns the changed row
		// count, or -1 when the data or its courseId is null.
		if (courseInfoData != null && courseInfoData.courseId != null) {
			ContentValues values = new ContentValues();
			values.put(COURSE_NAME, courseInfoData.courseName);
			values.put(COURSE_INFO_URL, courseInfoData.courseInfoUrl);
			values.put(COURSE_INFO, courseInfoData.courseInfo);
			values.put(TEACHER_NAME, courseInfoData.teacherName);
			values.put(SITE_ID, courseInfoData.siteId);
			values.put(COURSE_INDEX, courseInfoData.courseIndex);
			values.put(COURSE_ETC, courseInfoData.courseEtc);
			values.put(COURSE_RESERVED, courseInfoData.courseReserved);
			int id = mDbContents.update(TABLE_COURSE_INFO, values, COURSE_ID + "=? and " + SITE_ID + "=?", new String[] { courseInfoData.courseId,
					courseInfoData.siteId });
			return id;
		} else {
			return -1;
		}
	}

	/**
	 * site_id 에 해당하는 모든 강좌를 가져온다.
	 * 
	 * @param siteId
	 * @return
	 */
	public ArrayList<CourseInfoData> getCourseInfoDataBySiteId(String siteId) {
		ArrayList<CourseInfoData> list = new ArrayList<CourseInfoData>();

		// Ordered by course_index; columns are read by position as defined in
		// createTableCourseInfo, course_id at 0 through course_reserved at 8.
		Cursor c = mDbContents.query(TABLE_COURSE_INFO, null, SITE_ID + "=?", new String[] { siteId }, null, null, COURSE_INDEX);
		if (c != null && c.moveToFirst()) {
			do {
				CourseInfoData data = new CourseInfoData();
				data.courseId = c.getString(0);
				data.courseName = c.getString(1);
				data.courseInfoUrl = c.getString(2);
				data.courseInfo = c.getString(3);
				data.teacherName = c.getString(4);
				data.siteId = c.getString(5);
				data.courseIndex = c.getInt(6);
				data.courseEtc = c.getString(7);
				data.courseReserved = c.getString(8); 
				list.add(data);
			} while (c.moveToNext());
			c.close();
		}
		return list;
	}

	/**
	 * 모든 강좌를 가져온다.
	 * 
	 * @return
	 */
	public ArrayList<CourseInfoData> getAllCourseInfo() {
		ArrayList<CourseInfoData> list = new ArrayList<CourseInfoData>();
		// Unfiltered and unordered; positions are the same as in getCourseInfoDataBySiteId.
		Cursor c = mDbContents.rawQuery("SELECT * FROM " + TABLE_COURSE_INFO, null);
		if (c != null && c.moveToFirst()) {
			do {
				CourseInfoData data = new CourseInfoData();
				data.courseId = c.getString(0);
				data.courseName = c.getString(1);
				data.courseInfoUrl = c.getString(2);
				data.courseInfo = c.getString(3);
				data.teacherName = c.getString(4);
				data.siteId = c.getString(5);
				data.courseIndex = c.getInt(6);
				data.courseEtc = c.getString(7);
				data.courseReserved = c.getString(8); 
				list.add(data);
			} while (c.moveToNext());
			c.close();
		}
		return list;
	}

	/**
	 * 파일을 삭제한다.
	 * 
	 * @param audioData
	 * @return
	 */
	public int deleteFileInfoDetail(ZoneDownloadData audioData) {
		// The file row goes first and dependent rows only when that removed something, so a stale
		// fileId leaves everything in place. cert_info is cleared only when the passed object says
		// isCert > 0, and course and site rows are never removed here.
		int result = deleteFileInfo(audioData.fileId);
		if (result > 0) {
			if (audioData.isCert > 0) {
				deleteCertInfo(audioData.fileId);
			}
			deleteLMSInfo(audioData.fileId);
			deleteBookmarkByFileId(audioData.fileId);
		}
		return result;
	}

	/**
	 * 강좌 아이디 (강좌 인덱스 이용)를 기반으로 파일 정보를 가져옴.
	 * 
	 * @param siteId
	 * @param courseId
	 * @return
	 */
	public ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteId, String courseId) {
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isNotBlank(siteId) && StringUtil.isNotBlank(courseId)) {
			// Same filter as getAllFileInfoDetail(siteId, courseId) but with no joins and no
			// ordering, so only file_info columns are filled.
			Cursor c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=? and " + COURSE_ID + "=?", new String[] { siteId, courseId }, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileId = c.getInt(0);
					data.siteId = c.getString(1);
					data.userId = c.getString(2);
					data.playId = c.getString(3);
					data.fileName = c.getString(4);
					data.filePath = c.getString(5);
					data.fileSize = c.getString(6);
					data.fileTitle = c.getString(7);
					data.totalLength = c.getString(8);
					data.fileInfo = c.getString(9);
					data.userKey = c.getString(10);
					data.extInfo = c.getString(11);
					data.isCert = (byte) c.getInt(12);
					data.startTime = c.getLong(13);
					data.endTime = c.getLong(14);
					data.createTime = c.getLong(15);
					data.serviceType = c.getString(16);
					data.categoryId = c.getString(17);
					data.productId = c.getString(18);
					data.courseId = c.getString(19);
					data.lectureId = c.getString(20);
					data.lectureName = c.getString(21);
					data.thumbnailPath = c.getString(22);
					data.subtitlesPath = c.getString(23);
					data.subtitlesCharset = c.getString(24);
					data.prerollUrl = c.getString(25);
					data.prerollTime = c.getString(26);
					data.lectureIndex = c.getInt(27);
					data.allIndex = c.getInt(28);
					list.add(data);
				} while (c.moveToNext());
				c.close();
			}
		}
		return list;
	}

	/**
	 * Site ID(Site 인덱스)를 기반으로 파일을 검색한다.
	 * 
	 * @param siteId
	 * @return
	 */
	public ArrayList<ZoneDownloadData> getFileInfoBySiteID(String siteId) {
		ArrayList<ZoneDownloadData> list = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isNotBlank(siteId)) {
			// Plain file_info rows for one site without joins or ordering; a blank siteId gives an
			// empty list.
			Cursor c = mDbContents.query(TABLE_FILE_INFO, null, SITE_ID + "=?", new String[] { siteId }, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					ZoneDownloadData data = new ZoneDownloadData();
					data.fileId = c.getInt(0);
					data.siteId = c.getString(1);
					data.userId = c.getString(2);
					data.playId = c.getString(3);
					data.fileName = c.getString(4);
					data.filePath = c.getString(5);
					data.fileSize = c.getString(6);
					data.fileTitle = c.getString(7);
					data.totalLength = c.getString(8);
					data.fileInfo = c.getString(9);
					data.userKey = c.getString(10);
					data.extInfo = c.getString(11);
					data.isCert = (byte) c.getInt(12);
					data.startTime = c.getLong(13);
					data.endTime = c.getLong(14);
					data.createTime = c.getLong(15);
					data.serviceType = c.getString(16);
					data.categoryId = c.getString(17);
					data.productId = c.getString(18);
					data.courseId = c.getString(19);
					data.lectureId = c.getString(20);
					data.lectureName = c.getString(21);
					data.thumbnailPath = c.getString(22);
					data.subtitlesPath = c.getString(23);
					data.subtitlesCharset = c.getString(24);
					data.prerollUrl = c.getString(25);
					data.prerollTime = c.getString(26);
					data.lectureIndex = c.getInt(27);
					data.allIndex = c.getInt(28);
					list.add(data);
				} while (c.moveToNext());
				c.close();
			}
		}
		return list;
	}

	/**
	 * Returns the rows removed; file rows that still name the course keep their course_id.
	 */
	public int deleteCourseInfo(String siteId, String courseId) {
		return mDbContents.delete(TABLE_COURSE_INFO, SITE_ID + "=? and " + COURSE_ID + "=?", new String[] { siteId, courseId });
	}

	/**
	 * Removes only the site row; the site's files, courses and their dependent rows stay.
	 */
	public int deleteSiteInfo(String siteId) {
		return mDbContents.delete(TABLE_SITE_INFO, SITE_ID + "=?", new String[] { siteId });
	}

	/**
	 * Upsert keyed by file_id: the first lms_info row found for the file is updated through its
	 * lms_id, otherwise a new row holding only file_id and play_cur_time is inserted.
	 */
	public void savePlayCurTime(String file_id, String playCurTime) {
		Cursor c = mDbContents.query(TABLE_LMS_INFO, new String[] { LMS_ID }, FILE_ID + "=?", new String[] { file_id }, null, null, null);

		// -1 marks that no row exists, since lms_id is an AUTOINCREMENT key and SQLite starts
		// those at 1.
		int lms_info_id = -1;
		if (c != null && c.moveToFirst()) {
			lms_info_id = c.getInt(0);
		}
		if (c != null)
			c.close();

		ContentValues values = new ContentValues();
		values.put(PLAY_CUR_TIME, playCurTime);
		if (lms_info_id > -1) {
			mDbContents.update(TABLE_LMS_INFO, values, LMS_ID + "=?", new String[] { Integer.toString(lms_info_id) });
		} else {
			values.put(FILE_ID, file_id);
			mDbContents.insert(TABLE_LMS_INFO, "", values);
		}
	}

	/**
	 * Same upsert as savePlayCurTime, writing study_time instead.
	 */
	public void saveStudyTime(String file_id, String studyTime) {
		Cursor c = mDbContents.query(TABLE_LMS_INFO, new String[] { LMS_ID }, FILE_ID + "=?", new String[] { file_id }, null, null, null);

		int lms_info_id = -1;
		if (c != null && c.moveToFirst()) {
			lms_info_id = c.getInt(0);
		}
		if (c != null)
			c.close();

		ContentValues values = new ContentValues();
		values.put(STUDY_TIME, studyTime);
		if (lms_info_id > -1) {
			mDbContents.update(TABLE_LMS_INFO, values, LMS_ID + "=?", new String[] { Integer.toString(lms_info_id) });
		} else {
			values.put(FILE_ID, file_id);
			mDbContents.insert(TABLE_LMS_INFO, "", values);
		}
	}

	/**
	 * Same upsert as savePlayCurTime, writing progress_time instead.
	 */
	public void saveProgressTime(String file_id, String progressTime) {
		Cursor c = mDbContents.query(TABLE_LMS_INFO, new String[] { LMS_ID }, FILE_ID + "=?", new String[] { file_id }, null, null, null);

		int lms_info_id = -1;
		if (c != null && c.moveToFirst()) {
			lms_info_id = c.getInt(0);
		}
		if (c != null)
			c.close();

		ContentValues values = new ContentValues();
		values.put(PROGRESS_TIME, progressTime);
		if (lms_info_id > -1) {
			mDbContents.update(TABLE_LMS_INFO, values, LMS_ID + "=?", new String[] { Integer.toString(lms_info_id) });
		} else {
			values.put(FILE_ID, file_id);
			mDbContents.insert(TABLE_LMS_INFO, "", values);
		}
	}

	/**
	 * Writes all three progress columns at once; a null or blank argument is stored as an empty
	 * string rather than left alone, so passing only studyTime clears the other two.
	 */
	public void saveStudyProgress(String file_id, String playCurTime, String studyTime, String progressTime) {
		Cursor c = mDbContents.query(TABLE_LMS_INFO, new String[] { LMS_ID }, FILE_ID + "=?", new String[] { file_id }, null, null, null);

		int lms_info_id = -1;
		if (c != null && c.moveToFirst()) {
			lms_info_id = c.getInt(0);
		}
		if (c != null)
			c.close();

		ContentValues values = new ContentValues();
		if (StringUtil.isNotBlank(playCurTime)) {
			values.put(PLAY_CUR_TIME, playCurTime);
		} else {
			values.put(PLAY_CUR_TIME, "");
		}
		if (StringUtil.isNotBlank(studyTime)) {
			values.put(STUDY_TIME, studyTime);
		} else {
			values.put(STUDY_TIME, "");
		}
		if (StringUtil.isNotBlank(progressTime)) {
			values.put(PROGRESS_TIME, progressTime);
		} else {
			values.put(PROGRESS_TIME, "");
		}
		if (lms_info_id > -1) {
			mDbContents.update(TABLE_LMS_INFO, values, LMS_ID + "=?", new String[] { Integer.toString(lms_info_id) });
		} else {
			values.put(FILE_ID, file_id);
			mDbContents.insert(TABLE_LMS_INFO, "", values);
		}
	}

	/**
	 * 북마크를 추가한다.
	 * 
	 * @param info
	 */
	public void addBookmarkItem(BookmarkItem info) {
		// Bookmark rows have no key, so the (file_id, time) pair serves as identity: an existing
		// pair is overwritten with the new info and lms_id, otherwise a row is inserted.
		Cursor c = mDbContents.query(TABLE_BOOKMARK, new String[] { TIME }, FILE_ID + "=? and " + TIME + "=?", new String[] { info.fileId, info.time }, null, null,
				null);
		boolean isExist = false;
		if (c != null && c.moveToFirst()) {
			isExist = true;
		}
		if (c != null)
			c.close();

		ContentValues values = new ContentValues();
		values.put(TIME, info.time);
		values.put(INFO, info.info);
		values.put(LMS_ID, info.lmsId);
		values.put(FILE_ID, info.fileId);
		if (isExist) {
			mDbContents.update(TABLE_BOOKMARK, values, FILE_ID + "=? and " + TIME + "=?", new String[] { info.fileId, info.time });
		} else {
			mDbContents.insert(TABLE_BOOKMARK, "", values);
		}
	}

	/**
	 * 북마크를 삭제한다.
	 * 
	 * @param info
	 */
	public void deleteBookmarkItem(BookmarkItem info) {
		// Deletes every row for the (file_id, time) pair, only after a query found at least one.
		Cursor c = mDbContents.query(TABLE_BOOKMARK, new String[] { TIME }, FILE_ID + "=? and " + TIME + "=?", new String[] { info.fileId, info.time }, null, null,
				null);
		boolean isExist = false;
		if (c != null && c.moveToFirst()) {
			c.close();
			isExist = true;
		}

		if (isExist) {
			mDbContents.delete(TABLE_BOOKMARK, FILE_ID + "=? and " + TIME + "=?", new String[] { info.fileId, info.time });
		}
	}

	/**
	 * Reflects only the last addFileInfo or updateFileInfo(int, ZoneDownloadData) on this
	 * instance, since both overwrite it.
	 */
	public int getLMSIDofCurrentFileID() {
		return mLMS_ID_ofCurrentFileID;
	}

	/**
	 * Clears every table of the contents database while keeping their schema; download.request.db
	 * is not touched.
	 */
	public synchronized void emptyDatabase() {
		if (mDbContents != null) {
			mDbContents.delete(TABLE_SITE_INFO, null, null);
			mDbContents.delete(TABLE_COURSE_INFO, null, null);
			mDbContents.delete(TABLE_FILE_INFO, null, null);
			mDbContents.delete(TABLE_CERT_INFO, null, null);
			mDbContents.delete(TABLE_LMS_INFO, null, null);
			mDbContents.delete(TABLE_BOOKMARK, null, null);
		}
	}

	/**
	 * ********************************* ContentsDatabase Private Methods ***************************************************
	 */

	private boolean queryField(SQLiteDatabase db, String tableName, String search) {
		// Reports whether tableName has a column named search by asking the cursor of a full
		// select for that column's index, -1 meaning absent.
		boolean exist = false;
		Cursor query = db.rawQuery("SELECT * FROM " + tableName, null);
		int columnIndex = query.getColumnIndex(search);
		if (columnIndex != -1)
			exist = true;
		return exist;
	}

	/**
	 * 기존에 저장된 site 인가를 검색한다.
	 * 
	 * @param siteId
	 * @return
	 */
	private boolean isSaveSiteInfo(String siteId) {
		// A null cursor counts as not saved.
		Cursor c = mDbContents.query(TABLE_SITE_INFO, new String[] { SITE_ID }, SITE_ID + "=?", new String[] { siteId }, null, null, null);
		boolean exist = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return exist;
	}

	/**
	 * 사이트 정보를 테이블에 추가한다.
	 * 
	 * @param data
	 * @return
	 */
	private long addSiteInfo(ZoneDownloadData data) {
		// Upsert by site_id, with site_info always written as an empty string. Returns the changed
		// row count when updating but the new row id when inserting.
		if (isSaveSiteInfo(data.siteId)) {
			return updateSiteInfo(data);
		}
		ContentValues values = new ContentValues();
		values.put(SITE_ID, data.siteId);
		values.put(SITE_NAME, data.siteName);
		values.put(SITE_INFO, "");
		return mDbContents.insert(TABLE_SITE_INFO, "", values);
	}

	/**
	 * 사이트 정보를 업데이트한다.
	 * 
	 * @param data
	 * @return
	 */
	private int updateSiteInfo(ZoneDownloadData data) {
		// site_id is rewritten with its own value, so only site_name and site_info can change.
		ContentValues values = new ContentValues();
		values.put(SITE_ID, data.siteId);
		values.put(SITE_NAME, data.siteName);
		values.put(SITE_INFO, "");
		int id = mDbContents.update(TABLE_SITE_INFO, values, SITE_ID + "=?", new String[] { data.siteId });
		return id;
	}

	/**
	 * Blank site or course ids give false without querying the database.
	 */
	private boolean isCourseInfo(String siteId, String courseId) {
		if (StringUtil.isNotBlank(siteId) && StringUtil.isNotBlank(courseId)) {
			Cursor c = mDbContents.query(TABLE_COURSE_INFO, new String[] { COURSE_ID }, SITE_ID + "=? and " + COURSE_ID + "=?", new String[] { siteId, courseId },
					null, null, null);
			boolean exist = c != null && c.getCount() > 0;
			if (c != null)
				c.close();
			if (exist) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates an existing (site, course) row or inserts a new one; with a blank courseId nothing
	 * is written and -1 comes back. The return is a changed-row count after an update but a row id
	 * after an insert.
	 */
	private long addCourseInfo(ZoneDownloadData data) {
		if (isCourseInfo(data.siteId, data.courseId)) {
			return updateCourseInfo(data);
		}
		if (StringUtil.isNotBlank(data.courseId)) {
			ContentValues values = new ContentValues();
			values.put(COURSE_ID, data.courseId);
			values.put(COURSE_NAME, data.courseName);
			values.put(COURSE_INFO_URL, data.courseInfoUrl);
			values.put(COURSE_INFO, data.courseInfo);
			values.put(TEACHER_NAME, data.teacherName);
			values.put(SITE_ID, data.siteId);
			values.put(COURSE_INDEX, data.courseIndex);
			values.put(COURSE_ETC, data.courseEtc);
			values.put(COURSE_RESERVED, data.courseReserved);
			return mDbContents.insert(TABLE_COURSE_INFO, "", values);
		}
		return -1;
	}

	/**
	 * 코스 정보를 업데이트한다.
	 * 
	 * @param data
	 * @return
	 */
	private int updateCourseInfo(ZoneDownloadData data) {
		// Leaves course_index as stored, unlike the public CourseInfoData overload.
		if (data != null && data.courseId != null) {
			ContentValues values = new ContentValues();
			values.put(COURSE_NAME, data.courseName);
			values.put(COURSE_INFO_URL, data.courseInfoUrl);
			values.put(COURSE_INFO, data.courseInfo);
			values.put(TEACHER_NAME, data.teacherName);
			values.put(SITE_ID, data.siteId);
			values.put(COURSE_ETC, data.courseEtc);
			values.put(COURSE_RESERVED, data.courseReserved);
			int id = mDbContents.update(TABLE_COURSE_INFO, values, COURSE_ID + "=? and " + SITE_ID + "=?", new String[] { data.courseId, data.siteId });

			return id;
		} else {
			return -1;
		}
	}

	/**
	 * Only certified files get a cert row. A maxPlayCount of zero or less is stored as -1 and the
	 * play counter starts at 0, e.g. maxPlayCount 0 writes -1 while 5 writes 5.
	 */
	private long addCertInfo(long id, ZoneDownloadData req) {
		if (req.isCert > 0) {
			ContentValues values = new ContentValues();
			values.put(MAX_PLAY_COUNT, req.maxPlayCount > 0 ? req.maxPlayCount : -1);
			values.put(CUR_PLAY_COUNT, 0);
			values.put(DRM_AUTH_URL, req.drmAuthUrl);
			values.put(DRM_AUTH_TIME, req.drmAuthTime);
			values.put(DRM_AUTH_ID, req.drmAuthId);
			values.put(IS_DRM_AUTH, req.isDrmAuth);
			values.put(FILE_ID, id);
			return mDbContents.insert(TABLE_CERT_INFO, "", values);
		}
		return -1;
	}

	/**
	 * Same mapping as addCertInfo, including resetting cur_play_count to 0 on every update; it
	 * changes existing rows for the file only and returns -1 for non-certified data.
	 */
	private int updateCertInfo(int file_id, ZoneDownloadData data) {
		if (data.isCert > 0) {
			ContentValues values = new ContentValues();
			values.put(MAX_PLAY_COUNT, data.maxPlayCount > 0 ? data.maxPlayCount : -1);
			values.put(CUR_PLAY_COUNT, 0);
			values.put(DRM_AUTH_URL, data.drmAuthUrl);
			values.put(DRM_AUTH_TIME, data.drmAuthTime);
			values.put(DRM_AUTH_ID, data.drmAuthId);
			values.put(IS_DRM_AUTH, data.isDrmAuth);
			int id = mDbContents.update(TABLE_CERT_INFO, values, FILE_ID + "=?", new String[] { Integer.toString(file_id) });
			return id;
		}
		return -1;
	}

	/**
	 * Inserts one lms_info row per call even when every LMS field is null; the returned row id
	 * becomes the lms_id on the file's bookmarks.
	 */
	private long addLMSInfo(long id, ZoneDownloadData req) {
		ContentValues values = new ContentValues();
		values.put(LMS_URL, req.lmsUrl);
		values.put(LMS_REQ_TIME, req.lmsReqTime);
		values.put(AUTH_URL, req.authUrl);
		values.put(AUTH_REQ_TIME, req.authReqTime);
		values.put(PLAY_CUR_TIME, req.playCurTime);
		values.put(STUDY_TIME, req.studyTime);
		values.put(PROGRESS_TIME, req.progressTime);
		values.put(FILE_ID, id);
		return mDbContents.insert(TABLE_LMS_INFO, "", values);
	}

	/**
	 * Splits the comma list and upserts each time as a bookmark tied to the file and its lms row;
	 * a null or empty list adds nothing.
	 */
	private void addBookmarkInfo(int fileId, int lmsId, String bookmarkList) {
		ArrayList<String> list = parseBookmarkList(bookmarkList);
		for (String time : list) {
			BookmarkItem item = new BookmarkItem(time, null, Integer.toString(lmsId), Integer.toString(fileId));
			addBookmarkItem(item);
		}
	}

	/**
	 * Removes bookmarks only where both file_id and lms_id match.
	 */
	private void initBookmarkInfo(int file_id, int lms_info_id) {
		mDbContents.delete(TABLE_BOOKMARK, FILE_ID + "=? and " + LMS_ID + "=?", new String[] { Integer.toString(file_id), Integer.toString(lms_info_id) });
	}

	/**
	 * Returns an lms_id in both branches: the existing one after updating by file_id, or the
	 * inserted row id, -1 on failure. play_cur_time is not in the values, so the stored playback
	 * position survives this update.
	 */
	private int updateLMSInfo(int file_id, ZoneDownloadData data) {
		int lms_info_id = -1;

		Cursor c = mDbContents.query(TABLE_LMS_INFO, new String[] { LMS_ID }, FILE_ID + "=?", new String[] { Integer.toString(file_id) }, null, null, null);

		if (c != null && c.moveToFirst()) {
			lms_info_id = c.getInt(0);
			c.close();
		}

		ContentValues values = new ContentValues();
		values.put(LMS_URL, data.lmsUrl);
		values.put(LMS_REQ_TIME, data.lmsReqTime);
		values.put(AUTH_URL, data.authUrl);
		values.put(AUTH_REQ_TIME, data.authReqTime);
		values.put(STUDY_TIME, data.studyTime);
		values.put(PROGRESS_TIME, data.progressTime);
		if (lms_info_id > -1) {
			mDbContents.update(TABLE_LMS_INFO, values, FILE_ID + "=?", new String[] { Integer.toString(file_id) });
			return lms_info_id;
		} else {
			values.put(FILE_ID, file_id);
			return (int) mDbContents.insert(TABLE_LMS_INFO, "", values);
		}
	}

	/**
	 * Removes all bookmarks of the file whatever their lms_id.
	 */
	private int deleteBookmarkByFileId(int fileId) {
		return mDbContents.delete(TABLE_BOOKMARK, FILE_ID + "=?", new String[] { Integer.toString(fileId) });
	}

	private int deleteLMSInfo(int file_id) {
		return mDbContents.delete(TABLE_LMS_INFO, FILE_ID + "=?", new String[] { Integer.toString(file_id) });
	}

	private int deleteCertInfo(int file_id) {
		return mDbContents.delete(TABLE_CERT_INFO, FILE_ID + "=?", new String[] { Integer.toString(file_id) });
	}

	private int deleteFileInfo(int file_id) {
		return mDbContents.delete(TABLE_FILE_INFO, FILE_ID + "=?", new String[] { Integer.toString(file_id) });
	}

	/**
	 * Builds a new LibZoneDRM on each call and reads the certificate stored with the file at
	 * filePath.
	 */
	private CertificateInfo getCertInfo(String filePath) {
		LibZoneDRM drm = new LibZoneDRM(context);
		return drm.getLocalCertificate(filePath);
	}

	private ArrayList<String> parseBookmarkList(String bookmarkList) {
		ArrayList<String> list = new ArrayList<String>();

		if (bookmarkList != null) {
			// Each comma-separated piece is trimmed and empty pieces dropped, e.g. " 10, ,25,"
			// gives ["10", "25"]; null input gives an empty list.
			String[] lists = bookmarkList.split(",");
			for (String time : lists) {
				if (time.trim().length() > 0)
					list.add(time.trim());
			}
		}

		return list;
	}

	/**
	 * Inverse of parseBookmarkList: startTime values joined by commas with no trailing comma, e.g.
	 * 10 and 25 give "10,25"; an empty list gives "".
	 */
	private String getBookmarkString(ArrayList<BookmarkData> list) {
		StringBuilder builder = new StringBuilder();
		for (Iterator<BookmarkData> it = list.iterator(); it.hasNext();) {
			BookmarkData custom = (BookmarkData) it.next();
			builder.append(custom.startTime);
			if (it.hasNext()) {
				builder.append(",");
			}
		}
		String bookmarkList = builder.toString();
		return bookmarkList;
	}

	/** DB Control Methods */
	private class ContentsDatabaseHelper extends SQLiteOpenHelper {
		ContentsDatabaseHelper(Context context) {
			// Opens contents.db at DB_VERSION; onCreate builds all six tables the first time the
			// file is created.
			super(context, DB_CONTENTS, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTableSiteInfo(db);
			createTableFileInfo(db);
			createTableCourseInfo(db);
			createTableCertInfo(db);
			createTableLMSInfo(db);
			createTableBookmark(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 2 to 3 is handled: file_info is renamed, recreated with the
			// current columns, refilled and the old copy dropped, keeping file_id values so
			// dependent rows stay linked. preroll_url and preroll_time are not in the copy list,
			// so migrated rows hold null there. Any other version pair changes nothing.
			if (newVersion == 3) {
				if (oldVersion == 2) {
					String sql;

					db.execSQL("BEGIN TRANSACTION;");

					sql = "ALTER TABLE " + TABLE_FILE_INFO + " RENAME TO " + TABLE_FILE_INFO + "_old;";
					db.execSQL(sql);

					createTableFileInfo(db);

					sql = "INSERT INTO " + TABLE_FILE_INFO + " (" + FILE_ID + ", " + SITE_ID + ", " + USER_ID + ", " + PLAY_ID + ", " + FILE_NAME + ", "
							+ FILE_PATH + ", " + FILE_SIZE + ", " + FILE_TITLE + ", " + TOTAL_LENGTH + ", " + FILE_INFO + ", " + USER_KEY + ", " + EXT_INFO + ", " + IS_CERT + ", "
							+ DRM_START_TIME + ", " + DRM_END_TIME + ", " + CREATE_TIME + ", " + SERVICE_TYPE + ", " + CATEGORY_ID + ", " + PRODUCT_ID + ", "
							+ COURSE_ID + ", " + LECTURE_ID + ", " + LECTURE_NAME + ", " + THUMBNAIL_PATH + ", " + SUBTITLES_PATH + ", " + SUBTITLES_CHARSET + ", "
							+ LECTURE_INDEX + ", " + ALL_INDEX + ")" + " SELECT " + FILE_ID + ", " + SITE_ID + ", " + USER_ID + ", " + PLAY_ID + ", " + FILE_NAME
							+ ", " + FILE_PATH + ", " + FILE_SIZE + ", " + FILE_TITLE + ", " + TOTAL_LENGTH + ", " + FILE_INFO + ", " + USER_KEY + ", " + EXT_INFO
							+ ", " + IS_CERT + ", " + DRM_START_TIME + ", " + DRM_END_TIME + ", " + CREATE_TIME + ", " + SERVICE_TYPE + ", " + CATEGORY_ID + ", "
							+ PRODUCT_ID + ", " + COURSE_ID + ", " + LECTURE_ID + ", " + LECTURE_NAME + ", " + THUMBNAIL_PATH + ", " + SUBTITLES_PATH + ", "
							+ SUBTITLES_CHARSET + ", " + LECTURE_INDEX + ", " + ALL_INDEX + " FROM " + TABLE_FILE_INFO + "_old;";
					db.execSQL(sql);

					sql = "DROP TABLE IF EXISTS " + TABLE_FILE_INFO + "_old;";
					db.execSQL(sql);

					db.execSQL("COMMIT;");
				}
			}
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			// The normal path goes through SQLiteOpenHelper; the catch runs only when that open
			// throws SQLiteException.
			try {
				return super.getWritableDatabase();
			} catch (SQLiteException dbException) {
				SQLiteDatabase db = null;
				try {
					// The fallback opens the same file path directly; if that also fails,
					// SQLiteDatabase.create(null) gives an in-memory database, so writes still
					// succeed but nothing survives the process.
					db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_CONTENTS), null);
				} catch (SQLiteException sqle) {
					Lib.log("SQLite database could not be created!" + " zone.player contents db cannot be saved.");
					db = SQLiteDatabase.create(null);
				}

				// Repeats the helper's version handling by hand: version 0 means a new file and
				// gets onCreate, any other mismatch goes through onUpgrade, and the version is
				// stamped inside the same transaction so a failure leaves it unchanged.
				int version = db.getVersion();

				if (version != DB_VERSION) {
					db.beginTransaction();
					try {
						if (version == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, version, DB_VERSION);
						}
						db.setVersion(DB_VERSION);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				return db;
			}
		}

		private void createTableSiteInfo(SQLiteDatabase db) {
			String sql;
			// site_id is NOT NULL but not unique; one row per site is kept only because
			// addSiteInfo checks before inserting.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SITE_INFO + " (" + SITE_ID + " VARCHAR(256) " + " NOT NULL, " + SITE_NAME + " TEXT, " + SITE_INFO
					+ " TEXT" + ");";
			db.execSQL(sql);
		}

		private void createTableFileInfo(SQLiteDatabase db) {
			String sql;
			// Column order here defines the cursor positions used throughout, file_id at 0 through
			// all_index at 28; adding a column anywhere but the end shifts every reader and the
			// upgrade copy.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_FILE_INFO + " (" + FILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + SITE_ID
					+ " VARCHAR(256), " + USER_ID + " TEXT, " + PLAY_ID + " TEXT, " + FILE_NAME + " TEXT, " + FILE_PATH + " TEXT, " + FILE_SIZE
					+ " VARCHAR(64), " + FILE_TITLE + " VARCHAR(256), " + TOTAL_LENGTH + " VARCHAR(64), " + FILE_INFO + " TEXT, " + USER_KEY + " TEXT, "
					+ EXT_INFO + " TEXT, " + IS_CERT + " SMALLINT, " + DRM_START_TIME + " BIGINT, " + DRM_END_TIME + " BIGINT, " + CREATE_TIME + " BIGINT, "
					+ SERVICE_TYPE + " VARCHAR(32), " + CATEGORY_ID + " VARCHAR(32), " + PRODUCT_ID + " VARCHAR(32), " + COURSE_ID + " TEXT, " + LECTURE_ID
					+ " TEXT, " + LECTURE_NAME + " TEXT, " + THUMBNAIL_PATH + " TEXT, " + SUBTITLES_PATH + " TEXT, " + SUBTITLES_CHARSET + " VARCHAR(32), "
					+ PREROLL_URL + " TEXT, " + PREROLL_TIME + " TEXT, " + LECTURE_INDEX + " INTEGER, " + ALL_INDEX + " INTEGER" + ");";
			db.execSQL(sql);
		}

		private void createTableCourseInfo(SQLiteDatabase db) {
			String sql;
			// No key is declared; the queries identify a course by course_id, most of them
			// together with site_id.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_COURSE_INFO + " (" + COURSE_ID + " TEXT NOT NULL, " + COURSE_NAME + " TEXT, " + COURSE_INFO_URL
					+ " TEXT, " + COURSE_INFO + " TEXT, " + TEACHER_NAME + " VARCHAR(256), " + SITE_ID + " VARCHAR(256), " + COURSE_INDEX
					+ " INTEGER, " + COURSE_ETC + " TEXT, " + COURSE_RESERVED +  " TEXT" + ");";
			db.execSQL(sql);
		}

		private void createTableCertInfo(SQLiteDatabase db) {
			String sql;
			// Linked to file_info only through file_id with no foreign key, so
			// deleteFileInfoDetail removes these rows by hand.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CERT_INFO + " (" + CERT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + MAX_PLAY_COUNT
					+ " INTEGER, " + CUR_PLAY_COUNT + " INTEGER, " + DRM_AUTH_URL + " TEXT," + DRM_AUTH_TIME + " VARCHAR(32), " + DRM_AUTH_ID + " TEXT, "
					+ IS_DRM_AUTH + " SMALLINT, "  + FILE_ID + " INTEGER NOT NULL" + ");";
			db.execSQL(sql);
		}

		private void createTableLMSInfo(SQLiteDatabase db) {
			String sql;
			// Positions lms_id 0 through progress_time 7 are read by the detail readers; file_id
			// at 8 links back to file_info.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_LMS_INFO + " (" + LMS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + LMS_URL
					+ " TEXT, " + LMS_REQ_TIME + " VARCHAR(32), " + AUTH_URL + " TEXT, " + AUTH_REQ_TIME + " VARCHAR(32), " + PLAY_CUR_TIME + " VARCHAR(32), " + STUDY_TIME + " VARCHAR(32), "
					+ PROGRESS_TIME + " VARCHAR(32), " +  FILE_ID + " INTEGER NOT NULL" + ");";
			db.execSQL(sql);
		}

		private void createTableBookmark(SQLiteDatabase db) {
			String sql;
			// No key is declared; time sits at position 0, which the readers map to
			// BookmarkData.startTime.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK + " (" + TIME + " VARCHAR(32), " + INFO + " VARCHAR(256), " + LMS_ID + " INTEGER NOT NULL, "
					+ FILE_ID + " INTEGER NOT NULL" + ");";
			db.execSQL(sql);
		}
	}

	private class DownloadRequestDataBaseHelper extends SQLiteOpenHelper {
		DownloadRequestDataBaseHelper(Context context) {
			// A separate database file that uses the same DB_VERSION as contents.db.
			super(context, DB_DOWNLOAD_REQUEST, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTableDownloadReqInfo(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any upgrade from below DB_VERSION drops and recreates the queue table, discarding
			// pending requests rather than migrating them.
			if (oldVersion < DB_VERSION && newVersion == DB_VERSION) {
				dropTableDownloadReqInfo(db);
				createTableDownloadReqInfo(db);
			}
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {

			try {
				return super.getWritableDatabase();
			} catch (SQLiteException dbException) {
				SQLiteDatabase db = null;
				try {
					// Same fallback chain as the contents helper, aimed at download.request.db.
					db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_DOWNLOAD_REQUEST), null);
				} catch (SQLiteException sqle) {
					Lib.log("SQLite database could not be created!" + " zoneplayer contents db cannot be saved.");
					db = SQLiteDatabase.create(null);
				}

				int version = db.getVersion();

				if (version != DB_VERSION) {
					db.beginTransaction();
					try {
						if (version == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, version, DB_VERSION);
						}
						db.setVersion(DB_VERSION);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				return db;
			}
		}

		private void createTableDownloadReqInfo(SQLiteDatabase db) {
			String sql;
			// Flat copy of a request; the column order fixes positions 0 to 61 read by
			// getDownloadReqInfo, download_id at 0 through download_size at 61. download_id is not
			// declared as a key, so nothing in the schema keeps it unique.
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_REQ_INFO + " (" + DOWNLOAD_ID + " INTEGER, " + SITE_ID + " TEXT, " + SITE_NAME + " TEXT, "
					+ USER_ID + " TEXT, " + INFO_URL + " TEXT, " + INFO_ID + " TEXT, " + REQ_VERSION + " TEXT, " + UPDATE_URL + " TEXT, " + FILE_NAME + " TEXT, "
					+ FILE_PATH + " TEXT, " + FILE_ID + " INTEGER, " + LMS_ID + " INTEGER, " + FILE_SIZE + " TEXT, " + FILE_TITLE + " TEXT, " + IS_CERT
					+ " SMALLINT, " + TOTAL_LENGTH + " TEXT, " + FILE_INFO + " TEXT, " + USER_KEY + " TEXT, " + ETC_INFO + " TEXT, " + EXT_INFO + " TEXT, "
					+ CREATE_TIME + " BIGINT, " + PLAY_ID + " TEXT, " + SERVICE_TYPE + " TEXT, " + CATEGORY_ID + " TEXT, " + PRODUCT_ID + " TEXT, " + COURSE_ID
					+ " TEXT, " + COURSE_NAME + " TEXT, " + COURSE_INFO_URL + " TEXT, " + COURSE_INFO + " TEXT, " + TEACHER_NAME + " TEXT, " + LECTURE_ID
					+ " TEXT, " + LECTURE_NAME + " TEXT, " + COURSE_INDEX + " INTEGER, " + COURSE_ETC + " TEXT, " + COURSE_RESERVED + " TEXT, "
					+ LECTURE_INDEX + " INTEGER, " + SUBTITLES_URL + " TEXT, " + SUBTITLES_CHARSET + " TEXT, " + IS_DRM_AUTH + " SMALLINT, " + DRM_AUTH_URL
					+ " TEXT, " + DRM_AUTH_TIME + " TEXT, " + DRM_AUTH_ID + " TEXT, " + DRM_START_TIME + " BIGINT, " + DRM_END_TIME + " BIGINT, " + LMS_URL
					+ " TEXT, " + LMS_REQ_TIME + " TEXT, " + AUTH_URL + " TEXT, " + AUTH_REQ_TIME + " TEXT, " + PLAY_CUR_TIME + " TEXT, " + STUDY_TIME + " TEXT, "
					+ PREROLL_URL + " TEXT, " + PREROLL_TIME + " TEXT, " + PROGRESS_TIME + " TEXT, " + BOOKMARK_LIST + " TEXT, " + DOWNLOAD_CALLBACK
					+ " TEXT, " + DOWNLOAD_INDEX + " INTEGER, " + DOWNLOAD_STATUS + " INTEGER, " + DOWNLOAD_RESULT + " INTEGER, " + DOWNLOAD_LOCATION
					+ " INTEGER, " + DOWNLOAD_MSG + " TEXT, " + DOWNLOAD_TIME + " BIGINT, " + DOWNLOAD_SIZE + " BIGINT" + ");";
			db.execSQL(sql);
		}

		private void dropTableDownloadReqInfo(SQLiteDatabase db) {
			// IF EXISTS keeps the drop from failing when the table was never created.
			String sql = "DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_REQ_INFO + ";";
			db.execSQL(sql);
		}
	}

	/**
	 * Download Request 데이터를 DB에 저장한다.
	 * 
	 * @param req
	 * @return 추가된 row id (실패 시 -1)
	 */
	public synchronized long addDownloadReqInfo(ZoneDownloadReqData req, int downloadId, int downloadIndex, long downloadTime) {
		// The three bookkeeping values are written back onto req before storing, so the caller's
		// object matches what was persisted. Every request field is then stored, and the result is
		// the new row id or -1.
		ContentValues values = new ContentValues();
		req.downloadId = downloadId;
		req.downloadIndex = downloadIndex;
		req.downloadTime = downloadTime;
		values.put(DOWNLOAD_ID, req.downloadId);
		values.put(SITE_ID, req.siteId);
		values.put(SITE_NAME, req.siteName);
		values.put(USER_ID, req.userId);
		values.put(INFO_URL, req.infoUrl);
		values.put(INFO_ID, req.infoId);
		values.put(REQ_VERSION, req.reqVersion);
		values.put(UPDATE_URL, req.updateUrl);
		values.put(FILE_NAME, req.fileName);
		values.put(FILE_PATH, req.filePath);
		values.put(FILE_ID, req.fileId);
		values.put(LMS_ID, req.lmsId);
		values.put(FILE_SIZE, req.fileSize);
		values.put(FILE_TITLE, req.fileTitle);
		values.put(IS_CERT, req.isCert);
		values.put(TOTAL_LENGTH, req.totalLength);
		values.put(FILE_INFO, req.fileInfo);
		values.put(USER_KEY, req.userKey);
		values.put(ETC_INFO, req.etcInfo);
		values.put(EXT_INFO, req.extInfo);
		values.put(CREATE_TIME, req.createTime);
		values.put(PLAY_ID, req.playId);
		values.put(SERVICE_TYPE, req.serviceType);
		values.put(CATEGORY_ID, req.categoryId);
		values.put(PRODUCT_ID, req.productId);
		values.put(COURSE_ID, req.courseId);
		values.put(COURSE_NAME, req.courseName);
		values.put(COURSE_INFO_URL, req.courseInfoUrl);
		values.put(COURSE_INFO, req.courseInfo);
		values.put(TEACHER_NAME, req.teacherName);
		values.put(LECTURE_ID, req.lectureId);
		values.put(LECTURE_NAME, req.lectureName);
		values.put(COURSE_INDEX, req.courseIndex);
		values.put(COURSE_ETC, req.courseEtc);
		values.put(COURSE_RESERVED, req.courseReserved); 
		values.put(LECTURE_INDEX, req.lectureIndex);
		values.put(SUBTITLES_URL, req.subtitlesUrl);
		values.put(SUBTITLES_CHARSET, req.subtitlesCharset);
		values.put(IS_DRM_AUTH, req.isDrmAuth);
		values.put(DRM_AUTH_URL, req.drmAuthUrl);
		values.put(DRM_AUTH_TIME, req.drmAuthTime);
		values.put(DRM_AUTH_ID, req.drmAuthId);
		values.put(DRM_START_TIME, req.startTime);
		values.put(DRM_END_TIME, req.endTime);
		values.put(LMS_URL, req.lmsUrl);
		values.put(LMS_REQ_TIME, req.lmsReqTime);
		values.put(AUTH_URL, req.authUrl);
		values.put(AUTH_REQ_TIME, req.authReqTime);
		values.put(PLAY_CUR_TIME, req.playCurTime);
		values.put(STUDY_TIME, req.studyTime);
		values.put(PREROLL_URL, req.prerollUrl);
		values.put(PREROLL_TIME, req.prerollTime);
		values.put(PROGRESS_TIME, req.progressTime);
		values.put(BOOKMARK_LIST, req.bookMarkList);

		values.put(DOWNLOAD_CALLBACK, req.downloadCallback);
		values.put(DOWNLOAD_INDEX, req.downloadIndex);
		values.put(DOWNLOAD_STATUS, req.downloadStatus);
		values.put(DOWNLOAD_RESULT, req.downloadResult);
		values.put(DOWNLOAD_LOCATION, req.downloadLocation);
		values.put(DOWNLOAD_MSG, req.downloadMsg);
		values.put(DOWNLOAD_TIME, req.downloadTime);
		values.put(DOWNLOAD_SIZE, req.downloadSize);
		return mDbDownloadRequest.insert(TABLE_DOWNLOAD_REQ_INFO, "", values);
	}

	/**
	 * 다운로드 저장 리스트 개수를 가져온다.
	 * 
	 * @return
	 */
	public int getDownloadReqInfoCount() {
		// Counts rows by selecting the download_id column; 0 when the cursor is null or the table
		// is empty.
		int count = 0;
		Cursor c = mDbDownloadRequest.rawQuery("SELECT " + DOWNLOAD_ID + " FROM " + TABLE_DOWNLOAD_REQ_INFO, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * ASC 로 정렬했으므로 맨 마지막에 있는 인덱스(ID)를 가져오면 된다. 단, 저장된 정보가 없는 경우 -1 리턴한다.
	 * 
	 * @return
	 */
	public int getLastIndexDownloadReq() {
		int index = -1;
		// Yields the largest download_id, e.g. stored ids 3, 7 and 5 give 7; an empty table gives
		// -1.
		Cursor c = mDbDownloadRequest.rawQuery("SELECT " + DOWNLOAD_ID + " FROM " + TABLE_DOWNLOAD_REQ_INFO + " ORDER BY " + DOWNLOAD_ID + " ASC", null);
		if (c != null && c.getCount() > 0) {
			c.moveToLast();
			index = c.getInt(0);
			c.close();
		}
		return index;
	}

	/**
	 * 다운로드 저장 리스트에 있는 정보인지 확인한다.
	 * 
	 * @param req
	 * @return
	 */
	public boolean existDownloadReqInfo(ZoneDownloadReqData req) {
		// Same site, user and file name triple as existFileByDownloadReq, but checked against the
		// pending queue rather than finished files.
		Cursor c = mDbDownloadRequest.query(TABLE_DOWNLOAD_REQ_INFO, new String[] { SITE_ID, USER_ID }, SITE_ID + "=? and " + USER_ID + "=? and " + FILE_NAME
				+ "=?", new String[] { req.siteId, req.userId, req.fileName }, null, null, null);
		boolean exist = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return exist;
	}

	/**
	 * 다운로드 요청 데이터를 가져온다.
	 * 
	 * @return
	 */
	public ArrayList<ZoneDownloadReqData> getDownloadReqInfo() {
		ArrayList<ZoneDownloadReqData> list = new ArrayList<ZoneDownloadReqData>();
		// Ordered by download_index, so the list follows queue position rather than insertion
		// order or download_id.
		Cursor c = mDbDownloadRequest.query(TABLE_DOWNLOAD_REQ_INFO, null, null, null, null, null, DOWNLOAD_INDEX + " ASC");
		if (c != null && c.moveToFirst()) {
			do {
				ZoneDownloadReqData data = new ZoneDownloadReqData();
				// Positions follow createTableDownloadReqInfo exactly; this mapping and
				// addDownloadReqInfo must be changed together with the table.
				data.downloadId = c.getInt(0);
				data.siteId = c.getString(1);
				data.siteName = c.getString(2);
				data.userId = c.getString(3);
				data.infoUrl = c.getString(4);
				data.infoId = c.getString(5);
				data.reqVersion = c.getString(6);
				data.updateUrl = c.getString(7);
				data.fileName = c.getString(8);
				data.filePath = c.getString(9);
				data.fileId = c.getInt(10);
				data.lmsId = c.getInt(11);
				data.fileSize = c.getString(12);
				data.fileTitle = c.getString(13);
				data.isCert = (byte) c.getInt(14);
				data.totalLength = c.getString(15);
				data.fileInfo = c.getString(16);
				data.userKey = c.getString(17);
				data.etcInfo = c.getString(18);
				data.extInfo = c.getString(19);
				data.createTime = c.getLong(20);
				data.playId = c.getString(21);
				data.serviceType = c.getString(22);
				data.categoryId = c.getString(23);
				data.productId = c.getString(24);
				data.courseId = c.getString(25);
				data.courseName = c.getString(26);
				data.courseInfoUrl = c.getString(27);
				data.courseInfo = c.getString(28);
				data.teacherName = c.getString(29);
				data.lectureId = c.getString(30);
				data.lectureName = c.getString(31);
				data.courseIndex = c.getInt(32);
				data.courseEtc = c.getString(33);
				data.courseReserved = c.getString(34); 
				data.lectureIndex = c.getInt(35);
				data.subtitlesUrl = c.getString(36);
				data.subtitlesCharset = c.getString(37);
				data.isDrmAuth = (byte) c.getInt(38);
				data.drmAuthUrl = c.getString(39);
				data.drmAuthTime = c.getString(40);
				data.drmAuthId = c.getString(41);
				data.startTime = c.getLong(42);
				data.endTime = c.getLong(43);
				data.lmsUrl = c.getString(44);
				data.lmsReqTime = c.getString(45);
				data.authUrl = c.getString(46);
				data.authReqTime = c.getString(47);
				data.playCurTime = c.getString(48);
				data.studyTime = c.getString(49);
				data.prerollUrl = c.getString(50);
				data.prerollTime = c.getString(51);
				data.progressTime = c.getString(52);
				data.bookMarkList = c.getString(53);

				data.downloadCallback = c.getString(54);
				data.downloadIndex = c.getInt(55);
				data.downloadStatus = c.getInt(56);
				data.downloadResult = c.getInt(57);
				data.downloadLocation = c.getInt(58);
				data.downloadMsg = c.getString(59);
				data.downloadTime = c.getLong(60);
				data.downloadSize = c.getLong(61);
				list.add(data);
			} while (c.moveToNext());
			c.close();
		}
		return list;
	}

	/**
	 * 모든 요청 리스트 정보를 DB 에서 삭제한다.
	 */
	public void deleteAllDownloadReq() {
		// Removes every pending request while keeping the table.
		mDbDownloadRequest.execSQL("DELETE FROM " + TABLE_DOWNLOAD_REQ_INFO);
	}

	/**
	 * 해당 download_id 데이터를 삭제 처리 한다.
	 */
	public int deleteDownloadReq(int downloadId) {
		// Returns the rows removed; every row sharing that download_id is deleted.
		return mDbDownloadRequest.delete(TABLE_DOWNLOAD_REQ_INFO, DOWNLOAD_ID + "=?", new String[] { Integer.toString(downloadId) });
	}

	/**
	 * Returns how many requests remain after the delete rather than how many were deleted, e.g.
	 * removing one of three gives 2.
	 */
	public int deleteDownloadReqReturnCount(int downloadId) {
		mDbDownloadRequest.delete(TABLE_DOWNLOAD_REQ_INFO, DOWNLOAD_ID + "=?", new String[] { Integer.toString(downloadId) });
		return getDownloadReqInfoCount();
	}

	/**
	 * DB 이름에 해당하는 DB에 쿼리를 실행한다. 해당하는 DB가 없으면 null 리턴
	 * 
	 * @param db
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor rawQuery(String db, String sql, String[] selectionArgs) {
		Cursor c = null;
		// Chooses the database by its file name, "contents.db" or "download.request.db"; any other
		// name returns null without running sql. The caller owns the returned cursor and must
		// close it.
		if (StringUtil.equals(db, DB_CONTENTS)) {
			c = mDbContents.rawQuery(sql, selectionArgs);
		} else if (StringUtil.equals(db, DB_DOWNLOAD_REQUEST)) {
			c = mDbDownloadRequest.rawQuery(sql, selectionArgs);
		}
		return c;
	}
}
