/*
 * Fetches the announcement list from the home portal service and caches it per user in shared
 * preferences. A caller uses the single instance to call requestUpdate, which runs the network
 * request in update and then compares the result with the cached list for the current user. On a
 * successful compare, read flags are carried over from the cache by id. requestUpdate never writes
 * the cache, so the caller must pass the list to saveAnnouncements to persist it.
 */
package com.garlenex.fourSecure.announcementTab

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Holds the application context, not an activity, so the single instance does not keep a screen
 * alive.
 */
class AnnouncementsManager private constructor(private val contextRef: Context) {
    interface OnUpdateListener {
        /**
         * shouldUpdate is true when nothing was cached for this user or the fetched list differs
         * from the cached one.
         */
        fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>)
    }

    companion object {
        private var mInstance: AnnouncementsManager? = null
        /**
         * Always stores context.applicationContext, whichever context the first caller passes.
         */
        fun instance(context: Context) : AnnouncementsManager {
            if (mInstance == null) {
                synchronized(this) {
                    mInstance = AnnouncementsManager(context.applicationContext)
                }
            }

            return mInstance!!
        }
    }

    /**
     * The class name doubles as the preferences file name.
     */
    private val KEY_PREF = AnnouncementsManager::class.java.name
    private val KEY_ANNOUNCEMENT_LIST = "announcement_list"
    private val mRequestQueue by lazy { Volley.newRequestQueue(contextRef) }
    private val mSharedPreferences: SharedPreferences by lazy {
        contextRef.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE)
    }

    /**
     * If the request fails and nothing is cached, the fallback is an empty list while oldData is
     * null, so the listener gets onUpdated(true, []).
     */
    fun requestUpdate(listener: OnUpdateListener?) {
        update { newData ->
            val oldData = restoreAnnouncements()
            if (oldData == null) {
                listener?.onUpdated(true, newData)
            }
            else {
                // Copy read flags before comparing, so newData carries the user's read state into
                // the comparison and to the listener.
                setHasReadAnnouncement(newData, oldData)
                listener?.onUpdated((newData != oldData), newData)
            }
        }
    }

    /**
     * The callback runs only when result is "true" and data is present, or on a network error; any
     * other response calls nothing back.
     */
    private fun update(updateDataListener: ((ArrayList<Announcement>) -> Unit)) {
        val command = HomePortalCommands.NOTICE_SERVICE
        val url = UIHelper.getResString(R.string.base_url) + command
        val request = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->
            val resposeJSONObject = JSONObject(response)
            if (resposeJSONObject.has("result") && resposeJSONObject.getString("result") == "true") {
                if (resposeJSONObject.has("data")) {
                    val dataJSONArray = resposeJSONObject.getJSONArray("data")
                    val announcements = arrayListOf<Announcement>()
                    for (i in 0 until dataJSONArray.length()) {
                        val announcementJSONObject = dataJSONArray.getJSONObject(i)
                        // getString and getJSONArray throw if an entry lacks any of these keys,
                        // which stops parsing of the whole list.
                        val id = announcementJSONObject.getString("id")
                        val dataTime = announcementJSONObject.getString("dataTime")
                        val title = announcementJSONObject.getString("title")
                        val content = announcementJSONObject.getString("content")
                        val urls = announcementJSONObject.getJSONArray("mediaUrl")
                        val mediaUrls = arrayListOf<String>()
                        for (i in 0 until urls.length()) {
                            mediaUrls.add(urls.getString(i))
                        }
                        announcements.add(Announcement(id, dataTime, title, content, mediaUrls))
                    }

                    updateDataListener(announcements)
                }
            }
        }, Response.ErrorListener { error ->
            updateDataListener(restoreAnnouncements() ?: arrayListOf())
        }) {
            // The session token goes in a "token" header on every fetch.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("token", GlobalInfo.sToken)
                return params
            }
        }

        mRequestQueue.add(request)
    }

    /**
     * Matches entries by id across both lists. An entry with no id match keeps its own hasRead
     * value. If old ids repeat, the last match wins.
     */
    private fun setHasReadAnnouncement(newData: ArrayList<Announcement>, oldData: ArrayList<Announcement>) {
        for (i in 0 until newData.size)
            for (j in 0 until oldData.size)
                if (newData[i].id.equals(oldData[j].id)) {
                    newData[i].hasRead = oldData[j].hasRead
                }
    }

    /**
     * All users share one JSON map under KEY_ANNOUNCEMENT_LIST. Only the current user's entry is
     * replaced, and other users' lists are written back unchanged.
     */
    fun saveAnnouncements(data: ArrayList<Announcement>) {
        var dataMap = restoreDataMap()
        if (dataMap == null) {
            dataMap = hashMapOf()
        }
        dataMap[GlobalInfo.sUserID] = data
        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        val jsonString: String = Gson().toJson(dataMap, type)
        mSharedPreferences.edit().putString(KEY_ANNOUNCEMENT_LIST, jsonString).apply()
    }

    /**
     * Returns null both when no map is stored and when the current user has no entry.
     */
    fun restoreAnnouncements() : ArrayList<Announcement>? {
        val dataMap = restoreDataMap()
        if (dataMap != null) {
            if (dataMap.containsKey(GlobalInfo.sUserID)) {
                return dataMap[GlobalInfo.sUserID]
            }
        }

        return null
    }

    private fun restoreDataMap() : HashMap<String, ArrayList<Announcement>>? {
        // When nothing has been saved, Gson may yield null here. Callers treat null as an empty
        // cache.
        val jsonString: String? = mSharedPreferences.getString(KEY_ANNOUNCEMENT_LIST, "")
        val type = object : TypeToken<HashMap<String, ArrayList<Announcement>>>() {}.type
        val dataMap = Gson().fromJson<HashMap<String, ArrayList<Announcement>>>(jsonString, type)
        return dataMap
    }

}
