/*
 * Mutable holder for one access point's SSID, authentication mode, encryption type and signal
 * level, all kept as strings. It also holds the password entered for that access point and whether
 * it is selected.
 */
package com.garlenex.fourSecure.wifiSetup;

/**
 * One Wi-Fi access point as listed by the VDP site survey (or typed in by the user).
 */
public class WifiAP {

    /**
     * Every field, the password included, can be replaced through its setter after construction.
     */
    private String  ssid;
    private String  authMode;
    private String  encryptType;
    private String  signalLevel;
    private String  wifipassword;
    private boolean selected;

    public WifiAP(String ssid, String authMode, String encryptType, String signalLevel) {
        // Entries built from listing data start with an empty password and unselected.
        this(ssid, authMode, encryptType, signalLevel, "", false);
    }

    public WifiAP(String ssid, String authMode, String encryptType, String signalLevel, String wifipassword, boolean selected) {
        this.ssid = ssid;
        this.authMode = authMode;
        this.encryptType = encryptType;
        this.signalLevel = signalLevel;
        this.wifipassword = wifipassword;
        this.selected = selected;
    }

    public String getSsid() { return ssid; }

    public void setSsid(String ssid) { this.ssid = ssid; }

    public String getAuthMode() { return authMode; }

    public void setAuthMode(String authMode) { this.authMode = authMode; }

    public String getEncryptType() { return encryptType; }

    public void setEncryptType(String encryptType) { this.encryptType = encryptType; }

    public String getSignalLevel() { return signalLevel; }

    public void setSignalLevel(String signalLevel) { this.signalLevel = signalLevel; }

    public String getWifipassword() { return wifipassword; }

    public void setWifipassword(String wifipassword) { this.wifipassword = wifipassword; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public String toString() {
        // Leaves out the password and the selected flag.
        return "WifiAP(ssid=" + ssid + ", authMode=" + authMode + ", encryptType=" + encryptType + ", signalLevel=" + signalLevel + ")";
    }
}
