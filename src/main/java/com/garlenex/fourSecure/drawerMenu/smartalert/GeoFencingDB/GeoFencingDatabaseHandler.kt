/*
 * Stores geofence settings in one SQLite table, one row per GeoFencingData, and reads them back
 * into that class. Writes go through addGeofencing, which first calls deleteDataByUserId so that a
 * user id keeps at most one row. The lookups by mac and by user id return a record only when
 * exactly one row matches. Every reader maps columns by fixed indices 1 to 9, so the column order
 * in onCreate is what the readers depend on; index 0, the row id, is never read back.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class GeoFencingDatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // The column order here sets the cursor indices used by every reader: id is 0, user_id is
        // 1, and so on up to is_added at 9. Because id is an INTEGER PRIMARY KEY, SQLite assigns
        // it when the insert leaves it out.
        val CREATE_BIND_TABLE = ("CREATE TABLE " + TABLE_GFS + "(" + KEY_ID
                + " INTEGER PRIMARY KEY,"
                + KEY_USER_ID + " TEXT," + KEY_MAC + " TEXT,"
                + KEY_NAME + " TEXT," + KEY_LAT + " REAL," + KEY_LONG
                + " REAL," + KEY_RADIUS + " REAL," + KEY_IS_ENABLE + " INTEGER, " + KEY_METHOD + " INTEGER, " + KEY_IS_IN_GEOFENCING_CLIENT +  " INTEGER DEFAULT 0)")
        sqLiteDatabase.execSQL(CREATE_BIND_TABLE)
    }

    /**
     * Any version change drops the table and recreates it empty, so stored geofences are lost, not
     * migrated.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_GFS")
        onCreate(sqLiteDatabase)
    }

    fun addGeofencing(data: GeoFencingData) {
        // Removing the user's existing rows before inserting keeps one row per user id, so calling
        // this twice for user "u1" leaves only the second record. Rows are not unique by mac, so
        // two users can share one.
        deleteDataByUserId(data.userId)
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_USER_ID, data.userId)
        values.put(KEY_MAC, data.mac)
        values.put(KEY_NAME, data.panelName)
        values.put(KEY_LAT, data.lat)
        values.put(KEY_LONG, data.long)
        values.put(KEY_RADIUS, data.radius)
        values.put(KEY_IS_ENABLE, data.isEnable)
        values.put(KEY_METHOD, data.method)
        // This value is written to the column named is_added, which the getters read back at index
        // 9.
        values.put(KEY_IS_IN_GEOFENCING_CLIENT, data.isInGeofencingClient)
        db.insert(TABLE_GFS, null, values)
        db.close() // Closing database connection

    }

    fun getGeoDatas(): ArrayList<GeoFencingData> {
        val dataList: ArrayList<GeoFencingData> = ArrayList<GeoFencingData> ()
        // Select All Query
        val db = this.readableDatabase
        val projection = arrayOf<String>(
                KEY_ID,
                KEY_USER_ID,
                KEY_MAC,
                KEY_NAME,
                KEY_LAT,
                KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)
        // select * returns columns in the order onCreate declared them, which is what lets the
        // fixed indices below line up.
        val c = db.rawQuery("select * from $TABLE_GFS", null)
        // With no rows, the list comes back empty rather than null, and the cursor is never read.
        if (c.count >= 1) {
            c.moveToFirst()
            do {
                val userId:String = c.getString(1)
                val mac:String = c.getString(2)
                val panelName: String = c.getString(3)
                val lat: Float = c.getFloat(4)
                val long: Float = c.getFloat(5)
                val radius: Float = c.getFloat(6)
                val isEnable: Int = c.getInt(7)
                val method: Int = c.getInt(8)
                val isInGeofencingClient: Int = c.getInt(9)

                val data: GeoFencingData = GeoFencingData(userId, mac, panelName, lat, long, radius, isEnable, method, isInGeofencingClient)
                dataList.add(data)
            } while (c.moveToNext())
        }

        return dataList
    }

    fun getGeoDatsByMac(mac: String): GeoFencingData? {
        var data: GeoFencingData? = null
        val db = this.readableDatabase
        val projection = arrayOf<String>(
                KEY_ID,
                KEY_USER_ID,
                KEY_MAC,
                KEY_NAME,
                KEY_LAT,
                KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)
        val selection = KEY_MAC + "=?"
        val selectionArgs = arrayOf(mac)
        val sortOrder: String? = null
        val limit: String? = null
        // The indices below follow the projection order, which lists the same columns in the same
        // order as the table.
        val c = db.query(TABLE_GFS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // Only an exact single match yields a record. No match gives null, and so does a mac
        // shared by two users' rows, since addGeofencing only dedupes by user id.
        if (c.count == 1) {
            c.moveToFirst()

            val userId:String = c.getString(1)
            val mac1:String = c.getString(2)
            val panelName: String = c.getString(3)
            val lat: Float = c.getFloat(4)
            val long: Float = c.getFloat(5)
            val radius: Float = c.getFloat(6)
            val isEnable: Int = c.getInt(7)
            val method: Int = c.getInt(8)
            val isInGeofencingClient: Int = c.getInt(9)

            data = GeoFencingData(userId, mac1, panelName, lat, long, radius, isEnable, method, isInGeofencingClient)
        }

        return data
    }

    fun getGeoDatasByUserId(userId: String): GeoFencingData? {
        var data: GeoFencingData? = null
        val db = this.readableDatabase
        val projection = arrayOf<String>(
                KEY_ID,
                KEY_USER_ID,
                KEY_MAC,
                KEY_NAME,
                KEY_LAT,
                KEY_LONG, KEY_RADIUS, KEY_IS_ENABLE, KEY_METHOD, KEY_IS_IN_GEOFENCING_CLIENT)
        val selection = KEY_USER_ID + "=?"
        val selectionArgs = arrayOf(userId)
        val sortOrder: String? = null
        val limit: String? = null
        val c = db.query(TABLE_GFS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // Zero or several matching rows both give null. The delete-then-insert in addGeofencing
        // normally leaves at most one row per user id.
        if (c.count == 1) {
            c.moveToFirst()
            val userId:String = c.getString(1)
            val mac1:String = c.getString(2)
            val panelName: String = c.getString(3)
            val lat: Float = c.getFloat(4)
            val long: Float = c.getFloat(5)
            val radius: Float = c.getFloat(6)
            val isEnable: Int = c.getInt(7)
            val method: Int = c.getInt(8)
            val isInGeofencingClient: Int = c.getInt(9)
            data = GeoFencingData(userId, mac1, panelName, lat, long, radius, isEnable, method, isInGeofencingClient)
        }

        return data
    }



    fun deleteDataByMac(mac: String): Boolean {
        val db = this.readableDatabase
        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC,  KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_METHOD)
        val selection = "$KEY_MAC=?"
        val selectionArgs = arrayOf(mac)
        val sortOrder: String? = null
        val limit: String? = null
        val c = db.query(TABLE_GFS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // The query only tests whether any row matches. delete then removes every row with this
        // mac, and the method returns true whether or not anything was deleted.
        if (c.moveToFirst()) {
            db.delete(TABLE_GFS, selection, selectionArgs)
        }

        return true
    }

    fun deleteDataByUserId(userId: String): Boolean {
        val db = this.readableDatabase
        val projection = arrayOf(KEY_ID, KEY_USER_ID, KEY_MAC,  KEY_LAT, KEY_LONG, KEY_RADIUS, KEY_METHOD)
        val selection = "$KEY_USER_ID=?"
        val selectionArgs = arrayOf(userId)
        val sortOrder: String? = null
        val limit: String? = null
        val c = db.query(TABLE_GFS, projection, selection, selectionArgs, null, null, sortOrder, limit)
        // All rows for the user id are removed, and true is returned even when none existed.
        // addGeofencing calls this to clear the user's old record before inserting.
        if (c.moveToFirst()) {
            db.delete(TABLE_GFS, selection, selectionArgs)
        }

        return true
    }



    /**
     * These column names are shared by onCreate, the inserts and the selections. Renaming one
     * without a version bump would no longer match tables already created on a device.
     */
    companion object {

        // All Static variables
        // Database Version
        val DATABASE_VERSION = 1
        // Database Name
        val DATABASE_NAME = "geofencing_db"
        // Geofencing table name
        val TABLE_GFS = "geofencing"
        // Geofencing table column names
        val KEY_ID = "id"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_LAT = "lat"
        val KEY_LONG = "long"
        val KEY_RADIUS = "radius"
        val KEY_IS_ENABLE = "is_enable"
        val KEY_METHOD = "method"
        val KEY_IS_IN_GEOFENCING_CLIENT = "is_added"
    }
}
