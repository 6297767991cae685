/*
 * Holds app-wide integer codes, display strings loaded from resources, and the key strings used
 * for shared preferences. The String fields that call UIHelper are filled in when the class is
 * first initialised. The int fields are compile-time constants that other classes inline, so
 * reading one of them does not trigger that initialisation. The nested Secure class gathers a
 * fixed set of keys and returns them together as one array. The three geo keys are built per
 * device from the current MAC id each time they are requested.
 */
package com.garlenex.fourSecure.helpers;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;

public class Constants {

	public static final int WIFI_SETUP_LOGIN                = 0;
	public static final int WIFI_SETUP_ADD_CAM              = 1;
	public static final int WIFI_SETUP_EDIT_CAM             = 2;

	public static final int WIFI_SETUP_ITEM_HPGW            = 0;
	public static final int WIFI_SETUP_ITEM_Z1              = 1;
	public static final int WIFI_SETUP_ITEM_VDP             = 2;
	public static final int WIFI_SETUP_ITEM_R1              = 3;
	public static final int WIFI_SETUP_ITEM_R3              = 4;
	public static final int WIFI_SETUP_ITEM_VCP             = 5;

	public static final int P2P_SESSION_KICK_PERIOD         = 20*1000;
	public static final int P2P_KEEP_ALIVE_TIMEOUT          = 60;

	//Camera Type.
	public static final int CAM_TYPE_Z_SERIES               = 2;
	public static final int CAM_TYPE_VDP                    = 3;
	public static final int CAM_TYPE_R1                     = 4;
	public static final int CAM_TYPE_R3                     = 5;
	public static final int CAM_NOT_CLIMAX                  = 6;

	/**
	 * Runs during class initialisation, so UIHelper must already be able to resolve string
	 * resources before any code first reads one of these String fields or calls a method here. The
	 * fetched text is then fixed in a static final field for the life of the process.
	 */
	public static final String URL_BILLING_PAGE             = UIHelper.INSTANCE.getResString(R.string.billing_link);

