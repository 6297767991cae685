/*
 * Holds one medical device parsed from JSON together with its Measurement records, each parsed
 * with this device's type string. doNotUpdate clears mShouldUpdate and, for a nonzero count,
 * starts a 15-second daemon timer whose task calls canUpdate to restore it. Getters fill missing
 * fields with defaults and record each null once in mDebugString.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;

import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medical {

  @NonNull
  public String mDebugString = "";
  private JSONObject mJsonData;

  public int mUserInteractedTimesLeft = 0;
  public boolean mShouldUpdate = true;
  private Timer mWaitForCommandFinishTimer;

  private String mArea;
  private String mZone;
  private String mType;
  private String mName;
  private String mSid;
  private ArrayList<Measurement> mMeasurements = new ArrayList<Measurement>();

  /**
   * The five fields are required and read in order; the first missing key stops parsing, leaving
   * later fields null and the measurement list empty or holding only records parsed before the
   * failure.
   */
  public Medical(JSONObject jsonObject) {
    mJsonData = jsonObject;

    try {
      mArea = mJsonData.getString("area");
      mZone = mJsonData.getString("zone");
      mType = mJsonData.getString("type");
      mName = mJsonData.getString("name");
      mSid = mJsonData.getString("device_id");

      mMeasurements = new ArrayList<Measurement>();

      JSONArray jsonarray = mJsonData.getJSONArray("measurement");

      for (int i = 0; i < jsonarray.length(); i++) {
        JSONObject obj = (JSONObject)jsonarray.get(i);
        Measurement measureData = new Measurement(obj, mType);

        mMeasurements.add(measureData);
      }

    } catch (JSONException e) {
      LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
    }
  }

  public void setZone(String zone) {
    mZone = zone;
  }

  public void setArea(String area) {
    mArea = area;
  }

  public void setSid(String sid) {
    mSid = sid;
  }

  public void setName(String name) {
    mName = name;
  }

  public void setType(String type) {
    mType = type;
  }

  public void doNotUpdate(int numberOfRounds) {
    /*
     * stop updating this Medical for the given number of rounds;
     * updates are enabled again after a 15 second timer.
     * if 0, updates stay off until enabled again.
     * */

    mShouldUpdate = false;

    // With 0 no timer starts and mUserInteractedTimesLeft keeps its old value; a timer started by
    // an earlier call is not cancelled here and still re-enables updates when it fires.
    if (numberOfRounds == 0) {
      LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " doNotUpdate forever ");
      return;
    }

    // This class only stores and later resets the count; re-enabling is driven by the timer, not
    // by counting rounds.
    mUserInteractedTimesLeft = numberOfRounds;


    // Cancelling the previous timer restarts the 15-second window from this call, so repeated
    // calls extend the pause.
    if (mWaitForCommandFinishTimer != null) {
      mWaitForCommandFinishTimer.cancel();
      mWaitForCommandFinishTimer = null;

      LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " cancels WaitForCommandFinishTimerTask ");
    }

    mWaitForCommandFinishTimer = new Timer(true);

    class WaitForCommandFinishTimerTask extends TimerTask {
      public void run() {
        LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " finishes WaitForCommandFinishTimerTask ");

        canUpdate();

        // Cancelling after the task runs ends the timer thread; clearing the field lets the next
        // doNotUpdate start fresh.
        if (mWaitForCommandFinishTimer != null) {
          mWaitForCommandFinishTimer.cancel();
          mWaitForCommandFinishTimer = null;
        }
      }
    }

    // can only wait forever manually
    int EXPIRE_TIME_IN_MS = 15 * 1000;
    mWaitForCommandFinishTimer.schedule(new WaitForCommandFinishTimerTask(), EXPIRE_TIME_IN_MS );
    LogUtils.INSTANCE.d("climax.4secure", mName + " / zone:" + mZone + " starts WaitForCommandFinishTimerTask ");
  }

  private void canUpdate() {
    mShouldUpdate = true;
    mUserInteractedTimesLeft = 0;
  }

  /**
   * The default is stored, so the note is appended only on the first call; name, area, zone and
   * sid default to 0, type to an empty string.
   */
  public String getName() {
    if (mName == null) {
      mName = "0";
      mDebugString = mDebugString + "mName == null\n";
    }
    return mName;
  }

  public String getType() {
    if (mType == null) {
      mType = "";
      mDebugString = mDebugString + "mType == null\n";
    }
    return mType;
  }

  public String getArea() {
    if (mArea == null) {
      mArea = "0";
      mDebugString = mDebugString + "area == null\n";
    }
    return mArea;
  }

  public String getZone() {
    if (mZone == null) {
      mZone = "0";
      mDebugString = mDebugString + "zone == null\n";
    }

    return mZone;
  }

  public String getSid() {
    if (mSid == null) {
      mSid = "0";
      mDebugString = mDebugString + "mSid == null\n";
    }
    return mSid;
  }

  public ArrayList<Measurement> getmMeasurements() {
    return mMeasurements;
  }

  /**
   * Returns the first measurement whose user matches Userid ignoring case, or that has a taken
   * date, regardless of user. Example: with records for user a and a pvt record, asking for b
   * returns the pvt record; an empty list or no match gives null.
   */
  public Measurement getMeasureData(String Userid) {
    if(!mMeasurements.isEmpty()) {
      for (int i = 0; i < mMeasurements.size(); i++) {
        Measurement tempMeasure = mMeasurements.get(i);
        //measure the user data
        if ( (tempMeasure.getmUser() != null && tempMeasure.getmUser().compareToIgnoreCase(Userid) == 0 ) ||
          ( tempMeasure.getmTakenLatestDate() != null ))
         return tempMeasure;
      }
    }
    else
      return null;

    return null;
  }
 }
