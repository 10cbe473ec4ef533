package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for one download request. Only the fields declared here go through the
 * parcel; fields inherited from ZoneDownloadData, such as fileTitle, are not written or read.
 */
public class ZoneDownloadReqData extends ZoneDownloadData implements Parcelable {

	public int downloadId = 0;				// 다운로드 매니저 ID
	public String infoUrl;				// 컨텐츠 정보 주소
	public String infoId;				// 컨텐츠 정보 ID

	public String reqVersion; // 요청한 버전(재생 정보 요청 응답)
	public String updateUrl; // 다운로드 URL(다운로드 실행 <-> 메시지 출력)
	public String subtitlesUrl;
	public String downloadCallback; // 다운로드 완료 통보 주소
	public int downloadIndex = 0; // 다운로드 큐 순번
	public int downloadStatus = 0; // 다운로드 진행 상태(0:다운로드 필요상태, 1:다운로드 중 상태, 2:다운로드 완료 상태)
	public int downloadResult = 0; // 다운로드 상태(0:성공, 그 외:실패)
	public int downloadLocation = 0; // 다운로드 진행 상태(0:외장메모리에서 다운로드중, 1:내장메모리에서 다운로드중)
	public String downloadMsg; // 상태 1일 때 화면 표시 메시지
	public long downloadTime = 0; // 화면 표시용 다운로드 시간(남은 시간)
	public long downloadSize = 0; // 화면 표시용 다운로드 크기(남은 크기)

	public ZoneDownloadReqData() {
		super();
	}

	public ZoneDownloadReqData(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	/**
	 * Used by CREATOR. Fields are filled purely from the parcel, in the order readFromParcel
	 * expects.
	 */
	public ZoneDownloadReqData(Parcel source) {
		readFromParcel(source);
	}

	// Parcelable ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * The write order must match readFromParcel exactly: int, six strings, four ints, a string,
	 * two longs. Adding a field means adding it at the same spot in all three methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.downloadId);
		dest.writeString(this.infoUrl);
		dest.writeString(this.infoId);
		dest.writeString(this.reqVersion);
		dest.writeString(this.updateUrl);
		dest.writeString(this.subtitlesUrl);
		dest.writeString(this.downloadCallback);
		dest.writeInt(this.downloadIndex);
		dest.writeInt(this.downloadStatus);
		dest.writeInt(this.downloadResult);
		dest.writeInt(this.downloadLocation);
		dest.writeString(this.downloadMsg);
		dest.writeLong(this.downloadTime);
		dest.writeLong(this.downloadSize);
	}

	/**
	 * Writes the same sequence as the flags overload and must be kept in step with it.
	 */
	public void writeToParcel(Parcel dest) {
		dest.writeInt(this.downloadId);
		dest.writeString(this.infoUrl);
		dest.writeString(this.infoId);
		dest.writeString(this.reqVersion);
		dest.writeString(this.updateUrl);
		dest.writeString(this.subtitlesUrl);
		dest.writeString(this.downloadCallback);
		dest.writeInt(this.downloadIndex);
		dest.writeInt(this.downloadStatus);
		dest.writeInt(this.downloadResult);
		dest.writeInt(this.downloadLocation);
		dest.writeString(this.downloadMsg);
		dest.writeLong(this.downloadTime);
		dest.writeLong(this.downloadSize);
	}

	public void readFromParcel(Parcel source) {
		this.downloadId = source.readInt();
		this.infoUrl = source.readString();
		this.infoId = source.readString();
		this.reqVersion = source.readString();
		this.updateUrl = source.readString();
		this.subtitlesUrl = source.readString();
		this.downloadCallback = source.readString();
		this.downloadIndex = source.readInt();
		this.downloadStatus = source.readInt();
		this.downloadResult = source.readInt();
		this.downloadLocation = source.readInt();
		this.downloadMsg = source.readString();
		this.downloadTime = source.readLong();
		this.downloadSize = source.readLong();
	}

	/**
	 * Android looks up this public static field by the name CREATOR when unparcelling; renaming it
	 * breaks unparcelling.
	 */
	public static final Parcelable.Creator<ZoneDownloadReqData> CREATOR = new Creator<ZoneDownloadReqData>() {

		public ZoneDownloadReqData createFromParcel(Parcel source) {
			return new ZoneDownloadReqData(source);
		}

		public ZoneDownloadReqData[] newArray(int size) {
			return new ZoneDownloadReqData[size];
		}

	};

}
