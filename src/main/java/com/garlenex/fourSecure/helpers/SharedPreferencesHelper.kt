/*
 * Persists login, credential, fingerprint, startup-page and per-panel settings as typed key/value
 * pairs in Android SharedPreferences. Every accessor opens a preferences file through the private
 * getSharedPreferences helper and builds a key. It then either reads with a caller-supplied
 * default or writes with apply(). Most entries live in the file named by
 * GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, under keys obtained from Constants. The SCAIP flag and
 * the emergency phone live in a separate file. Some keys are built from GlobalInfo.sUserID and
 * GlobalInfo.sMacID, so those globals must hold the intended user and panel before the matching
 * put, get or remove is called.
 */
package com.garlenex.fourSecure.helpers

import android.content.Context
import android.content.SharedPreferences

import com.garlenex.fourSecure.GlobalInfo

import java.lang.ref.WeakReference

class SharedPreferencesHelper(private val context: Context) {

    /**
     * File mode passed to every getSharedPreferences call; nothing in this class changes it.
     */
    private var mode = 0

    /**
     * Name of the second preferences file, used only by the SCAIP enable flag and emergency phone
     * accessors.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    /**
     * ENABLED and EMERGENCY are key prefixes, each joined with "_" and the current
     * GlobalInfo.sMacID so that every panel gets its own value.
     */
    private val ENABLED = "enabled"
    private val EMERGENCY = "emergency"

    /**
     * apply() updates the in-memory copy at once and saves to disk asynchronously, so a following
     * getLoginType already sees the new value.
     */
    fun putLoginType(loginType: Int) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPreKeyLoginType()

