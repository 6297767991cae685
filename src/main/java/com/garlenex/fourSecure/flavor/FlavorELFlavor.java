/*
 * Overrides the base for one build. It uses its own mode change screen and its own home mode
 * codes, and shows an installer passcode while keeping the passcode label. It colours bypassed
 * devices, shows QR setup but hides the R3 QR code, allows a longer disconnect timeout, replaces
 * IP by domain, and hides the IP camera add button and the mode change text.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.homeTab.ElkronModeChangeFragment;
import com.garlenex.fourSecure.homeTab.ModeChangeFragment;

public class FlavorELFlavor extends FlavorBase {

  public boolean isShowInstallerPasscode() { return true; }

  public boolean isReplacePasscodeToMasterCode() { return false; }

  public ModeChangeFragment getModeChangeFragment() {
    return ElkronModeChangeFragment.newInstance();
  }

    /**
     * Home codes 21 to 26 replace the base's single "2". Codes 21, 22 and 24 get the lettered home
     * labels, while 23, 25 and 26 share the plain home label. "2" now falls to the empty string.
     */
    public String toModeString(Context context, String mode) {
        String modeStringId;
        switch (mode) {
            case "0":
                modeStringId = context.getString(R.string.v2_security_mode_disarm);
                break;
            case "1":
                modeStringId = context.getString(R.string.v2_security_mode_away);
                break;
            case "21":
                modeStringId = context.getString(R.string.v2_security_mode_home_a);
                break;
            case "22":
                modeStringId = context.getString(R.string.v2_security_mode_home_b);
                break;
            case "23":
                modeStringId = context.getString(R.string.v2_security_mode_home);
                break;
            case "24":
                modeStringId = context.getString(R.string.v2_security_mode_home_c);
                break;
            case "25":
                modeStringId = context.getString(R.string.v2_security_mode_home);
                break;
            case "26":
                modeStringId = context.getString(R.string.v2_security_mode_home);
                break;
            default:
                modeStringId = "";
                break;
        }
        return modeStringId;
    }

  public boolean isShowByPassColor() {
    return true;
  }

    public boolean isShowQRcodeSetup() { return true; }

    public boolean isHideR3QRcode() {
    return true;
  }

    public int disconnetTimeOut() {
        // 600000, compared with 180000 in the base.
        return 600000;
    }

    public boolean isReplaceIPtoDomain() { return true; }

    public boolean isEnableIncomingCalltoggle() { return false; }

    public boolean isHideIPCamAddButton_el() { return true; }

    public boolean isHideModeChangeText() { return true; }

    /**
     * For limiting account user count
     * @return should limit count
     */
    public boolean isEnableUserAccountLimit() {
        return true;
    }
}
