/*
 * Contract for keeping a push registration token and sending it to the server.
 */
package com.garlenex.fourSecure.fcm;

public interface CloudMessageManagerInterface {
    void setRegistrationID(String registrationID);
    String getRegistrationID();
    void sendRegistrationToServer();
    void sendRegistrationToServer(String token);
}