	// Camera Setting
	public static final String CAM_SETTING_DEVICE_NAME = UIHelper.INSTANCE.getResString(R.string.v2_de_name);
	public static final String CAM_SETTING_VIDEO_ADJUSTMENT = UIHelper.INSTANCE.getResString(R.string.v2_cm_hd_video_adjustment);
	public static final String CAM_SETTING_SPEAKER_VOLUME = UIHelper.INSTANCE.getResString(R.string.v2_hd_chime_volume);
	public static final String CAM_SETTING_MOTION_DETECTED = UIHelper.INSTANCE.getResString(R.string.v2_cm_motion_detection);
	public static final String CAM_SETTING_SD_CARD_RECORDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_setting_sdrecording);
	public static final String CAM_SETTING_DOORLOCK_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_doorlock_binding);
	public static final String CAM_SETTING_ROLLER_SHUTTER_BINDING = UIHelper.INSTANCE.getResString(R.string.v2_cm_roller_shutter_binding);
	public static final String CAM_SETTING_WIFI_SETUP = UIHelper.INSTANCE.getResString(R.string.v2_wifi_setup);

	public static final int VOUCHER_LEVEL_SUSPEND           = 0;
	public static final int VOUCHER_LEVEL_BASIC             = 1;
	public static final int VOUCHER_LEVEL_PREMIUM           = 2;
	public static final int VOUCHER_LEVEL_PREMIUM_PLUS      = 3;

	//data is encrypted
	public static final String ISENCRYPTED                  = "_isEncrypted";

	public static final int Z1_PANIC_BEEP_DURATION_SECS     = 180;

	/**
	 * The request codes are distinct (100 to 500), so a permission result callback can tell the
	 * requests apart. The camera pager sends PERMISSION_REQUEST_RECORD_AUDIO and checks for it in
	 * its own result callback.
	 */
	public static final int PERMISSION_REQUEST_CODE_AUDIO_RECORD = 100;
	public static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 200;
	public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;
	public static final int PERMISSION_REQUEST_RECORD_AUDIO = 400;
	public static final int PERMISSION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 500;

	/**
	 * Groups the preference keys that are returned together by getAllSecureSharedPrefKeys. Each
	 * getter returns a string literal, so every call yields the same key.
	 */
	public static class Secure {
		public static String  getSharedPrefKeyUserName(){
			return "com.garlenex.homeportal.us_username";
		}
		public static String  getSharedPrefKeyUserID(){
			return "com.garlenex.homeportal.us_userid";
		}
		public static String  getSharedPrefKeyPassword(){
			return "com.garlenex.homeportal.us_password";
		}
		public static String  getSharedPreKeyFingerprintBindingUserID(){
			return "com.garlenex.homeportal.us_fingerprint_bindinguser";
		}
		public static String getSharePreKeyFingerprintBindingUserLoginInfo() {
			return "com.garlenex.homeportal.us_fingerprint_bindinguser_logininfo";
		}
		public static String getSharePreKeyMacID() {
			return "com.garlenex.homeportal.us_MacID";
		}
		public static String getSharedPrefKeyLastLoginUserName() {
			return "com.garlenex.homeportal.us_lastloginusername";
		}

		/**
		 * Builds a new array on each call, listing all seven Secure keys in declaration order. A
		 * key added to Secure is left out of this array unless it is also added here.
		 */
		public static String[] getAllSecureSharedPrefKeys(){
			String[] SECURESHAREDPREFS = {
					getSharedPrefKeyUserName(),
					getSharedPrefKeyUserID(),
					getSharedPrefKeyPassword(),
					getSharedPreKeyFingerprintBindingUserID(),
					getSharePreKeyFingerprintBindingUserLoginInfo(),
					getSharePreKeyMacID(),
					getSharedPrefKeyLastLoginUserName(),
			};
			return SECURESHAREDPREFS;
		}
	}

	/**
	 * Returns the same string as Secure.getSharedPrefKeyUserName, so both methods address one and
	 * the same preference entry.
	 */
	public static String  getSharedPrefKeyUserName(){
		return "com.garlenex.homeportal.us_username";
	}
	public static String  getSharedPrefKeyRememberUserCheckboxState(){
		return "com.garlenex.homeportal.us_rememberme";
	}
	public static String  getSharedPrefKeySpinnerFragment(){
		return "com.garlenex.homeportal.us_z1home_spinnerfragment";
	}
	public static String  getSharedPrefKeyStartupPage(){
		return "com.garlenex.homeportal.us_startuppage";
	}
	public static String  getSharedPreKeyLoginType(){
		return "com.garlenex.homeportal.us_logintype";
	}
	public static String getShareIsBioLoginActived() {return "com.garlenex.homeportal.us_loginActive"; }
	public static String getSharePreKeyGeoLatKey() {
		// Appends the current MAC id, then removes every colon from the whole key. For example, a
		// MAC id of "AB:CD" gives the suffix "ABCD". Each device therefore gets its own latitude
		// entry, and the key changes whenever getSMacID returns something else.
		return ("com.garlenex.homeportal.us_geo_lat_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
	}
	public static String getSharePreKeyGeoLongKey() {
		// Built the same way as the latitude key but with a different stem. The latitude,
		// longitude and radius stems must stay distinct, or the three values would share one
		// preference entry.
		return ("com.garlenex.homeportal.us_geo_long_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
	}
	public static String getSharePreKeyGeoRadiusKey() {
		return ("com.garlenex.homeportal.us_geo_Radius_" + GlobalInfo.INSTANCE.getSMacID()).replace(":","");
	}

	public static final int LOGIN_FROM_EDITTEXT = 0;
	public static final int LOGIN_FROM_FINGERPRINT = 1;
}
