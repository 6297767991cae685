/*
 * Static entry points that forward global setup, a thread check, and the default STUN server
 * string to native code.
 */
package tw.com.garlenex.icemedia2;

public class network {
  public static void p2p_init_globals() {
    networkJNI.p2p_init_globals();
  }

  public static void check_pj_thread(String STRING) {
    networkJNI.check_pj_thread(STRING);
  }

  public static void set_default_stun_server(String stun_server) {
    networkJNI.set_default_stun_server(stun_server);
  }

}
