/*
 * Stores per-device settings in a local SQLite table, one row per combination of panel MAC, name,
 * device id and mode, each holding a setpoint and a fan speed as text. SQLiteOpenHelper builds the
 * table through onCreate on first use and rebuilds it through onUpgrade. addSetting inserts a row,
 * getTaiseiaSetting reads one back by the four key fields, and updateTaiseiaSetting rewrites the
 * row matched by those same four fields. No unique constraint covers the four fields, so inserting
 * the same combination twice leaves two rows.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TaiseiaDatabaseHandler(contex: Context): SQLiteOpenHelper(contex, DATABASE_NAME, null, DATABASE_VERSION)
{
    companion object {
        val DATABASE_NAME = "taiseia_db"
        /**
         * Raising this number makes onUpgrade run on existing installs, which drops all stored
         * settings.
         */
        val DATABASE_VERSION = 3
        val TABLE_TAGS = "taiseia_settings"

        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_NAME = "name"
        val KEY_DEVICEID = "device_id"
        val KEY_MODE = "mode"
        val KEY_SETPOINT = "setpoint"
        val KEY_FANSPEED = "fanspeed"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val CREATE_TAGS_TABLE = ("CREATE TABLE " + TABLE_TAGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PANEL_MAC + " TEXT,"
                + KEY_NAME + " TEXT," + KEY_DEVICEID + " TEXT," + KEY_MODE + " TEXT," + KEY_SETPOINT + " TEXT,"
                + KEY_FANSPEED + " TEXT" + ")")

        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    /**
     * Drops and recreates the table whatever the old and new versions are, so every stored row is
     * lost on upgrade.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, p1: Int, p2: Int) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS)
        onCreate(sqLiteDatabase)
    }

    fun addSetting(settings: TaiseiaSetting) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, settings.panelMac)
        values.put(KEY_NAME, settings.name)
        values.put(KEY_DEVICEID, settings.deviceid)
        values.put(KEY_MODE, settings.mode)
        values.put(KEY_SETPOINT, settings.setpoint)
        values.put(KEY_FANSPEED, settings.fanspeed)


        // Inserting Row
        db.insert(TABLE_TAGS, null, values)
        // Closes the connection it just opened, so each insert opens the helper's database again.
        db.close() // Closing database connection
    }

    /**
     * Returns a setting only when exactly one row matches all four fields; no match or two or more
     * matching rows give null.
     */
    fun getTaiseiaSetting(panelMac: String, name: String, deviceid: String, mode: String): TaiseiaSetting? {
        val db = this.readableDatabase

        var taiseiaSetting : TaiseiaSetting? = null
        val projection = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_NAME, KEY_DEVICEID, KEY_MODE, KEY_SETPOINT, KEY_FANSPEED
        )
        val selection = "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?"
        val selectionArgs = arrayOf(panelMac, name, deviceid, mode)
        val sortOrder = null
        val limit = null

        val query = db.query(TABLE_TAGS, projection, selection, selectionArgs, null, null, sortOrder, limit)

        if (query.count == 1) {
            query.moveToFirst()
            // Indexes follow the projection order, so 1 is panel MAC and 6 is fan speed; the id at
            // index 0 is not read.
            var panelMac = query.getString(1)
            var name = query.getString(2)
            var deviceid = query.getString(3)
            var mode = query.getString(4)
            var setpoint = query.getString(5)
            var fanspeed = query.getString(6)

            taiseiaSetting = TaiseiaSetting(panelMac, name, deviceid, mode, setpoint, fanspeed)

        }
        query.close()
        return taiseiaSetting
    }

    /**
     * The WHERE clause uses the same four fields that are written back, so in effect only setpoint
     * and fan speed change. Returns the number of rows updated, which is 0 when no row matches
     * yet.
     */
    fun updateTaiseiaSetting(settings: TaiseiaSetting): Int {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, settings.panelMac)
        values.put(KEY_NAME, settings.name)
        values.put(KEY_DEVICEID, settings.deviceid)
        values.put(KEY_MODE, settings.mode)
        values.put(KEY_SETPOINT, settings.setpoint)
        values.put(KEY_FANSPEED, settings.fanspeed)

        val selection = "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_DEVICEID=? AND $KEY_MODE=?"
        val selectionArgs = arrayOf(settings.panelMac, settings.name, settings.deviceid, settings.mode)

        return db.update(TABLE_TAGS, values, selection, selectionArgs)

    }

}
