/*
 * Keeps HealthUser rows in a local SQLite table and finds them by panel MAC, area and zone
 * together. Each row also gets an integer id that SQLite assigns. addUser inserts, getUser reads
 * one row, updateUser rewrites and deleteTag removes the rows matching that triple. Nothing makes
 * the triple unique, so repeated inserts create duplicate rows.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HealthUsersDatabaseHandler(
    context: Context,
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this number runs onUpgrade on the next open, and that drops every stored row.
         */
        val DATABASE_VERSION = 2

        // Database Name
        val DATABASE_NAME = "health_db"

        // Users table name
        val TABLE_USERS = "users"

        // Users Table Columns names
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_AREA = "area"
        val KEY_ZONE = "zone"
        val KEY_USERID = "user_id"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // Because id is INTEGER PRIMARY KEY, SQLite fills it in when an insert leaves it out, as
        // addUser does.
        val CREATE_TAGS_TABLE =
            ("CREATE TABLE " + TABLE_USERS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PANEL_MAC + " TEXT," + KEY_AREA + " TEXT," + KEY_ZONE + " TEXT," + KEY_USERID + " TEXT"
                    + ")")
        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The table is dropped without migrating its rows, whatever the old and new version
        // numbers are.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS)
        onCreate(sqLiteDatabase)
    }

    fun addUser(user: HealthUser) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, user.panelMac)
        values.put(KEY_AREA, user.area)
        values.put(KEY_ZONE, user.zone)
        values.put(KEY_USERID, user.user_id)

        // The row id or -1 that insert returns is ignored.
        db.insert(TABLE_USERS, null, values)
        db.close() // Closing database connection
    }

    fun getUser(panelMac : String, area: String, zone: String ): HealthUser? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_USERS,
            arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_AREA, KEY_ZONE, KEY_USERID),
            "$KEY_PANEL_MAC=? AND $KEY_AREA=? AND $KEY_ZONE=?",
            arrayOf(panelMac, area, zone),
            null,
            null,
            null,
            null
        )

        var user : HealthUser? = null
        // Exactly one match is required, so zero matches and two or more matches (for example
        // after two addUser calls with the same triple) both return null.
        if (cursor.count == 1){
            cursor.moveToFirst()
            // These column indexes follow the projection order above: 1 is panel_mac, 2 is area, 3
            // is zone and 4 is user_id, and index 0 (id) is not read.
            user = HealthUser(
                cursor.getString(1),
                 cursor.getString(2),
                 cursor.getString(3),
                 cursor.getString(4)
            )
        }

        return user
    }

    // Updating single user
    fun updateUser(user: HealthUser): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, user.panelMac)
        values.put(KEY_AREA, user.area)
        values.put(KEY_ZONE, user.zone)
        values.put(KEY_USERID, user.user_id)

        // updating row
        return db.update(
            TABLE_USERS, values,
                    "$KEY_PANEL_MAC=? AND $KEY_AREA=? AND $KEY_ZONE=?",
                    arrayOf(user.panelMac, user.area, user.zone)
        )
    }

    // Deleting the user rows matching panel, area and zone
    fun deleteTag(panelMac: String, area: String, zone: String): Boolean {

        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_USERS,
            arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_AREA, KEY_ZONE, KEY_USERID),
            "$KEY_PANEL_MAC=? AND $KEY_AREA=? AND $KEY_ZONE=?",
            arrayOf(panelMac, area, zone),
            null,
            null,
            null,
            null
        )

        // The delete runs only when the lookup finds a row, and it removes every matching row, not
        // just the first.
        if (cursor.moveToFirst()) {
            db.delete(
                TABLE_USERS,
                "$KEY_PANEL_MAC=? AND $KEY_AREA=? AND $KEY_ZONE=?",
                arrayOf(panelMac,area, zone)
            )
        }
        // The result is true whether or not any row was deleted.
        return true
    }

}
