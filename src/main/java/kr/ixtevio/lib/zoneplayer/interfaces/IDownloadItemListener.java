package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * 각 파일 별 다운로드 상황 콜백
 */
public interface IDownloadItemListener extends android.os.IInterface
{
  /** Default implementation for IDownloadItemListener. */
  public static class Default implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener
  {
    /**
     * No-op implementation: every callback is ignored. asBinder returns null because no Binder
     * backs it.
     */
    @Override public void onUpdateProgress(int fileId, long curSize, long totalSize) throws android.os.RemoteException
    {
    }
    @Override public void onNotifyStatus(int fileId, int cmd, int result, java.lang.String addInfo) throws android.os.RemoteException
    {
    }
    @Override public void onGetFileInformation(int fileId, int fileType, int fileFlags, long fileSize, long fileOffset, long partSize, long partCount) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener
  {
    /**
     * Every proxy call writes this string as the interface token, and the stub checks it. Both
     * processes must use the same string, so renaming the package or interface breaks calls
     * between mismatched builds.
     */
    private static final java.lang.String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener interface,
     * generating a proxy if needed.
     */
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener asInterface(android.os.IBinder obj)
    {
      // A null binder yields null, not a proxy.
      if ((obj==null)) {
        return null;
      }
      // In the same process this returns the Stub itself, so calls go direct without parceling.
      // Otherwise a Proxy wraps the remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener))) {
        return ((kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener)iin);
      }
      return new kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Codes are positional offsets from FIRST_CALL_TRANSACTION. Inserting or reordering methods
     * renumbers them, and a peer with the old numbering would run the wrong method.
     */
    static final int TRANSACTION_onUpdateProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onNotifyStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onGetFileInformation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers an interface query with the descriptor, without checking a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onUpdateProgress:
        {
          // enforceInterface throws SecurityException if the incoming token differs from the
          // descriptor.
          data.enforceInterface(descriptor);
          // Reads must follow the write order in Proxy.onUpdateProgress exactly: int, long, long.
          int _arg0;
          _arg0 = data.readInt();
          long _arg1;
          _arg1 = data.readLong();
          long _arg2;
          _arg2 = data.readLong();
          this.onUpdateProgress(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onNotifyStatus:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          this.onNotifyStatus(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onGetFileInformation:
        {
          // Mirror of Proxy.onGetFileInformation: three ints, then four longs.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          long _arg3;
          _arg3 = data.readLong();
          long _arg4;
          _arg4 = data.readLong();
          long _arg5;
          _arg5 = data.readLong();
          long _arg6;
          _arg6 = data.readLong();
          this.onGetFileInformation(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unrecognised codes go to Binder.onTransact. For these the caller's transact returns
          // false.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      /**
       * 다운로드 진행률 콜백
       * @param fileId 파일 ID
       * @param curSize 획득 파일 사이즈
       * @param totalSize 전체 파일 사이즈
       */
      @Override public void onUpdateProgress(int fileId, long curSize, long totalSize) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(fileId);
          _data.writeLong(curSize);
          _data.writeLong(totalSize);
          // Flag 0 makes a blocking two-way call; the caller waits until the remote method
          // returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdateProgress, _data, _reply, 0);
          // A false status means the remote side did not handle the code. Only then, and only if a
          // default impl is registered, the call is served locally.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onUpdateProgress(fileId, curSize, totalSize);
            return;
          }
          // Rethrows an exception the remote side wrote into the reply. On success it just
          // consumes the no-exception marker.
          _reply.readException();
        }
        finally {
          // Parcels come from a pool and are returned in finally, even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * 상태정보 콜백
       * @param fileId 파일 ID
       * @param cmd 명령
       * @param result 결과
       * @param addInfo 추가정보
       */
      @Override public void onNotifyStatus(int fileId, int cmd, int result, java.lang.String addInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(fileId);
          _data.writeInt(cmd);
          _data.writeInt(result);
          _data.writeString(addInfo);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onNotifyStatus(fileId, cmd, result, addInfo);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * 파일 정보 콜백
       * @param fileId 파일 ID
       * @param fileType 파일 종류
       * @param fileFlags 파일 특성
       * @param fileSize 파일 크기
       * @param fileOffset 파트 파일일 경우 오프셋
       * @param partSize 파트 파일일 경우 파트 크기
       * @param partCount 파트 파일일 경우 파트 개수
       */
      @Override public void onGetFileInformation(int fileId, int fileType, int fileFlags, long fileSize, long fileOffset, long partSize, long partCount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(fileId);
          _data.writeInt(fileType);
          _data.writeInt(fileFlags);
          _data.writeLong(fileSize);
          _data.writeLong(fileOffset);
          _data.writeLong(partSize);
          _data.writeLong(partCount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onGetFileInformation, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onGetFileInformation(fileId, fileType, fileFlags, fileSize, fileOffset, partSize, partCount);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Static, so one default impl is shared by every proxy of this interface in the process.
       */
      public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener sDefaultImpl;
    }
    /**
     * The first non-null impl wins. Later calls, and calls with null, leave it unchanged and
     * return false.
     */
    public static boolean setDefaultImpl(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * 다운로드 진행률 콜백
   * @param fileId 파일 ID
   * @param curSize 획득 파일 사이즈
   * @param totalSize 전체 파일 사이즈
   */
  public void onUpdateProgress(int fileId, long curSize, long totalSize) throws android.os.RemoteException;
  /**
   * 상태정보 콜백
   * @param fileId 파일 ID
   * @param cmd 명령
   * @param result 결과
   * @param addInfo 추가정보
   */
  public void onNotifyStatus(int fileId, int cmd, int result, java.lang.String addInfo) throws android.os.RemoteException;
  /**
   * 파일 정보 콜백
   * @param fileId 파일 ID
   * @param fileType 파일 종류
   * @param fileFlags 파일 특성
   * @param fileSize 파일 크기
   * @param fileOffset 파트 파일일 경우 오프셋
   * @param partSize 파트 파일일 경우 파트 크기
   * @param partCount 파트 파일일 경우 파트 개수
   */
  public void onGetFileInformation(int fileId, int fileType, int fileFlags, long fileSize, long fileOffset, long partSize, long partCount) throws android.os.RemoteException;
}
