/*
 * Holds a user's account details and preferred date format as public fields set by the
 * constructor.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

public class UserInfo {

    /**
     * Private, so every instance comes from the six-value constructor.
     */
    private UserInfo(){}

    public UserInfo(String userId, String dealerId, String mailAddress, String mobilePhone, String name, int dateFormat) {
        mUserID = userId;
        mDealerID = dealerId;
        mMailAddress = mailAddress;
        mMobilePhone = mobilePhone;
        mName = name;
        mDateFormat = dateFormat;
    }

    public String mUserID;
    public String mDealerID;
    public String mMailAddress;
    public String mMobilePhone;
    public String mName;
    public int mDateFormat;
}
