/*
 * Holds the description of one file to download and carries it between processes as a Parcelable.
 * Both writeToParcel overloads write the same fixed sequence of values, and readFromParcel reads
 * them back in exactly that order. CREATOR rebuilds an instance through the Parcel constructor,
 * which sets a few string defaults before reading. The format is purely positional, so adding,
 * removing or reordering a field means changing all three methods at the same position. lmsId,
 * picture and pictureParsed are not in the sequence, so a copy rebuilt from a parcel has -1, null
 * and false for them.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

/**
 * ZoneDownloadManager에서 다운로드를 요청할 파일 정보 구조체
 */
public class ZoneDownloadData implements Parcelable {
    /** 파일 ID (기본값 -1) */
    public int fileId = -1;
    /** 컨텐츠 서비스 구별 ID */
    public String siteId;
    /** 컨텐츠 서비스 명칭 */
    public String siteName;
    /** 학습 아이디 */
    public String userId;
    /** 파일명 */
    public String fileName;
    /** 파일사이즈 */
    public String fileSize;
    /** 강좌 차시 설명 */
    public String fileTitle;
    /** 강의 재생시간(초) */
    public String totalLength;
    /** 파일 추가정보 */
    public String fileInfo;
    /** 인증키  */
    public String userKey;
    /** 특정기능을 위해 예약  */
    public String etcInfo;
    /** 외부서비스 형태 (AGENT-SERVICE, OVP-SERVICE등) **/
    public String serviceType;
    /** 대분류 **/
    public String categoryId;
    /** 상품코드 **/
    public String productId;
    /** 강좌 고유 코드 **/
    public String courseId;
    /** 강좌 명칭 **/
    public String courseName;
    /** 강좌 정보 URL **/
    public String courseInfoUrl;
    /** 강좌 Key 정보 **/
    public String courseInfo;
    /** 강사명 **/
    public String teacherName;
    /** 콘텐츠 고유 번호 **/
    public String lectureId;
    /** 강의명 **/
    public String lectureName;
    /** 대표 이미지 File 경로 **/
    public String thumbnailPath;
    /** PlayerProgram에서 처음에 세팅된 자막 파일 경로 **/
    public String subtitlesPath;
    /** 외부 서버 정보 **/
    public String extInfo;
    /** ovpapi용 playId 값 **/
    public String playId;
    /** 차수 정보. 1차, 2차, 3차 등 **/
    public int courseIndex;
    /** 차수 구분 정보. 1, 2, 3 **/
    public String courseEtc;
    /** 강좌 예약 필드 **/
    public String courseReserved;
    /** 자막 파일 인코딩 정보.  **/
    public String subtitlesCharset;
    /** preroll URL.  **/
    public String prerollUrl;
    /** preroll time.  **/
    public String prerollTime;
    /** lecture index **/
    public int lectureIndex;
    /** all index **/
    public int allIndex;
    /** DRM 보호 대상여부  **/
    public byte isDrmAuth;
    /** 신규 DRM 인증 request URL */
    public String drmAuthUrl;
    /** 신규 DRM 인증 request 시간 */
    public String drmAuthTime;
    /** 신규 DRM 인증 request ID */
    public String drmAuthId;
    /** LMS 인증 request URL */
    public String lmsUrl;
    /** LMS 인증 request 시간 */
    public String lmsReqTime;
    /** 인증 request URL */
    public String authUrl;
    /** 인증 request 시간 */
    public String authReqTime;
    /** 콘텐츠 플레이어 현재 실행 진행 위치 */
    public String playCurTime;
    /** 학습시간 */
    public String studyTime;
    /** 강좌 전체시간 */
    public String progressTime;
    /** 북마크 정보 */
    public String bookMarkList;
    /** 북마크 정보 */
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
    /** 파일 저장 경로 **/
    public String filePath;
    /** LMS Content File ID */
    public int lmsId = -1;
    /** 인증서사용여부 **/
    public byte isCert;
    /** 증명서 생성시간 **/
    public long createTime;
    /** 인증서 access way 01 **/
    public String accessWay1;
    /** 인증서 access way 02 **/
    public String accessWay2;
    /** 인증서 access way 03 **/
    public String accessWay3;
    /** 인증서 access way 04 **/
    public String accessWay4;
    /** 인증서 시작시간 **/
    public long startTime;
    /** 인증서 종료시간 **/
    public long endTime;
    /** 인증서 플레이 횟수 **/
    public int maxPlayCount;
    /** 인증서 현재 플레이 횟수 **/
    public int curPlayCount;
    /** 실제 파일사이즈 */
    public long totalSize;
    /** play Url **/
    public String playUrl;

    /**
     * Bitmap picture
     * - set in case of loading on memory
     */
    public Bitmap picture;

