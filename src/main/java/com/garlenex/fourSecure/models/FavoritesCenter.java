/*
 * Keeps a per-user list of at most five favorite devices and scenes, stored in SharedPreferences
 * as Gson JSON. A single instance comes from getInstace, which loads the saved list once; each
 * later add, remove or refresh edits the in-memory list and then rewrites the whole list to
 * storage. Items are keyed by a Device's sid or a Scene's number, and matching compares only that
 * ID, not the type. After invalidateInstance the next getInstace builds a fresh instance and
 * reloads under the user ID current at that time.
 */
package com.garlenex.fourSecure.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;

public class FavoritesCenter {
  private final String SHARED_PREF_KEY_FAVORITE_ID_ARRAY = "favorite_id_array";

  /**
   * Gson writes these objects by field name, and loadSavedFavoriteListFromDisk reads the keys mID
   * and mType back, so renaming either field would drop saved entries on load.
   */
  public class FavoriteItemType {
    public final static String DEVICE_TYPE = "device";
    public final static String SCENE_TYPE = "scene";

    public FavoriteItemType(String ID, String type) {
      mID = ID;
      mType = type;
    }
    public String mID;
    public String mType;
  }

  private static FavoritesCenter sFavoritesCenter;
  private ArrayList<FavoriteItemType> mFavorites;

  private FavoritesCenter(Context context) {
    SharedPreferences sharedPref = MyApplication.Companion.getInstance().getSharedPreferences(
            GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(),
            Context.MODE_PRIVATE);

    if ( sharedPref != null) {
      //always the latest
      mFavorites = loadSavedFavoriteListFromDisk();
    }
  }
  /**
   * Clears the live list, so a caller still holding the result of getFavorites sees it empty, and
   * drops the singleton so the next getInstace reloads from storage.
   */
  public void invalidateInstance() {
    if (mFavorites != null) {
      mFavorites.clear();
    }
    sFavoritesCenter = null;
  }

  public static synchronized FavoritesCenter getInstace(Context context) {
    if (sFavoritesCenter == null) {
      sFavoritesCenter = new FavoritesCenter(context);
    }

    return sFavoritesCenter;
  }

  /**
   * Does nothing when five items are already saved, the ID is already present, or x is neither a
   * Device nor a Scene; since only those two classes yield an ID, anything reaching the else
   * branch is a Scene.
   */
  public void addToList(Object x) {
    if (isListFull() || isInFavoriteList(x)) {
      return;
    }

    String favorite_ID = getFavoriteID(x);
    if (favorite_ID != null) {
      String itemType;
      if (x.getClass().equals(Device.class)) {
        itemType = FavoriteItemType.DEVICE_TYPE;
      } else {
        itemType = FavoriteItemType.SCENE_TYPE;
      }
      mFavorites.add(new FavoriteItemType(favorite_ID, itemType));

      writeToSharedPref();
    }
  }

  /**
   * Removes the first entry whose ID matches, whatever its type, and writes to storage only when
   * something was removed.
   */
  public void removeFromList(Object x) {
    String xid = getFavoriteID(x);
    if (xid != null) {
      FavoriteItemType foundID = null;
      for (FavoriteItemType item : mFavorites) {
        if ((xid.equals(item.mID) )) {
          foundID = item;
          break;
        }
      }

      if (foundID != null) {
        mFavorites.remove(foundID);
        writeToSharedPref();
      }
    }
  }