        pref.edit().putInt(valueKey, loginType).apply()
    }

    /**
     * Returns defValue when no login type has been stored under this key yet.
     */
    fun getLoginType(defValue: Int): Int {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPreKeyLoginType()

        return pref.getInt(valueKey, defValue)
    }

    /**
     * Pairs with getFingerprintBindingUser; both resolve the same Constants.Secure key, so the
     * value round-trips unchanged.
     */
    fun putFingerprintBindingUser(fingerprintBindingUser: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPreKeyFingerprintBindingUserID()

        pref.edit().putString(valueKey, fingerprintBindingUser).apply()
    }

    fun getFingerprintBindingUser(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPreKeyFingerprintBindingUserID()

        return pref.getString(valueKey, defValue)
    }

    /**
     * The key is the user ID with the MAC suffix appended, so each user has a separate panel MAC
     * entry; getPanelMacByUserID finds it only when given the same userID.
     */
    fun putPanelMacByUserID(userID: String, panelMac: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = userID + Constants.Secure.getSharePreKeyMacID()

        pref.edit().putString(valueKey, panelMac).apply()
    }

    fun getPanelMacByUserID(userID: String, defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = userID + Constants.Secure.getSharePreKeyMacID()

        return pref.getString(valueKey, defValue)
    }

    /**
     * Overwrites any earlier name; only the most recent login name is kept.
     */
    fun putLastLoginUserName(lastUserName: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyLastLoginUserName()

        pref.edit().putString(valueKey, lastUserName).apply()
    }

    fun getLastLoginUserName(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyLastLoginUserName()

        return pref.getString(valueKey, defValue)
    }

    /**
     * Only a boolean flag is stored here; the matching getter falls back to defValue until the
     * first put.
     */
    fun putIsBioLoginActived(isActived: Boolean) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getShareIsBioLoginActived()

        pref.edit().putBoolean(valueKey, isActived).apply()
    }

    fun getIsBioLoginActived(defValue: Boolean): Boolean {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getShareIsBioLoginActived()

        return pref.getBoolean(valueKey, defValue)
    }

    /**
     * Mirrors the remember-user checkbox state so that it can be restored on the next launch.
     */
    fun putIsUserRemembered(isRemembered: Boolean) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyRememberUserCheckboxState()

        pref.edit().putBoolean(valueKey, isRemembered).apply()
    }

    fun getIsUserRemembered(defValue: Boolean): Boolean {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyRememberUserCheckboxState()

        return pref.getBoolean(valueKey, defValue)
    }

    /**
     * Stores the string exactly as passed; no transformation happens in this method.
     */
    fun putPassword(password: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyPassword()

        pref.edit().putString(valueKey, password).apply()
    }

    fun getPassword(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyPassword()

        return pref.getString(valueKey, defValue)
    }

    /**
     * Stored under the key from Constants.getSharedPrefKeyUserName as one serialized string;
     * getCredentialMap reads back the same key.
     */
    fun putCredentialMap(credentialMap: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyUserName()

        pref.edit().putString(valueKey, credentialMap).apply()
    }

    fun getCredentialMap(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyUserName()

        return pref.getString(valueKey, defValue)
    }

    /**
     * The whole map travels as one string, so callers serialize it before the put and parse it
     * after the get.
     */
    fun putUserIDMap(userIDMap: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyUserID()

        pref.edit().putString(valueKey, userIDMap).apply()
    }

    fun getUserIDMap(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharedPrefKeyUserID()

        return pref.getString(valueKey, defValue)
    }

    /**
     * Same single-string storage as the other maps, under the fingerprint login-info key.
     */
    fun putFingerprintMap(fingerprintMap: String) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo()

        pref.edit().putString(valueKey, fingerprintMap).apply()
    }

    fun getFingerprintMap(defValue: String): String {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo()

        return pref.getString(valueKey, defValue)
    }

    /**
     * Key example: with startup-page key K, user "u1" and MAC "m1", the key is "K_u1_m1", so each
     * user and panel pair keeps its own index.
     */
    fun putStartupIndex(index: Int) {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID

        pref.edit().putInt(valueKey, index).apply()
    }

    /**
     * Builds the key from the globals as they are now; if they changed since putStartupIndex, a
     * different key results and defValue comes back.
     */
    fun getStartupIndex(defValue: Int): Int {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID

        return pref.getInt(valueKey, defValue)
    }

    /**
     * Uses commit(), which writes synchronously on the calling thread, unlike the apply() used
     * elsewhere; a missing key leaves the file unchanged.
     */
    fun removeStartupIndex() {
        val pref = getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID)
        val valueKey = Constants.getSharedPrefKeyStartupPage() + "_" + GlobalInfo.sUserID + "_" + GlobalInfo.sMacID

        pref.edit().remove(valueKey).commit()
    }

    /**
     * Keyed by panel MAC only, so every user on the same panel shares one flag in the separate
     * file.
     */
    fun putSCAIPEnable(enable: Boolean) {
        val pref = getSharedPreferences(SHARED_PREFERENCES)
        val valueKey = ENABLED + "_" + GlobalInfo.sMacID

        pref.edit().putBoolean(valueKey, enable).apply()
    }

    fun getSCAIPEnable(defValue: Boolean): Boolean {
        val pref = getSharedPreferences(SHARED_PREFERENCES)
        val valueKey = ENABLED + "_" + GlobalInfo.sMacID

        return pref.getBoolean(valueKey, defValue)
    }

    /**
     * Stored per panel MAC in the separate file, just like the SCAIP flag.
     */
    fun putEmergencyPhone(phone: String) {
        val pref = getSharedPreferences(SHARED_PREFERENCES)
        val valueKey = EMERGENCY + "_" + GlobalInfo.sMacID

        pref.edit().putString(valueKey, phone).apply()
    }

    fun getEmergencyPhone(defValue: String): String {
        val pref = getSharedPreferences(SHARED_PREFERENCES)
        val valueKey = EMERGENCY + "_" + GlobalInfo.sMacID

        return pref.getString(valueKey, defValue)
    }

    /**
     * Android returns the same SharedPreferences instance for a given file name within the
     * process, so calling this on every access reuses one cached object per file.
     */
    private fun getSharedPreferences(prefKey: String): SharedPreferences {
        val contextRef = WeakReference<Context>(context)
        return contextRef.get()!!.getSharedPreferences(prefKey, mode)
    }

}
