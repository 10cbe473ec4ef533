/*
 * Pairs a download request with the listener to notify, so both can cross a binder call together:
 * the request travels as a nested parcelable and the listener as a binder reference.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The download DownloadService3 runs: the request and the listener told about its progress. The
 * parcel carries the listener as its binder.
 */
public class ActiveDownload implements Parcelable
{
    public ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData data, IDownloadItemListener listener)
    {
        DOWNLOAD_REQ_DATA = data;
        DOWNLOAD_LISTENER = listener;
    }

    /**
     * Reads in the order writeToParcel wrote, request first, then the binder; changing the order
     * on one side breaks the other.
     */
    protected ActiveDownload(Parcel in)
    {
        DOWNLOAD_REQ_DATA = in.readParcelable(ZoneDownloadReqData.class.getClassLoader());
        DOWNLOAD_LISTENER = IDownloadItemListener.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(DOWNLOAD_REQ_DATA, flags);
        // A null listener is written as a null binder, so the parcel layout stays the same either
        // way.
        dest.writeStrongBinder(DOWNLOAD_LISTENER != null ? DOWNLOAD_LISTENER.asBinder() : null);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ActiveDownload> CREATOR = new Creator<ActiveDownload>()
    {
        @Override
        public ActiveDownload createFromParcel(Parcel in)
        {
            return new ActiveDownload(in);
        }

        @Override
        public ActiveDownload[] newArray(int size)
        {
            return new ActiveDownload[size];
        }
    };
}
