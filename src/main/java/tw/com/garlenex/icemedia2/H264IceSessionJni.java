/*
 * Java handle for a native H264 session object, held as a raw pointer and built the same way as
 * the audio session. The constructor creates and owns the native side, and every other method
 * forwards the pointer and this object to a networkJNI function. Read differs from the audio
 * version: besides the byte buffer it hands three extra arrays to the native call. delete releases
 * the native object only while owned and then clears the pointer.
 */
package tw.com.garlenex.icemedia2;

public class H264IceSessionJni {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected H264IceSessionJni(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(H264IceSessionJni obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit delete racing with finalize frees the native object only
   * once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_H264IceSessionJni(swigCPtr);
      }
      // After this, later Connect, Write or Read calls pass a zero pointer to native code.
      swigCPtr = 0;
    }
  }

  public H264IceSessionJni(int id, I_EventSink callback, long queue_size, byte[] key) {
    // Ownership is true, so delete or finalize will free this native session.
    this(networkJNI.new_H264IceSessionJni(id, I_EventSink.getCPtr(callback), callback, queue_size, key), true);
  }

  public void Connect(String server, int port, String session_id, int r) {
    networkJNI.H264IceSessionJni_Connect(swigCPtr, this, server, port, session_id, r);
  }

  public void Disconnect() {
    networkJNI.H264IceSessionJni_Disconnect(swigCPtr, this);
  }

  public void Write(byte[] buf) {
    networkJNI.H264IceSessionJni_Write(swigCPtr, this, buf);
  }

  /**
   * buf and the three arrays are passed to the native read unchanged, together with the pointer;
   * the long result comes straight from it.
   */
  public long Read(byte[] buf, long[] arg1, int[] arg2, int[] arg3) {
    return networkJNI.H264IceSessionJni_Read(swigCPtr, this, buf, arg1, arg2, arg3);
  }

  public final static class Role {
    public final static int R_Offer = 0;
    public final static int R_Answer = 1;
  }

  public final static class NAL_TYPE {
    public final static int NAL_Others = 0;
    public final static int NAL_SPS = 1;
    public final static int NAL_PPS = 2;
    public final static int NAL_IFrame = 3;
    public final static int NAL_Frame = 4;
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