    /**
     * pictureParsed
     * - if it is saved on memory, it sets as `true`.
     */
    public boolean pictureParsed;

    /**
     * Sets the strings that have defaults to empty rather than null. Every other String field
     * stays null, and writeString and readString carry null through unchanged. fileId and lmsId
     * already hold -1 from their initializers.
     */
    public ZoneDownloadData() {
        userKey = "";
        fileId = -1;

        etcInfo = "";
        lmsId = -1;
        playCurTime = "";
        studyTime = "";
        progressTime = "";
        bookMarkList = "";
    }

    /**
     * Parcel에서 필드를 읽어 생성
     */
    public ZoneDownloadData(Parcel input) {
        // These defaults do not last: readFromParcel assigns each of these fields again, so each
        // ends up as whatever string, or null, the parcel held. By the time this body runs, the
        // field initializer has made arrayListBookmark a new empty list, so the entries read in
        // are the only ones it holds.
        userKey = "";
        etcInfo = "";
        playCurTime = "";
        studyTime = "";
        progressTime = "";
        bookMarkList = "";
        readFromParcel(input);
    }

    /**
     * The flags argument i is not used, so the output is the same sequence the one-argument
     * overload writes.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here is the wire format: three strings, then fileId as an int, then fileName
        // and so on. readFromParcel takes fileId as the fourth value, so one extra string written
        // before it would misalign fileId and every field after it.
        parcel.writeString(siteId);
        parcel.writeString(siteName);
        parcel.writeString(userId);
        parcel.writeInt(fileId);
        parcel.writeString(fileName);
        parcel.writeString(fileSize);
        parcel.writeString(fileTitle);
        parcel.writeString(totalLength);
        parcel.writeString(fileInfo);
        parcel.writeString(userKey);
        parcel.writeString(etcInfo);
        parcel.writeString(serviceType);
        parcel.writeString(categoryId);
        parcel.writeString(productId);
        parcel.writeString(courseId);
        parcel.writeString(courseName);
        parcel.writeString(courseInfoUrl);
        parcel.writeString(courseInfo);
        parcel.writeString(teacherName);
        parcel.writeString(lectureId);
        parcel.writeString(lectureName);
        parcel.writeString(thumbnailPath);
        parcel.writeString(subtitlesPath);
        parcel.writeString(extInfo);
        parcel.writeString(playId);
        parcel.writeInt(courseIndex);
        parcel.writeString(courseEtc);
        parcel.writeString(courseReserved);
        parcel.writeString(subtitlesCharset);
        parcel.writeString(prerollUrl);
        parcel.writeString(prerollTime);
        parcel.writeInt(lectureIndex);
        parcel.writeInt(allIndex);
        // isDrmAuth and isCert are single bytes, written with writeByte and read back with
        // readByte, so any byte value round-trips unchanged.
        parcel.writeByte(isDrmAuth);
        parcel.writeString(drmAuthUrl);
        parcel.writeString(drmAuthTime);
        parcel.writeString(drmAuthId);
        parcel.writeString(lmsUrl);
        parcel.writeString(lmsReqTime);
        parcel.writeString(authUrl);
        parcel.writeString(authReqTime);
        parcel.writeString(playCurTime);
        parcel.writeString(studyTime);
        parcel.writeString(progressTime);
        parcel.writeString(bookMarkList);
        // writeList stores the list's size and then each element through writeValue, so every
        // entry must be a type writeValue accepts. An empty list writes only its size, 0.
        parcel.writeList(arrayListBookmark);
        parcel.writeString(filePath);
        parcel.writeByte(isCert);
        // createTime, startTime and endTime are written as whole longs, while time fields such as
        // drmAuthTime and playCurTime travel as strings.
        parcel.writeLong(createTime);
        parcel.writeString(accessWay1);
        parcel.writeString(accessWay2);
        parcel.writeString(accessWay3);
        parcel.writeString(accessWay4);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeInt(maxPlayCount);
        parcel.writeInt(curPlayCount);
        parcel.writeLong(totalSize);
        parcel.writeString(playUrl);
    }

    /**
     * Writes the same sequence without a flags argument, for callers that fill a Parcel directly.
     * It must stay in step with the overload above and with readFromParcel.
     */
    public void writeToParcel(Parcel parcel) {
        parcel.writeString(siteId);
        parcel.writeString(siteName);
        parcel.writeString(userId);
        parcel.writeInt(fileId);
        parcel.writeString(fileName);
        parcel.writeString(fileSize);
        parcel.writeString(fileTitle);
        parcel.writeString(totalLength);
        parcel.writeString(fileInfo);
        parcel.writeString(userKey);
        parcel.writeString(etcInfo);
        parcel.writeString(serviceType);
        parcel.writeString(categoryId);
        parcel.writeString(productId);
        parcel.writeString(courseId);
        parcel.writeString(courseName);
        parcel.writeString(courseInfoUrl);
        parcel.writeString(courseInfo);
        parcel.writeString(teacherName);
        parcel.writeString(lectureId);
        parcel.writeString(lectureName);
        parcel.writeString(thumbnailPath);
        parcel.writeString(subtitlesPath);
        parcel.writeString(extInfo);
        parcel.writeString(playId);
        parcel.writeInt(courseIndex);
        parcel.writeString(courseEtc);
        parcel.writeString(courseReserved);
        parcel.writeString(subtitlesCharset);
        parcel.writeString(prerollUrl);
        parcel.writeString(prerollTime);
        parcel.writeInt(lectureIndex);
        parcel.writeInt(allIndex);
        parcel.writeByte(isDrmAuth);
        parcel.writeString(drmAuthUrl);
        parcel.writeString(drmAuthTime);
        parcel.writeString(drmAuthId);
        parcel.writeString(lmsUrl);
        parcel.writeString(lmsReqTime);
        parcel.writeString(authUrl);
        parcel.writeString(authReqTime);
        parcel.writeString(playCurTime);
        parcel.writeString(studyTime);
        parcel.writeString(progressTime);
        parcel.writeString(bookMarkList);
        parcel.writeList(arrayListBookmark);
        parcel.writeString(filePath);
        parcel.writeByte(isCert);
        parcel.writeLong(createTime);
        parcel.writeString(accessWay1);
        parcel.writeString(accessWay2);
        parcel.writeString(accessWay3);
        parcel.writeString(accessWay4);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeInt(maxPlayCount);
        parcel.writeInt(curPlayCount);
        parcel.writeLong(totalSize);
        parcel.writeString(playUrl);
    }

