/*
 * Declares every native function behind the session and sink wrappers. Instance-style functions
 * take the raw pointer first, followed by the Java object that owns it. The static block runs
 * swig_module_init once when the class is loaded, before any of these natives can be used.
 */
package tw.com.garlenex.icemedia2;

public class networkJNI {
  /**
   * jarg2 and jarg2_ carry the same event sink, once as a raw pointer and once as the Java object.
   */
  public final static native long new_AudioIceSessionJni(int jarg1, long jarg2, I_EventSink jarg2_, long jarg3, byte[] jarg4);
  public final static native void delete_AudioIceSessionJni(long jarg1);
  public final static native void AudioIceSessionJni_Connect(long jarg1, AudioIceSessionJni jarg1_, String jarg2, int jarg3, String jarg4, int jarg5);
  public final static native void AudioIceSessionJni_Disconnect(long jarg1, AudioIceSessionJni jarg1_);
  public final static native void AudioIceSessionJni_Write(long jarg1, AudioIceSessionJni jarg1_, byte[] jarg2);
  public final static native long AudioIceSessionJni_Read(long jarg1, AudioIceSessionJni jarg1_, byte[] jarg2);
  public final static native long new_H264IceSessionJni(int jarg1, long jarg2, I_EventSink jarg2_, long jarg3, byte[] jarg4);
  public final static native void delete_H264IceSessionJni(long jarg1);
  public final static native void H264IceSessionJni_Connect(long jarg1, H264IceSessionJni jarg1_, String jarg2, int jarg3, String jarg4, int jarg5);
  public final static native void H264IceSessionJni_Disconnect(long jarg1, H264IceSessionJni jarg1_);
  public final static native void H264IceSessionJni_Write(long jarg1, H264IceSessionJni jarg1_, byte[] jarg2);
  /**
   * Like the audio read, but with three extra output arrays; the H264 wrapper passes them on
   * unchanged.
   */
  public final static native long H264IceSessionJni_Read(long jarg1, H264IceSessionJni jarg1_, byte[] jarg2, long[] jarg3, int[] jarg4, int[] jarg5);
  public final static native long new_I_EventSink();
  public final static native void delete_I_EventSink(long jarg1);
  public final static native void I_EventSink_OnEvent(long jarg1, I_EventSink jarg1_, int jarg2, int jarg3, int jarg4, int jarg5);
  /**
   * cptr is the sink's own native pointer, and mem_own mirrors its Java ownership flag.
   */
  public final static native void I_EventSink_director_connect(I_EventSink obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void I_EventSink_change_ownership(I_EventSink obj, long cptr, boolean take_or_release);
  public final static native void p2p_init_globals();
  public final static native void check_pj_thread(String jarg1);
  public final static native void set_default_stun_server(String jarg1);
  private final static native void swig_module_init();
  static {
    swig_module_init();
  }

  /**
   * Dispatches to the Java sink's OnEvent with the arguments unchanged, so an overriding subclass
   * receives the event; a sink that does not override it calls back into I_EventSink_OnEvent.
   */
  public static void SwigDirector_I_EventSink_OnEvent(I_EventSink jself, int source_id, int id, int param, int param2) {
    jself.OnEvent(source_id, id, param, param2);
  }

}
