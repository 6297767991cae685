/*
 * Keeps an SQLite table with one row of string settings per tag group, keyed by panel MAC, the
 * name column (a user id) and tag id. onCreate builds the table from the column list, with an
 * INTEGER primary key and TEXT for every other column. toValues turns a TagGroup into a row for
 * insert and update. getTag reads a row back by column position, and getTag, updateTag and
 * deleteTag all match rows on the same three key columns. The schema does not make that triple
 * unique, so repeated addTag calls store several rows for one key.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local store of the last settings used for each tag group (per panel and user)
 */
class TagGroupsDatabaseHandler(
    context: Context,
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every stored
         * row.
         */
        val DATABASE_VERSION = 1

        // Database Name
        val DATABASE_NAME = "tag_group_db"

        // Tags table name
        val TABLE_TAGS = "tags"

        // Tags Table Columns names
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_NAME = "name"
        val KEY_TAG_ID = "tag_id"
        val KEY_DIMMER = "dimmer"
        val KEY_HUE_BRIGHT = "hue_bright"
        val KEY_HUE_SAT = "hue_sat"
        val KEY_HUE_HUE = "hue_hue"
        val KEY_HUE_COLOR = "hue_color"
        val KEY_SHUTTER = "shutter"
        val KEY_RADIATOR = "radiator"
        val KEY_THERMOSTAT_MODE = "thermostat_mode"
        val KEY_THERMOSTAT_COOL = "thermostat_cool"
        val KEY_THERMOSTAT_HEAT = "thermostat_heat"
        val KEY_THERMOSTAT_COOL_AWAY = "thermostat_cool_away"
        val KEY_THERMOSTAT_HEAT_AWAY = "thermostat_heat_away"

        /**
         * The order of this array is a contract. onCreate skips entry 0, and getTag reads entries
         * 1..15 by position into the TagGroup constructor. Inserting or reordering a column here
         * must be matched in that constructor call.
         */
        private val ALL_COLUMNS = arrayOf(KEY_ID, KEY_PANEL_MAC, KEY_NAME, KEY_TAG_ID, KEY_DIMMER,
            KEY_HUE_BRIGHT, KEY_HUE_SAT, KEY_HUE_HUE, KEY_HUE_COLOR, KEY_SHUTTER, KEY_RADIATOR,
            KEY_THERMOSTAT_MODE, KEY_THERMOSTAT_COOL, KEY_THERMOSTAT_HEAT, KEY_THERMOSTAT_COOL_AWAY,
            KEY_THERMOSTAT_HEAT_AWAY)
    }

    /**
     * For example, the statement starts "CREATE TABLE tags(id INTEGER PRIMARY KEY,panel_mac
     * TEXT,name TEXT,…" and ends with thermostat_heat_away TEXT. All settings, including numbers,
     * are therefore stored as text.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val CREATE_TAGS_TABLE =
            ("CREATE TABLE " + TABLE_TAGS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                    + ALL_COLUMNS.drop(1).joinToString(",") { "$it TEXT" }
                    + ")")
        sqLiteDatabase.execSQL(CREATE_TAGS_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading drops the table and recreates it empty, so saved settings are lost and not
        // migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS)
        onCreate(sqLiteDatabase)
    }

    /**
     * KEY_ID is left out. On insert SQLite assigns the row id itself, and on update the existing
     * id is kept.
     */
    private fun toValues(tag: TagGroup): ContentValues {
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, tag.panelMac)
        values.put(KEY_NAME, tag.name)
        values.put(KEY_TAG_ID, tag.tag_id)
        values.put(KEY_DIMMER, tag.dimmer)
        values.put(KEY_HUE_BRIGHT, tag.hue_bright)
        values.put(KEY_HUE_SAT, tag.hue_sat)
        values.put(KEY_HUE_HUE, tag.hue_hue)
        values.put(KEY_HUE_COLOR, tag.hue_color)
        values.put(KEY_SHUTTER, tag.shutter)
        values.put(KEY_RADIATOR, tag.radiator)
        values.put(KEY_THERMOSTAT_MODE, tag.thermostat_mode)
        values.put(KEY_THERMOSTAT_COOL, tag.thermostat_cool)
        values.put(KEY_THERMOSTAT_HEAT, tag.thermostat_heat)
        values.put(KEY_THERMOSTAT_COOL_AWAY, tag.thermostat_cool_away)
        values.put(KEY_THERMOSTAT_HEAT_AWAY, tag.thermostat_heat_away)
        return values
    }

    fun addTag(tag: TagGroup) {
        val db = this.writableDatabase
        db.insert(TABLE_TAGS, null, toValues(tag))
        // The helper opens a new connection the next time writableDatabase or readableDatabase is
        // read.
        db.close() // Closing database connection
    }

    // name holds the user id
    fun getTag(panelMac: String, name: String, tagId: String): TagGroup? {
        // Returns null when no row matches. If several rows share the key, the cursor's first row
        // is used. A column holding NULL comes back as a null string.
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TAGS,
            ALL_COLUMNS,
            "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_TAG_ID=?",
            arrayOf(panelMac, name, tagId),
            null,
            null,
            null,
            null
        )

        var tag: TagGroup? = null
        if (cursor.moveToFirst()) {
            tag = TagGroup(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(15)
            )
        }
        cursor.close()

        return tag
    }

    // Updating single tag
    fun updateTag(tag: TagGroup): Int {
        // Returns the number of rows changed: 0 when no row has this key, and more than 1 if
        // duplicates exist. The key columns are both matched and written with the same values, so
        // this call cannot move a row to another key.
        val db = this.writableDatabase

        // updating row
        return db.update(
            TABLE_TAGS, toValues(tag),
            "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_TAG_ID=?",
            arrayOf(tag.panelMac, tag.name, tag.tag_id)
        )
    }

    // Deleting the tag rows matching panel, user and tag id
    fun deleteTag(panelMac: String, name: String, tagId: String): Boolean {
        // Removes every row with this key, including any duplicates.
        val db = this.writableDatabase
        db.delete(
            TABLE_TAGS,
            "$KEY_PANEL_MAC=? AND $KEY_NAME=? AND $KEY_TAG_ID=?",
            arrayOf(panelMac, name, tagId)
        )
        return true
    }
}
