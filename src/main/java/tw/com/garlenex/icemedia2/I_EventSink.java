/*
 * Callback type for native events, built so that native code holds a link back to this Java
 * object. Construction creates the native sink and then runs director_connect, which ties the two
 * objects together with a weak global reference. Ownership of the native side can be moved in
 * either direction, and each move updates both the Java flag and the native side.
 */
package tw.com.garlenex.icemedia2;

public class I_EventSink {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected I_EventSink(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(I_EventSink obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        networkJNI.delete_I_EventSink(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is dropped before delete, so the native sink is not freed; only the Java pointer is
   * cleared.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    networkJNI.I_EventSink_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    networkJNI.I_EventSink_change_ownership(this, swigCPtr, true);
  }

  public void OnEvent(int source_id, int id, int param, int param2) {
    networkJNI.I_EventSink_OnEvent(swigCPtr, this, source_id, id, param, param2);
  }

  public I_EventSink() {
    this(networkJNI.new_I_EventSink(), true);
    // Must run after the pointer is set; the final true asks for a weak global reference to this
    // object.
    networkJNI.I_EventSink_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