  /**
   * commit writes synchronously, so the stored list is current when this returns.
   */
  private void writeToSharedPref() {
    SharedPreferences sharedPref = MyApplication.Companion.getInstance().getSharedPreferences(
            GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    Gson gson = new Gson();
    String json = gson.toJson(mFavorites);

    editor.putString(favoriteKey(), json);
    editor.commit();

    LogUtils.INSTANCE.d("climax.4secure", "add favorite key =  " + favoriteKey());
  }

  private void clearSharedPref() {
    SharedPreferences sharedPref = MyApplication.Companion.getInstance().getSharedPreferences(
            GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    if (sharedPref.contains(favoriteKey())) {
      editor.remove(favoriteKey());
    }
    editor.commit();
  }

  /**
   * Example: a user ID of 42 gives the key favorite_id_array_42, so each user keeps a separate
   * list inside one preferences file.
   */
  private String favoriteKey() {
    return SHARED_PREF_KEY_FAVORITE_ID_ARRAY + "_" + GlobalInfo.INSTANCE.getSUserID();
  }

  public boolean isInFavoriteList(Object x) {
    String xid = getFavoriteID(x);
    if (xid != null) {
      for (FavoriteItemType item : mFavorites) {
        if ((xid.equals(item.mID) )) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isListFull() {
    return mFavorites.size() >= 5;
  }

  private ArrayList<FavoriteItemType> loadSavedFavoriteListFromDisk() {

    ArrayList<FavoriteItemType> results = new ArrayList<FavoriteItemType>();

    SharedPreferences sharedPref = MyApplication.Companion.getInstance().getSharedPreferences(
            GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(),
            Context.MODE_PRIVATE);
    Gson gson = new Gson();
    String json = sharedPref.getString(favoriteKey(), "");
    LogUtils.INSTANCE.d("climax.4secure", "load favorite key =  " + favoriteKey());

    ArrayList temp;
    if (!json.equals("")) {
      // Parsing into a raw ArrayList makes Gson produce LinkedTreeMap elements rather than
      // FavoriteItemType, which is why each entry is read back key by key below.
      temp = gson.fromJson(json, ArrayList.class);
    } else {
      temp = new ArrayList();
    }

    if (temp.size() == 0) {
      return results;
    }

    for (Object obj : temp) {
      LinkedTreeMap map = (LinkedTreeMap) obj;

      Iterator mapIterator = map.keySet().iterator();
      String id = null;
      String type = null;
      while (mapIterator.hasNext()) {
        String key = (String) mapIterator.next();
        String value = (String) map.get(key);
        if (key.equals("mID")) {
          id = value;
        } else if (key.equals("mType")) {
          type = value;
        }
      }

      // Entries lacking either mID or mType are skipped instead of failing the whole load.
      if (id != null && type != null) {
        FavoriteItemType addItem = new FavoriteItemType(id, type);
        results.add(addItem);
      }
    }

    return results;
  }

  /**
   * x must not be null, since getClass is called on it; the class must match exactly, so
   * subclasses of Device or Scene also return null.
   */
  public static String getFavoriteID(Object x) {
    if (x.getClass().equals(Device.class)) {
      return ((Device) x).getSid();
    } else if (x.getClass().equals(Scene.class)) {
      return ((Scene) x).getMNo();
    } else {
      return null;
    }
  }

  /**
   * Entries are collected first and removed afterwards because removing while iterating mFavorites
   * would throw ConcurrentModificationException; storage is rewritten even when nothing was
   * removed.
   */
  public void refreshListAgainstDeviceList() {
    ArrayList<FavoriteItemType> toBeRemoved = new ArrayList<FavoriteItemType>();
    //remove from saved favorite list if device is no longer in device list
    for (FavoriteItemType item : mFavorites) {
      if (item.mType.equals(FavoriteItemType.DEVICE_TYPE)) {
        if (DevicesCenter.getInstace().getDeviceBySID(item.mID) == null) {
          toBeRemoved.add(item);
        }
      }
    }

    //remove those non-existing devices from favorite list, and save again
    mFavorites.removeAll(toBeRemoved);
    writeToSharedPref();
  }

  public void refreshListAgainstSceneList() {
    ArrayList<FavoriteItemType> toBeRemoved = new ArrayList<FavoriteItemType>();
    //remove from saved favorite list if scene is no longer in scene list
    for (FavoriteItemType item : mFavorites) {
      if (item.mType.equals(FavoriteItemType.SCENE_TYPE)) {
        if (ScenesCenter.Companion.getInstace().getSceneBySceneNo(item.mID) == null) {
          toBeRemoved.add(item);
        }
      }
    }

    //remove those non-existing scenes from favorite list, and save again
    mFavorites.removeAll(toBeRemoved);
    writeToSharedPref();
  }


  /**
   * Returns the live list, not a copy; edits made through it are not saved until another method
   * writes to storage.
   */
  public ArrayList<FavoriteItemType> getFavorites() {
    return mFavorites;
  }
}
