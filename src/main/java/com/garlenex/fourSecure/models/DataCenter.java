/*
 * Declares only callback contracts and holds no state: DataService lets a caller drop its instance
 * and request a data update, with or without a CommandFragment, and OnDataCenterUpdatedListener
 * receives the outcome as success, success for control, or failure.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garlenex.fourSecure.command.CommandFragment;

import org.json.JSONObject;

public abstract class DataCenter {
  public interface DataService {

    void invalidateInstance();

    void requestDataUpdate(@Nullable JSONObject dataObject, @NonNull OnDataCenterUpdatedListener listener);

    void requestDataUpdate(@Nullable JSONObject dataObject, @NonNull CommandFragment commandFragment, @NonNull OnDataCenterUpdatedListener listener, boolean b);
  };

  public interface OnDataCenterUpdatedListener {
    void onDataUpdatedSuccessful();
    void onDataUpdatedSuccessfulForControl();
    void onDataUpdatedFailed();
  };
}
