/*
 * Declares the download service's remote calls and the binder code that carries them between
 * processes. Stub.asInterface gives a caller the service object directly when the binder lives in
 * its own process, and otherwise wraps the binder in Proxy. Each Proxy method writes the interface
 * token and its arguments into a parcel, sends it under a fixed transaction code and reads the
 * reply; Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the result. Default does nothing and returns false, zero or null, and
 * one fallback can be installed for transactions that report failure.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Binder interface of the download service (DownloadService3).
 */
public interface IDownloadService extends android.os.IInterface
{
  /** Default implementation for IDownloadService. */
  public static class Default implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService
  {
    /**
     * Each Default method has no side effect: the boolean ones return false, the numeric ones 0,
     * getActiveDownload null, and the void ones return at once.
     */
    @Override public boolean registerCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean unregisterCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void setActiveDownload(kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload downloaderData) throws android.os.RemoteException
    {
    }
    @Override public kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload getActiveDownload() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void startDownload() throws android.os.RemoteException
    {
    }
    @Override public void stopDownload() throws android.os.RemoteException
    {
    }
    @Override public void resumeDownload() throws android.os.RemoteException
    {
    }
    @Override public boolean cancelAllDownload() throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getDownloadCount() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public long getDownloadTotalSize() throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public int startDownloadData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void startDownloadReqData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException
    {
    }
    @Override public boolean cancelDownload(int downloadIndex) throws android.os.RemoteException
    {
      return false;
    }
    /**
     * With no binder behind it, writing this object into a parcel through asBinder puts a null
     * binder there.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService
  {
    /**
     * The interface token: Proxy writes it at the head of every request and onTransact checks it
     * with enforceInterface, so both ends must use this exact string.
     */
    private static final java.lang.String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface on the same binder returns
      // it; asInterface relies on that to spot a same-process caller.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService interface,
     * generating a proxy if needed.
     */
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same process: the binder is the Stub itself, so calls go straight to the implementation
      // without any parcel copying.
      if (((iin!=null)&&(iin instanceof kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService))) {
        return ((kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService)iin);
      }
      // Other process, or a local object of another type: wrap the binder so each call becomes a
      // transaction.
      return new kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and Proxy and onTransact
     * must agree on them; inserting a method shifts every later code. Example: cancelDownload is
     * FIRST_CALL_TRANSACTION + 12.
     */
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setActiveDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getActiveDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_stopDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_resumeDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_cancelAllDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_getDownloadCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getDownloadTotalSize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_startDownloadData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_startDownloadReqData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_cancelDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    /**
     * Dispatches by code; each branch reads its arguments in exactly the order the matching Proxy
     * method wrote them, calls the implementation, writes the no-exception marker and then any
     * result. Returning true marks the code as handled.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers a descriptor query without a token check, so a client can ask which interface
        // this binder implements.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          // enforceInterface rejects a parcel whose token differs from DESCRIPTOR, so a request
          // meant for another interface never reaches registerCallback.
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback _arg0;
          // The callback arrives as a binder and is wrapped by the callback Stub; a null binder
          // gives a null callback.
          _arg0 = kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
          boolean _result = this.registerCallback(_arg0);
          reply.writeNoException();
          // Booleans travel as an int, 1 for true and 0 for false; Proxy reads any non-zero value
          // as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback _arg0;
          _arg0 = kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
          boolean _result = this.unregisterCallback(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setActiveDownload:
        {
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload _arg0;
          // A leading int marks presence: 0 means the caller passed null, any other value means an
          // ActiveDownload follows in the parcel.
          if ((0!=data.readInt())) {
            _arg0 = kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.setActiveDownload(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getActiveDownload:
        {
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload _result = this.getActiveDownload();
          reply.writeNoException();
          // The reply follows the same presence rule as arguments: 1 and then the object, or just
          // 0 for a null result.
          if ((_result!=null)) {
            reply.writeInt(1);
            // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being written
            // as a return value.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_startDownload:
        {
          data.enforceInterface(descriptor);
          this.startDownload();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stopDownload:
        {
          data.enforceInterface(descriptor);
          this.stopDownload();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resumeDownload:
        {
          data.enforceInterface(descriptor);
          this.resumeDownload();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancelAllDownload:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.cancelAllDownload();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getDownloadCount:
        {
          data.enforceInterface(descriptor);
          int _result = this.getDownloadCount();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getDownloadTotalSize:
        {
          data.enforceInterface(descriptor);
          long _result = this.getDownloadTotalSize();
          reply.writeNoException();
          // Sent as a 64-bit long, so totals above the int range reach the caller intact.
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_startDownloadData:
        {
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData _arg0;
          if ((0!=data.readInt())) {
            _arg0 = kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener _arg1;
          // The listener comes after the download data in the parcel, and its binder is wrapped by
          // IDownloadItemListener's own Stub.
          _arg1 = kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener.Stub.asInterface(data.readStrongBinder());
          int _result = this.startDownloadData(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_startDownloadReqData:
        {
          data.enforceInterface(descriptor);
          kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData _arg0;
          if ((0!=data.readInt())) {
            _arg0 = kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener _arg1;
          _arg1 = kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener.Stub.asInterface(data.readStrongBinder());
          // Unlike startDownloadData, no result follows, so the reply carries only the
          // no-exception marker.
          this.startDownloadReqData(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancelDownload:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // A primitive int, so no presence flag is needed before it.
          _arg0 = data.readInt();
          boolean _result = this.cancelDownload(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Codes not listed here go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService
    {
      /**
       * The service's binder; asBinder returns it, so the proxy can itself be passed on inside
       * another parcel.
       */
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
      @Override public boolean registerCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException
      {
        // Both parcels come from the pool and go back in the finally block, on the exception path
        // too.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          // flags 0 makes this a two-way call, so the caller's thread blocks until the service has
          // replied.
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // A false status means the transaction was not handled; when a fallback is installed the
          // call is answered by it locally instead of reading the reply.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().registerCallback(cb);
          }
          // Rethrows an exception the service reported through the reply, before any result is
          // read.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean unregisterCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The same callback binder given to registerCallback must be sent here for the service
          // to match it.
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().unregisterCallback(cb);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setActiveDownload(kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload downloaderData) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes the presence flag onTransact expects: 1 followed by the object, or 0 for null.
          if ((downloaderData!=null)) {
            _data.writeInt(1);
            downloaderData.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setActiveDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // The fallback gets the original object, not a copy read back from the parcel.
            getDefaultImpl().setActiveDownload(downloaderData);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload getActiveDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getActiveDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getActiveDownload();
          }
          _reply.readException();
          // Reads the 1/0 flag onTransact wrote; 0 yields a null result.
          if ((0!=_reply.readInt())) {
            _result = kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void startDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent; startDownload, stopDownload and resumeDownload carry no
          // arguments and read back no result.
          boolean _status = mRemote.transact(Stub.TRANSACTION_startDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startDownload();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stopDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stopDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stopDownload();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void resumeDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_resumeDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().resumeDownload();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean cancelAllDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancelAllDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().cancelAllDownload();
          }
          _reply.readException();
          // Any non-zero int is read as true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getDownloadCount() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadCount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDownloadCount();
          }
          _reply.readException();
          // The count is read as a plain int straight after the exception marker.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getDownloadTotalSize() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadTotalSize, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDownloadTotalSize();
          }
          _reply.readException();
          // Read as a long to match the writeLong in onTransact; reading an int here would misread
          // the reply.
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int startDownloadData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data!=null)) {
            _data.writeInt(1);
            // Flags 0 here, while the reply path writes return values with
            // PARCELABLE_WRITE_RETURN_VALUE.
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A null listener goes as a null binder, keeping the parcel layout fixed.
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startDownloadData, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startDownloadData(data, listener);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void startDownloadReqData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data!=null)) {
            _data.writeInt(1);
            // The request is written through its own writeToParcel, which must match what
            // ZoneDownloadReqData.CREATOR reads on the other side.
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startDownloadReqData, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().startDownloadReqData(data, listener);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean cancelDownload(int downloadIndex) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The index goes as a plain int after the token, matching the single readInt in
          // onTransact.
          _data.writeInt(downloadIndex);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancelDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().cancelDownload(downloadIndex);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * The fallback used after a false transaction status; it stays null until setDefaultImpl
       * succeeds and is shared by every proxy of this interface in the process.
       */
      public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService sDefaultImpl;
    }
    /**
     * Installs the fallback only once: a null impl, or any call after one has been set, changes
     * nothing and returns false. Example: setDefaultImpl(a) returns true, then setDefaultImpl(b)
     * returns false and a stays.
     */
    public static boolean setDefaultImpl(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Read by each Proxy method right after a false transaction status; null means no fallback.
     */
    public static kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Registers a result callback.
   */
  public boolean registerCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException;
  /**
   * Unregisters a result callback.
   */
  public boolean unregisterCallback(kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback cb) throws android.os.RemoteException;
  /**
   * Sets the item to download.
   */
  public void setActiveDownload(kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload downloaderData) throws android.os.RemoteException;
  /**
   * The item being downloaded, or null.
   */
  public kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload getActiveDownload() throws android.os.RemoteException;
  /**
   * Starts the download of the active item.
   */
  public void startDownload() throws android.os.RemoteException;
  /**
   * Stops the running download.
   */
  public void stopDownload() throws android.os.RemoteException;
  /**
   * Resumes the download of the active item.
   */
  public void resumeDownload() throws android.os.RemoteException;
  /**
   * Cancels all downloads.
   */
  public boolean cancelAllDownload() throws android.os.RemoteException;
  /**
   * Number of downloads.
   */
  public int getDownloadCount() throws android.os.RemoteException;
  /**
   * Total size of the downloads.
   */
  public long getDownloadTotalSize() throws android.os.RemoteException;
  /**
   * Starts a download from download data.
   */
  public int startDownloadData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException;
  /**
   * Starts a download from a download request.
   */
  public void startDownloadReqData(kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData data, kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener listener) throws android.os.RemoteException;
  /**
   * Cancels one download.
   */
  public boolean cancelDownload(int downloadIndex) throws android.os.RemoteException;
}
