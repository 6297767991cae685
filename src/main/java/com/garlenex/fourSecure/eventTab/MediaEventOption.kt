/*
 * Carries what the media event page needs: request type, optional date, time, device id, device
 * type and the lists of image and video files. Each of the three init methods fills a different
 * subset of the fields. The rest keep their defaults: unknown type, no date, and empty strings and
 * lists.
 */
package com.garlenex.fourSecure.eventTab

import com.garlenex.fourSecure.models.Event

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// "yyyy-MM-dd" + "HH:mm:ss" as the server sends them
fun getDateFromString(date: String, time: String): Date? {
    return try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("$date $time")
    } catch (e: ParseException) {
        null
    }
}

// What MediaEventFragment shows: the media of one device ("area_zone") around one time
class MediaEventOption : Serializable {
    var mRequestType: Int = EN_APP_REQ_UNKNOWN
    var mDate: Date? = null
    var mTime: String = ""
    var mDeviceID: String = ""
    var mDeviceType: String = ""
    var imgList: ArrayList<String> = ArrayList()
    var videoList: ArrayList<String> = ArrayList()

    /**
     * Does not touch mDate, so on a new option the page header shows only the time.
     */
    fun initWithDate(requestType: Int, time: String, deviceID: String) {
        mRequestType = requestType
        mTime = time
        mDeviceID = deviceID
    }

    fun initFromIpCamEvent(event: Event) {
        // A request type that is not a number falls back to EN_APP_REQ_UNKNOWN.
        mRequestType = event.mMediaRequestType.toIntOrNull() ?: EN_APP_REQ_UNKNOWN
        mDate = getDateFromString(event.date(), event.time())
        mTime = event.time()
        mDeviceID = event.mArea + "_" + event.mZone
        mDeviceType = event.mDeviceType
        imgList = event.jpegList()
        videoList = event.videoList()
    }

    /**
     * Leaves mDeviceID as it is; on a new option it stays empty, which parseCaptures treats as any
     * device.
     */
    fun initFromDate(date: Date?, time: String, deviceType: String) {
        mDate = date
        mTime = time
        mDeviceType = deviceType
    }

    fun hasMedia() = imgList.isNotEmpty() || videoList.isNotEmpty()

    companion object {
        const val EN_APP_REQ_UNKNOWN = 0
    }
}
