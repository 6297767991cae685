/*
 * Holds one event record as mutable string fields plus optional image and video string arrays, and
 * derives values from them: the date and time halves of mTime, whether media or location is
 * present, and the image list narrowed to the capture id. It implements Serializable, and its
 * fields are strings, string arrays and booleans. The companion keeps numeric media request codes.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

class Event(
    var mEventType: String = "",
    var mTime: String = "",
    var mEventTime: String = "",
    var mMediaType: String = "",
    var mDeviceType: String = "",
    var mJpg_list: Array<String>? = null,
    var mVideo_list: Array<String>? = null,
    var mArea: String = "",
    var mZone: String = "",
    var mName: String = "",
    var mCIDSource: String = "",
    var mMediaRequestType: String = "",
    var mRead: String = "",
    var mID: String = "",
    var mCaptureID: String = "",
    var mIsCaptureID: Boolean = false,
    var mBaseID: String = "",
    var mcidCode: String = "",
    var mUser: String = "",
    var mUserTrans: String = "",
    var mCidTrans: String = "",
    var mAreaTrans: String = "",

    var mLatitude: String = "",
    var mLongitude: String = "",
    var mIsAlarm: Boolean = false
) : Serializable {



    /**
     * Splits mTime on each single space and drops trailing empty pieces, so "A B" gives "A"; an
     * empty mTime leaves no pieces and returns "" unchanged.
     */
    fun date(): String {
        val splits = mTime.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (splits.isNotEmpty()) splits[0] else mTime
    }

    /**
     * For "A B" this returns "B"; with no space, the whole mTime comes back, which is the same
     * value date() returns.
     */
    fun time(): String {
        val splits = mTime.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (splits.size > 1) splits[1] else mTime
    }

    /**
     * Only the first entry is checked for emptiness, while getImageCount counts every entry,
     * including empty ones.
     */
    fun hasImage() = mJpg_list != null && mJpg_list!!.isNotEmpty() && mJpg_list!![0].isNotEmpty()

    fun getImageCount() = if (mJpg_list != null) mJpg_list!!.size else 0

    fun hasVideo() = mVideo_list != null && mVideo_list!!.isNotEmpty() && mVideo_list!![0].isNotEmpty()
    /**
     * Both coordinates must be non-empty strings; their contents are not parsed.
     */
    fun hasGeoData() = mLongitude!!.isNotEmpty() && mLatitude!!.isNotEmpty()

    // media (capture) events carry the event type "media"
    fun isMediaEvent() = mEventType == "media"
    /**
     * Computed on each read, so it follows later changes to mDeviceType.
     */
    val mMediaDeviceType: String get() = mDeviceType
    /**
     * Builds a new ArrayList on each call, so callers can change it without touching mJpg_list; a
     * null array yields an empty list.
     */
    fun jpegList(): ArrayList<String> = mJpg_list?.toCollection(ArrayList()) ?: ArrayList()
    // with an image tree, the event's own pictures sit under its capture id
    fun jpgEventList(): ArrayList<String> = if (mCaptureID.isEmpty()) jpegList() else jpegList().filterTo(ArrayList()) { it.contains(mCaptureID) }
    /**
     * Builds a new ArrayList on each call, so callers can change it without touching mVideo_list;
     * a null array yields an empty list.
     */
    fun videoList(): ArrayList<String> = mVideo_list?.toCollection(ArrayList()) ?: ArrayList()
    /**
     * Other classes can read these codes, but only Event can reassign them; mMediaRequestType is a
     * String, so it must be converted before it is compared with them.
     */
    companion object {
        var MEDIA_REQUEST_TYPE_ALARM_IMAGE = 1
            private set
        var MEDIA_REQUEST_TYPE_REQ_IMAGE = 2
            private set
        var MEDIA_REQUEST_TYPE_ALARM_VIDEO = 11
            private set
        var MEDIA_REQUEST_TYPE_REQ_VIDEO = 12
            private set
        var MEDIA_REQUEST_TYPE_ALARM_TIMELAPSE = 13
            private set
        var MEDIA_REQUEST_TYPE_SENSOR_GET_TEMP = 14
            private set
        // CID event codes of camera media events
        var MEDIA_REQUEST_TYPE_CAMERA_VIDEO_CLIP = 3457
            private set
        var MEDIA_REQUEST_TYPE_CAMERA_TIME_LAPSE = 3158
            private set

    }

}
