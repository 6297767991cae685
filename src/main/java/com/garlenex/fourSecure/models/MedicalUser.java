/*
 * Holds one medical user's profile read from a JSON object. All seven keys are required; the first
 * missing one ends parsing with a logged JSONException, leaving it and later fields null. Getters
 * then replace any null with an empty string, store it, and append a note to mDebugString.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;

import com.garlenex.fourSecure.helpers.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalUser {

  @NonNull
  public String mDebugString = "";
  private JSONObject mJsonData;

  private String mName;
  private String mMac;
  private String mSex;
  private String mAge;
  private String mHeight;
  private String mUserID;
  private String mExtension;


  public MedicalUser (JSONObject jsonObject){
    mJsonData = jsonObject;

    try {

      // Order matters: if name is missing, mac through extension are never read.
      mName = mJsonData.getString("name");
      mMac = mJsonData.getString("mac");
      mSex = mJsonData.getString("sex");
      mAge = mJsonData.getString("age");
      mHeight = mJsonData.getString("height");
      mUserID = mJsonData.getString("user");
      mExtension = mJsonData.getString("extension");

    } catch (JSONException e) {
      LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
    }
  }

  public void setmName(String mName) {
    this.mName = mName;
  }

  public void setmMac(String mMac) {
    this.mMac = mMac;
  }

  public void setmSex(String mSex) {
    this.mSex = mSex;
  }

  public void setmAge(String mAge) {
    this.mAge = mAge;
  }

  public void setmHeight(String mHeight) {
    this.mHeight = mHeight;
  }

  public void setUserID(String mName) {
    this.mUserID = mName;
  }

  public void setmExtension(String mName) {
    this.mExtension = mName;
  }

  /**
   * Because the empty string is stored, the null note is added only on the first call; later calls
   * return the same empty string.
   */
  public String getmName() {
    if (mName == null) {
      mName = "";
      mDebugString = mDebugString + "mName == null\n";
    }
    return mName;
  }

  public String getmMac() {
    if (mMac == null) {
      mMac = "";
      mDebugString = mDebugString + "mMac == null\n";
    }
    return mMac;
  }

  public String getmSex() {
    if (mSex == null) {
      mSex= "";
      mDebugString = mDebugString + "mSex == null\n";
    }
    return mSex;
  }

  public String getmAge() {
    if (mAge == null) {
      mAge = "";
      mDebugString = mDebugString + "mAge == null\n";
    }
    return mAge;
  }

  public String getmHeight() {
    if (mHeight == null) {
      mHeight = "";
      mDebugString = mDebugString + "mHeight == null\n";
    }
    return mHeight;
  }

  public String getmUserID() {
    if (mUserID == null) {
      mUserID = "";
      mDebugString = mDebugString + "mUserID == null\n";
    }
    return mUserID;
  }

  public String getmExtension() {
    if (mExtension == null) {
      mExtension = "";
      mDebugString = mDebugString + "mExtension == null\n";
    }
    return mExtension;
  }
}
