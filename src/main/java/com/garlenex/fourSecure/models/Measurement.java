/*
 * Parses one reading record from a JSON object, choosing which keys to read by the device type
 * string passed in. The user and name keys are optional, but each device-type group reads its keys
 * unconditionally, so a missing key throws JSONException, which is logged, and every field after
 * it stays null. Getters return the stored strings unchanged, including null for groups that did
 * not apply.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;

import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Measurement {

  @NonNull
  public String mDebugString = "";
  private JSONObject mJsonData;

  public int mUserInteractedTimesLeft = 0;
  public boolean mShouldUpdate = true;
  private Timer mWaitForCommandFinishTimer;

  private String mUser;
  private String mName;


  private String mSystolic;
  private String mDiastolic;
  private String mPulse;
  private String mBp_Data;


  private String mGlucose_type;
  private String mGlucose;
  private String mBg_Data;//BG device taken date information


  private String mTemperature;
  private String mTemperatureLatestDate;


  private String mWeight;
  private String mBMI;
  private String mWeightLatestDate;

  private String mTakenLatestDate;

  public Measurement (JSONObject jsonObject, String device_type){
    mJsonData = jsonObject;

    try {

      if (mJsonData.has("user")) {
        mUser = mJsonData.getString("user");
      }

      if (mJsonData.has("name")) {
        mName = mJsonData.getString("name");
      }

      // A device_type.bgpm type matches both this check and isBGDevice, so such a record fills
      // both the blood-pressure and glucose fields; these two checks ignore case, e.g.
      // DEVICE_TYPE.BPM also matches.
      if (isBPDevice(device_type)){
         mSystolic = mJsonData.getString("systolic");
         mDiastolic = mJsonData.getString("diastolic");
         mPulse = mJsonData.getString("pulse");
         mBp_Data = mJsonData.getString("bp_datetime");
      }
      if (isBGDevice(device_type)){
        mGlucose_type = mJsonData.getString("glucose_ty");
        mGlucose = mJsonData.getString("glucose");
        mBg_Data = mJsonData.getString("bs_datetime");
      }
      // Unlike the two checks above, this and the following type comparisons are case-sensitive.
      if (device_type.equals("device_type.ear_thermometer")){
        mTemperature = mJsonData.getString("body_temperature");
        mTemperatureLatestDate = mJsonData.getString("tp_datetime");
      }
      if (device_type.equals("device_type.weight_scale")){
        mWeight = mJsonData.getString("weight");
        mBMI = mJsonData.getString("bmi");
        mWeightLatestDate = mJsonData.getString("wh_datetime");
      }

      // Only this type sets mTakenLatestDate, which Medical.getMeasureData accepts as a match for
      // any user.
      if (device_type.equals("device_type.pvt")){
        mTakenLatestDate = mJsonData.getString("pvt_datetime");
      }

    } catch (JSONException e) {
      LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
    }

  }

  /**
   * Package-private; true for the two types whose records carry blood-pressure keys.
   */
  boolean isBPDevice(String medicalDeviceType) {

    return medicalDeviceType.compareToIgnoreCase("device_type.bpm") == 0 ||
           medicalDeviceType.compareToIgnoreCase("device_type.bgpm") == 0;
  }

  boolean isBGDevice(String medicalDeviceType) {

    return medicalDeviceType.compareToIgnoreCase("device_type.bgm") == 0 ||
            medicalDeviceType.compareToIgnoreCase("device_type.bgpm") == 0;
  }

  public void setmUser(String user) {
    mUser = user;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getmUser()
  {
    return mUser;
  }
  public String getmName() {
    return mName;
  }

  public String getmSystolic() {
    return mSystolic;
  }

  public String getmDiastolic() {
    return mDiastolic;
  }

  public String getmPulse() {
    return mPulse;
  }

  public String getmBp_Data() {
    return mBp_Data;
  }

  public String getmGlucose_type() {
    return mGlucose_type;
  }

  public String getmGlucose() {
    return mGlucose;
  }

  public String getmBg_Data() {
    return mBg_Data;
  }

  public String getmTemperature() {
    return mTemperature;
  }

  public String getmTemperatureLatestDate() {
    return mTemperatureLatestDate;
  }

  public String getmWeight() {
    return mWeight;
  }

  public String getmWeightLatestDate() {
    return mWeightLatestDate;
  }

  public String getmBMI() {
    return mBMI;
  }

  public String getmTakenLatestDate() {
    return mTakenLatestDate;
  }

}