    /**
     * Assigns the fields in the order both writers use, so the parcel's read position must be at
     * the first value writeToParcel wrote, siteId.
     */
    public void readFromParcel(Parcel input) {
        siteId = input.readString();
        siteName = input.readString();
        userId = input.readString();
        fileId = input.readInt();
        fileName = input.readString();
        fileSize = input.readString();
        fileTitle = input.readString();
        totalLength = input.readString();
        fileInfo = input.readString();
        userKey = input.readString();
        etcInfo = input.readString();
        serviceType = input.readString();
        categoryId = input.readString();
        productId = input.readString();
        courseId = input.readString();
        courseName = input.readString();
        courseInfoUrl = input.readString();
        courseInfo = input.readString();
        teacherName = input.readString();
        lectureId = input.readString();
        lectureName = input.readString();
        thumbnailPath = input.readString();
        subtitlesPath = input.readString();
        extInfo = input.readString();
        playId = input.readString();
        courseIndex = input.readInt();
        courseEtc = input.readString();
        courseReserved = input.readString();
        subtitlesCharset = input.readString();
        prerollUrl = input.readString();
        prerollTime = input.readString();
        lectureIndex = input.readInt();
        allIndex = input.readInt();
        isDrmAuth = input.readByte();
        drmAuthUrl = input.readString();
        drmAuthTime = input.readString();
        drmAuthId = input.readString();
        lmsUrl = input.readString();
        lmsReqTime = input.readString();
        authUrl = input.readString();
        authReqTime = input.readString();
        playCurTime = input.readString();
        studyTime = input.readString();
        progressTime = input.readString();
        bookMarkList = input.readString();
        // readList appends to the existing list instead of replacing it. Calling readFromParcel on
        // an instance that already holds two bookmarks, with a parcel carrying three, leaves five.
        // BookmarkData's class loader is used to resolve the classes of the entries.
        input.readList(arrayListBookmark, BookmarkData.class.getClassLoader());
        filePath = input.readString();
        isCert = input.readByte();
        createTime = input.readLong();
        accessWay1 = input.readString();
        accessWay2 = input.readString();
        accessWay3 = input.readString();
        accessWay4 = input.readString();
        startTime = input.readLong();
        endTime = input.readLong();
        maxPlayCount = input.readInt();
        curPlayCount = input.readInt();
        totalSize = input.readLong();
        playUrl = input.readString();
    }

    /**
     * Used by Parcel unmarshalling to build instances; createFromParcel hands the parcel to the
     * Parcel constructor.
     */
    public static final Creator<ZoneDownloadData> CREATOR = new Creator<ZoneDownloadData>() {
        @Override
        public ZoneDownloadData createFromParcel(Parcel in) {
            return new ZoneDownloadData(in);
        }

        @Override
        public ZoneDownloadData[] newArray(int size) {
            // Returns an array of nulls of the requested length for the caller to fill.
            return new ZoneDownloadData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no special contents such as file descriptors are flattened; the Bitmap field is
        // never written to the parcel.
        return 0;
    }
}
