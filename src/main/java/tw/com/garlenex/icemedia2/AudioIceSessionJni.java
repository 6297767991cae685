/*
 * Java handle for a native audio session object, held as a raw pointer. The public constructor
 * creates the native side with an event sink, queue size and key, and takes ownership of it.
 * Connect, Disconnect, Write and Read each forward the pointer and this object to the matching
 * networkJNI function. delete frees the native object at most once and only when this handle owns
 * it; finalize calls delete as a fallback when the object is collected.
 */
package tw.com.garlenex.icemedia2;

public class AudioIceSessionJni {
  /**
   * Native object address; zero means no native object, either after delete or as returned by
   * getCPtr for null.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AudioIceSessionJni(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AudioIceSessionJni obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      // A borrowed pointer is only zeroed, never freed; clearing the flag first means a later
      // delete cannot free it again.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_AudioIceSessionJni(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public AudioIceSessionJni(int id, I_EventSink callback, long queue_size, byte[] key) {
    // Both the sink's raw pointer and the sink object itself are passed, and true marks the new
    // native object as owned here.
    this(networkJNI.new_AudioIceSessionJni(id, I_EventSink.getCPtr(callback), callback, queue_size, key), true);
  }

  public void Connect(String server, int port, String session_id, int r) {
    networkJNI.AudioIceSessionJni_Connect(swigCPtr, this, server, port, session_id, r);
  }

  public void Disconnect() {
    networkJNI.AudioIceSessionJni_Disconnect(swigCPtr, this);
  }

  public void Write(byte[] buf) {
    networkJNI.AudioIceSessionJni_Write(swigCPtr, this, buf);
  }

  /**
   * Returns the native result unchanged as a long; its meaning is decided on the native side.
   */
  public long Read(byte[] buf) {
    return networkJNI.AudioIceSessionJni_Read(swigCPtr, this, buf);
  }

  public final static class Role {
    public final static int R_Offer = 0;
    public final static int R_Answer = 1;
  }

  public final static class EventID {
    public final static int ID_Done = 0;
    public final static int ID_Cancel = 1;
    public final static int ID_Fail = 2;
    public final static int ID_Fail_Init = 3;
    public final static int ID_Fail_No_Instance = 4;
    public final static int ID_Fail_No_Session = 5;
    public final static int ID_Fail_No_RemoteInfo = 6;
    public final static int ID_Fail_Put_SDP = 7;
    public final static int ID_Timeout = 8;
    public final static int ID_None = 9;
  }

}
