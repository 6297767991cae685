/*
 * Mutable holder for the values gathered during user registration. Most text fields default to
 * empty strings, the nullable ones default to null, the language defaults to English and the
 * notice flag defaults to "0". toString prints every field on its own line.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.register.Language

class RegisterUser {

    var mUserID = ""
    var mUserPW = ""
    var mUserConfirmPW = ""
    var mEmail = ""
    var mCountryCode = ""
    var mMobile = ""
    /**
     * These nullable fields print as "null" in toString until they are set.
     */
    var mLandline: String? = null
    var mFirstName: String? = null
    var mLastName: String? = null
    var mStreetAddress: String? = null
    var mState: String? = null
    var mZipCode: String? = null
    var mLanguage = Language.English
    var mMac4 = ""
    var mMac5 = ""
    var mMac6 = ""
    var mPanelName = ""
    /**
     * Kept as a string, not a number or boolean.
     */
    var mNotice = "0"

    /**
     * The language is printed through its value property, not its enum name.
     */
    override fun toString(): String {
        return "UserID = " + mUserID + "\nUserPassword = " + mUserPW +
                "\nConfirmPassword = " + mUserConfirmPW + "\nEmail = " + mEmail +
                "\nCountryCode = " + mCountryCode + "\nMobile = " + mMobile + "\nLandline = " +
                mLandline + "\nFirstName = " + mFirstName + "\nLastName = "+ mLastName +
                "\nStreetAddress = "+ mStreetAddress + "\nState = "+ mState +
                "\nZipCode = " + mZipCode + "\nLanguage = " + mLanguage.value +
                "\nMac 4 = " + mMac4 + "\nMac 5 = " + mMac5 + "\nMac 6 = " + mMac6 + "\nNotice = " + mNotice + "\n"
    }

}
