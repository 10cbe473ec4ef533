/*
 * Defines the one callback the download service uses to report a download's outcome, and carries
 * it across processes. The service holds a proxy that packs the download id and action type into a
 * transaction; the client's Stub unpacks them in the same order and calls valueChanged.
 * asInterface hands back the local object instead of a proxy when both sides share a process, and
 * one installed fallback can answer transactions that report failure.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result callback of the download service.
 */
public interface IDownloadServiceCallback extends android.os.IInterface
{
  /** Default implementation for IDownloadServiceCallback. */
  public static class Default implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback
  {
    /**
     * Ignores both values.
     */
    @Override public void valueChanged(int downloadItem, int actionType) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback
  {
    /**
     * Must match on both ends, since the token written by Proxy is checked by onTransact.
     */
    private static final java.lang.String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback interface,
     * generating a proxy if needed.
     */
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null callback rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same process: the binder is the Stub itself, so valueChanged is called directly.
      if (((iin!=null)&&(iin instanceof kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback))) {
        return ((kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback)iin);
      }
      return new kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * The only call, so its code is FIRST_CALL_TRANSACTION itself.
     */
    static final int TRANSACTION_valueChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_valueChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // downloadItem is read before actionType, matching the write order in
          // Proxy.valueChanged; swapping them would report the action code as the download id.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.valueChanged(_arg0, _arg1);
          // The reporting side waits for this reply, because Proxy sends with flags 0, so a slow
          // valueChanged holds up the thread that reported it.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback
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
      @Override public void valueChanged(int downloadItem, int actionType) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written in parameter order: download id first, then action type.
          _data.writeInt(downloadItem);
          _data.writeInt(actionType);
          boolean _status = mRemote.transact(Stub.TRANSACTION_valueChanged, _data, _reply, 0);
          // When the transaction is not handled and a fallback is installed, the report goes to it
          // locally instead.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().valueChanged(downloadItem, actionType);
            return;
          }
          _reply.readException();
        }
        finally {
          // Both pooled parcels are returned here, even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback sDefaultImpl;
    }
    /**
     * Sets the fallback once: a null impl, or a call after one is set, returns false and leaves
     * the value unchanged.
     */
    public static boolean setDefaultImpl(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * @param downloadItem the download id
   * @param actionType 1 failed, 2 stopped, 3 success
   */
  public void valueChanged(int downloadItem, int actionType) throws android.os.RemoteException;
}
