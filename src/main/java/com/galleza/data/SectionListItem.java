/*
 * Holds one lecture section of a course: its identity, saved playback position and length, study
 * progress, SD and HD video addresses, attachments, download state and preroll settings. The item
 * crosses component boundaries as a Parcelable, with writeToParcel and readFromParcel sharing one
 * fixed field order. Equality and hashing use id, userId, CrsCode and SecNo, while sorting uses
 * SecNo alone. Helper methods derive the resume point, progress percentage, playback URL and
 * download and attachment state from the public fields.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galleza.storage.pref.P;
import com.galleza.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class SectionListItem implements Parcelable, Comparable<SectionListItem> {

    public long id; // _id

    public String userId; // 사용자 아이디
    public String CrsCode; // 과목코드(수강과목 인덱스)
    public int SecNo; // 강의순번
    public String SecName; // 강의명
    public long SecPosition; // 마지막 위치 (밀리세컨드 단위)
    public long SecLength; // 강의길이 (밀리세컨드 단위)
    public long LastTime; // 마지막 미디어 플레이 시간.
    public int SecTime; // 강의진행시간 (분)
    public String SecProcType; // 과정구분
    public int SecStudyTime; // 서버에서 가져올 때 해당 섹션의 진도율 저장
    public int SecStudyDuration; // 현재 섹션의 진도율
    public int SecStudyDurationServer; // 서버로 보내져서 성공한 스터디타임
    public String SecUrlSD; // 강의주소 (SD)
    public String SecUrlHD; // 강의주소 (HD)
    public boolean SecLecPlan; // 강의계획서
    public int LectureType; // 강의타입
    public int fileId = -1; // 파일순번 SectionFile 객체의 index값
    public String SubnoteWroteTime; // 연습장 작성 시간
    public LectureListItem lectureListItem; // 상위 강좌 (Parcel에 싣지 않음)

    /**
     * Final list that readFromParcel fills in place, so the reference held by callers stays the
     * same after unparceling.
     */
    public final ArrayList<SectionFile> Files = new ArrayList<>();

    /**
     * Returns the resume point in whole seconds, or 0 when the saved position is within one minute
     * of SecTime, so a nearly finished section starts over. For example SecPosition 1,830,000 ms
     * is 30 minutes: with SecTime 30 the result is 0, and with SecTime 50 it is 1830. Negative
     * positions also give 0.
     */
    public long getSafePosition() {
        if(Math.abs(getSecPositionInMinutes() - SecTime) <= 1)
            return 0;

        return Math.max(SecPosition / 1000, 0);
    }

    private long getSecPositionInMinutes() {
        return SecPosition / 60000L;
    }
    
    public int downloadQueueId; // 다운로드 할시 생성되는 id
    public int progressValue; // 브로드캐스트 progress value
    public int progressMax; // 브로드캐스트 maximum value
    /**
     * 0, 3, 5 : 다운로드 가능
     * 7 : 다운로드 완료
     */
    public int downloadStatus; // 다운로드 상태

    /**
     * 프리롤동영상 주소
     */
    public String prerollUrl = "";

    /**
     * 프리롤동영상 플레이 타임(초)
     */
    public String prerollTime = "";

    public void setPrerollUrl(String prerollUrl) {
        this.prerollUrl = prerollUrl;
    }

    /**
     * Returns the stored address unless it is null or whitespace only; in that case a fixed
     * default image address is returned.
     */
    public String getPrerollUrl() {
        if(prerollUrl != null && prerollUrl.trim().length() > 0) {
            return prerollUrl;
        } else {
            return "https://www.lecture-host.example/user/nc/logo.jpg";
        }
    }

    public void setPrerollTime(String prerollTime) {
        this.prerollTime = prerollTime;
    }

    /**
     * A null or whitespace-only value falls back to "5".
     */
    public String getPrerollTime() {
        if(prerollTime != null && prerollTime.trim().length() > 0) {
            return prerollTime;
        } else {
            return "5";
        }
    }

    public SectionListItem() {}

    public SectionListItem(int secNo,
                           String secName,
                           int secTime,
                           String secProcType,
                           int secStudyDuration,
                           String secUrlSD,
                           String secUrlHD,
                           String SubnoteWroteTime) {

        this();
        this.SecNo = secNo;
        this.SecName = secName;
        this.SecTime = secTime;
        this.SecProcType = secProcType;
        this.SecStudyDuration = secStudyDuration;
        this.SecUrlSD = secUrlSD;
        this.SecUrlHD = secUrlHD;
        this.SubnoteWroteTime = SubnoteWroteTime;
    }

    public SectionListItem(Parcel in) {
        this();
        readFromParcel(in);
    }

    public static final Creator<SectionListItem> CREATOR = new Creator<SectionListItem>() {
        @Override
        public SectionListItem createFromParcel(Parcel source) {
            return new SectionListItem(source);
        }

        @Override
        public SectionListItem[] newArray(int size) {
            return new SectionListItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly, because adding or moving a field
        // on one side shifts every later read. lectureListItem is not written, so a rebuilt item
        // has it null.
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeString(CrsCode);
        dest.writeInt(SecNo);
        dest.writeString(SecName);
        dest.writeLong(SecPosition);
        dest.writeLong(SecLength);
        dest.writeLong(LastTime);
        dest.writeInt(SecTime);
        dest.writeString(SecProcType);
        dest.writeInt(SecStudyTime);
        dest.writeInt(SecStudyDuration);
        dest.writeInt(SecStudyDurationServer);
        dest.writeString(SecUrlSD);
        dest.writeString(SecUrlHD);
        dest.writeInt(SecLecPlan ? 1 : 0);
        // A flag byte comes before the list so the reader knows whether a list follows; an empty
        // list writes only 0x00.
        if(Files.size() > 0) {
            dest.writeByte(( byte ) 0x01);
            dest.writeList(Files);
        } else {
            dest.writeByte(( byte ) 0x00);
        }
        dest.writeString(SubnoteWroteTime);
        dest.writeInt(LectureType);
        dest.writeInt(fileId);
        dest.writeInt(downloadQueueId);
        dest.writeInt(downloadStatus);
        dest.writeString(prerollUrl);
        dest.writeString(prerollTime);
    }

    private void readFromParcel(Parcel in) {

        id = in.readLong();
        userId = in.readString();
        CrsCode = in.readString();
        SecNo = in.readInt();
        SecName = in.readString();
        SecPosition = in.readLong();
        SecLength = in.readLong();
        LastTime = in.readLong();
        SecTime = in.readInt();
        SecProcType = in.readString();
        SecStudyTime = in.readInt();
        SecStudyDuration = in.readInt();
        SecStudyDurationServer = in.readInt();
        SecUrlSD = in.readString();
        SecUrlHD = in.readString();
        SecLecPlan = in.readInt() == 1;
        // The list is read only after a 0x01 flag, and its entries are appended to the existing
        // Files list.
        if(in.readByte() == ( byte ) 0x01) {
            in.readList(Files, SectionFile.class.getClassLoader());
        }
        SubnoteWroteTime = in.readString();
        LectureType = in.readInt();
        fileId = in.readInt();
        downloadQueueId = in.readInt();
        downloadStatus = in.readInt();
        prerollUrl = in.readString();
        prerollTime = in.readString();
    }

    /**
     * Rounds SecStudyDuration as a share of SecTime and caps the result at 100; a duration of 0 or
     * less gives 0. For example 12 of 40 gives 30, and 50 of 40 gives 125, capped to 100.
     */
    public int getStudyProgressPercent() {
        return Math.min(100, Math.round(SecStudyDuration > 0 ? 100f * SecStudyDuration / SecTime : 0));
    }

    public boolean videoAvailable() {
        return !StringUtils.isBlank(SecUrlSD) || !StringUtils.isBlank(SecUrlHD);
    }

    /**
     * Uses HD when videoDefinitionHigh() is true and SD otherwise, taking the other address when
     * the preferred one is blank.
     */
    public String getSecUrl() {
        if(P.player().videoDefinitionHigh()) {
            return StringUtils.isBlank(SecUrlHD) ? SecUrlSD : SecUrlHD;
        } else {
            return StringUtils.isBlank(SecUrlSD) ? SecUrlHD : SecUrlSD;
        }
    }

    /**
     * Compares the first four characters of the chosen URL with HTTP, ignoring case, so http and
     * https both count as remote.
     */
    public boolean isRemotePath() {
        if (videoAvailable()) {
            return getSecUrl().substring(0, 4).toUpperCase().equals("HTTP");
        } else {
            return false;
        }
    }

    public boolean isLocalPath() {
        return !isRemotePath();
    }
    /**
     * 강의명
     */
    public String getFormattedSecName() {
        return String.format("%s. %s", SecNo, SecName);
    }

    /**
     * 첨부파일 여부
     */
    public boolean filesAvailable() {
        return Files.size() > 0;
    }

    /**
     * 연습장 작성 여부
     */
    public boolean subNoteAvailable() {
        return SubnoteWroteTime != null && SubnoteWroteTime.length() > 0;
    }

    /**
     * 오프라인 파일이 잘 다운로드 되었는지 여부
     */
    public boolean offlineAvailable() {
        return downloadStatus == 7;
    }


    public boolean offlineNotAvailable() {
        return downloadStatus != 7;
    }


    /**
     * 오프라인 다운로드 시 모든 첨부파일 포함이 잘 다운로드 되었는지 여부
     */
    public boolean offlineFilesExists() {
        // Starts false when there are no attachments, so a section without files never counts as
        // complete; otherwise every file must report its offline copy.
        boolean result = Files.size() > 0;

        for(SectionFile file : Files) result &= file.offlineFileExists();

        return result;
    }

    /**
     * 오프라인 강의로 다운로드 가능 상태
     *
     * 다운로드 상태 0, 3, 5 일 때 다운로드 가능
     */
    public boolean downloadAble() {

        return downloadStatus == 0 || downloadStatus == 3 || downloadStatus == 5;

    }

    @Override
    public boolean equals(Object obj) {

        // Only id, userId, CrsCode and SecNo decide equality, with null strings compared via
        // Objects.equals; position and download state are ignored.
        if(this == obj) return true;

        if(!(obj instanceof SectionListItem)) return false;

        SectionListItem item = ( SectionListItem ) obj;

        return id != item.id
                || !Objects.equals(userId, item.userId)
                || !Objects.equals(CrsCode, item.CrsCode)
                || SecNo != item.SecNo ? false : true;
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields that equals compares, so equal items share a hash.
        return Arrays.hashCode(new Object[]{id, userId, CrsCode, SecNo});
    }

    @Override
    public int compareTo(SectionListItem item) {
        // Orders by section number alone, so two items with the same SecNo compare as 0 even when
        // equals is false.
        return SecNo - item.SecNo;
    }
}
