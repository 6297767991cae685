/*
 * Keeps a local SQLite table of bindings, where each row ties a panel MAC and a user ID to a
 * device MAC, a name, a device ID and a low-battery value. SQLiteOpenHelper creates the table
 * through onCreate, and on a version upgrade onUpgrade drops and rebuilds it. addBind first clears
 * any row with the same panel MAC and device MAC, so binding that device again replaces the
 * earlier binding for every user. The lookups share one column projection and rebuild BRPDBindData
 * from columns 1 to 6 of it. The single-row getters return null unless exactly one row matches.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database name and version are passed to SQLiteOpenHelper, which opens or creates the file
 * lazily on the first readableDatabase or writableDatabase call.
 */
class BRPDDatabaseHandler(context: Context)
    : SQLiteOpenHelper(context, BRPDDatabaseHandler.DATABASE_NAME, null, BRPDDatabaseHandler.DATABASE_VERSION) {
    /**
     * These names are used by the CREATE statement, by every query selection and by the
     * ContentValues keys, so renaming one changes the schema only for newly created databases or
     * after a version bump.
     */
    companion object {
        val DATABASE_NAME = "brpd_db"
        /**
         * Raising this value makes existing installs run onUpgrade, which discards all stored
         * bindings.
         */
        val DATABASE_VERSION = 2

        //binds table
        val TABLE_BINDS = "brpd_binding"
        /**
         * Declared INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out. It sits
         * at index 0 of every projection, but no reader copies it into BRPDBindData.
         */
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_DEVICE_ID = "device_id"
        /**
         * Stored as INTEGER, written from lowB and read back with getInt.
         */
        val KEY_LOW_BATTERY = "low_battery"
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so later schema
     * changes need onUpgrade to take effect.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // create binds table
        val CREATE_BIND_TABLE = ("CREATE TABLE "
                + BRPDDatabaseHandler.TABLE_BINDS + "("
                + BRPDDatabaseHandler.KEY_ID + " INTEGER PRIMARY KEY,"
                + BRPDDatabaseHandler.KEY_PANEL_MAC + " TEXT,"
                + BRPDDatabaseHandler.KEY_USER_ID + " TEXT,"
                + BRPDDatabaseHandler.KEY_MAC + " TEXT,"
                + BRPDDatabaseHandler.KEY_NAME + " TEXT,"
                + BRPDDatabaseHandler.KEY_DEVICE_ID + " TEXT,"
                + BRPDDatabaseHandler.KEY_LOW_BATTERY + " INTEGER"
                + ")"
                )

        // Builds the table with no uniqueness constraint. Only the delete in addBind keeps panel
        // MAC plus MAC pairs unique.
        sqLiteDatabase.execSQL(CREATE_BIND_TABLE)
    }

    /**
     * Ignores oldVersion and newVersion, so any upgrade drops the table and every stored binding
     * is lost before the table is recreated empty.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_BINDS)

        // Creating tables again
        onCreate(sqLiteDatabase)
    }

    /*
         * Storing binds
         * */
    fun addBind(bind_data: BRPDBindData) {
        // Removes any row with this panel MAC and device MAC, whatever its user ID, before
        // inserting. For example, binding MAC X for user B removes the row that bound X for user
        // A, so getBindByDeviceMac then finds at most one row.
        deleteAllBindByMac(bind_data.panelMac, bind_data.mac)
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(BRPDDatabaseHandler.KEY_PANEL_MAC, bind_data.panelMac) // Panel Mac
        values.put(BRPDDatabaseHandler.KEY_USER_ID, bind_data.user_id) // User ID
        values.put(BRPDDatabaseHandler.KEY_MAC, bind_data.mac) // Mac
        values.put(BRPDDatabaseHandler.KEY_NAME, bind_data.name) // Name
        values.put(BRPDDatabaseHandler.KEY_DEVICE_ID, bind_data.device_id) // Device ID
        values.put(BRPDDatabaseHandler.KEY_LOW_BATTERY, bind_data.lowB) // Low battery

        // The id column is not put, so SQLite gives the new row a fresh rowid.
        db.insert(BRPDDatabaseHandler.TABLE_BINDS, null, values)
        db.close() // Closing database connection
    }

    /*
     * get Binds
     * */

    fun getBindDatas(panelMac: String, user_id: String): java.util.ArrayList<BRPDBindData> {
        val dataList = java.util.ArrayList<BRPDBindData>()
        val db = this.readableDatabase

        // The array order fixes the cursor indexes read below: 0 is id, 1 panel MAC, 2 user ID, 3
        // MAC, 4 name, 5 device ID and 6 low battery. Reordering it means changing the indexes in
        // every reader.
        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        // Each ? is bound from selectionArgs in order, so the arguments must list panel MAC before
        // user ID.
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_USER_ID + "=?"
        val selectionArgs = arrayOf(panelMac, user_id)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        // With no matching rows the loop is skipped and an empty list is returned, never null.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            // This is a do-while because moveToFirst has already placed the cursor on row one. The
            // loop stops when moveToNext returns false after the last row.
            do {
                val panelMacValue = cursor.getString(1)
                val userIdValue = cursor.getString(2)
                val macValue = cursor.getString(3)
                val nameValue = cursor.getString(4)
                val deviceIdValue = cursor.getString(5)
                val lowBatteryValue = cursor.getInt(6)
                val bind_data: BRPDBindData = BRPDBindData(panelMacValue, userIdValue, macValue, nameValue, deviceIdValue, lowBatteryValue)
                dataList.add(bind_data)
            }while (cursor.moveToNext())
        }


        return dataList
    }

    /**
     * Matches on all three of panel MAC, user ID and device MAC, which are the same keys
     * updateBind and deleteBind use.
     */
    fun getBindByMac(panelMac: String, user_id: String, mac: String) : BRPDBindData? {
        val db = this.readableDatabase

        var bind_data : BRPDBindData? = null

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_USER_ID + "=? AND " +
                BRPDDatabaseHandler.KEY_MAC + "=?"
        val selectionArgs = arrayOf(panelMac, user_id, mac)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        // Only an exact count of 1 builds a result, so both no match and duplicate matches yield
        // null.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val panelMacValue = cursor.getString(1)
            val userIdValue = cursor.getString(2)
            val macValue = cursor.getString(3)
            val nameValue = cursor.getString(4)
            val deviceIdValue = cursor.getString(5)
            val lowBatteryValue = cursor.getInt(6)
            bind_data = BRPDBindData(panelMacValue, userIdValue, macValue, nameValue, deviceIdValue, lowBatteryValue)
        }
        return bind_data
    }

    /**
     * Uses the same filter as getBindDatas but returns a row only when the user has exactly one
     * binding on this panel. With two or more bindings it returns null, and getBindDatas is needed
     * to see them.
     */
    fun getBindByUserID(panelMac: String, user_id: String) : BRPDBindData? {
        val db = this.readableDatabase

        var bind_data : BRPDBindData? = null

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_USER_ID + "=?"
        val selectionArgs = arrayOf(panelMac, user_id)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val panelMacValue = cursor.getString(1)
            val userIdValue = cursor.getString(2)
            val macValue = cursor.getString(3)
            val nameValue = cursor.getString(4)
            val deviceIdValue = cursor.getString(5)
            val lowBatteryValue = cursor.getInt(6)
            bind_data = BRPDBindData(panelMacValue, userIdValue, macValue, nameValue, deviceIdValue, lowBatteryValue)
        }
        return bind_data
    }

    /**
     * The result is true only when exactly one row matches. Zero or several matching rows give
     * false, because getBindByDeviceID returns null in both cases.
     */
    fun isBindwithDeviceID(panelMac: String, user_id: String, device_id: String) : Boolean {
        return getBindByDeviceID(panelMac, user_id, device_id) != null
    }

    fun getBindByDeviceID(panelMac: String, user_id: String, device_id: String) : BRPDBindData? {
        val db = this.readableDatabase

        var bind_data : BRPDBindData? = null

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        // Device ID replaces MAC as the third key here, so two rows that share a device ID under
        // different MACs make the count 2 and the lookup null.
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_USER_ID + "=? AND " +
                BRPDDatabaseHandler.KEY_DEVICE_ID + "=?"
        val selectionArgs = arrayOf(panelMac, user_id, device_id)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val panelMacValue = cursor.getString(1)
            val userIdValue = cursor.getString(2)
            val macValue = cursor.getString(3)
            val nameValue = cursor.getString(4)
            val deviceIdValue = cursor.getString(5)
            val lowBatteryValue = cursor.getInt(6)
            bind_data = BRPDBindData(panelMacValue, userIdValue, macValue, nameValue, deviceIdValue, lowBatteryValue)
        }
        return bind_data
    }

    /**
     * Filters by panel and device MAC across all users. Because addBind deletes earlier rows for
     * the same pair, at most one row is normally found.
     */
    fun getBindByDeviceMac(panelMac: String, device_mac: String) : BRPDBindData? {
        val db = this.readableDatabase

        var bind_data : BRPDBindData? = null

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_MAC + "=?"
        val selectionArgs = arrayOf(panelMac, device_mac)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        if (cursor.count == 1) {
            cursor.moveToFirst()
            val panelMacValue = cursor.getString(1)
            val userIdValue = cursor.getString(2)
            val macValue = cursor.getString(3)
            val nameValue = cursor.getString(4)
            val deviceIdValue = cursor.getString(5)
            val lowBatteryValue = cursor.getInt(6)
            bind_data = BRPDBindData(panelMacValue, userIdValue, macValue, nameValue, deviceIdValue, lowBatteryValue)
        }
        return bind_data
    }

    /*
    * Updating a single bind
    */
    fun updateBind (bind_data : BRPDBindData): Int {
        // The row is located by the panel MAC, user ID and MAC of the same object, so writing
        // those three columns leaves them unchanged. In effect only name, device ID and low
        // battery change.
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(BRPDDatabaseHandler.KEY_PANEL_MAC, bind_data.panelMac) // Panel Mac
        values.put(BRPDDatabaseHandler.KEY_USER_ID, bind_data.user_id) // User ID
        values.put(BRPDDatabaseHandler.KEY_MAC, bind_data.mac) // Mac
        values.put(BRPDDatabaseHandler.KEY_NAME, bind_data.name) // Name
        values.put(BRPDDatabaseHandler.KEY_DEVICE_ID, bind_data.device_id) // Device ID
        values.put(BRPDDatabaseHandler.KEY_LOW_BATTERY, bind_data.lowB) // Low battery
        // Returns the number of rows updated, which is 0 when no binding has these three keys. No
        // row is inserted in that case.
        return db.update(BRPDDatabaseHandler.TABLE_BINDS, values
                , BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " + BRPDDatabaseHandler.KEY_USER_ID
                + " = ? AND " + BRPDDatabaseHandler.KEY_MAC + " = ?",
                arrayOf(bind_data.panelMac, bind_data.user_id, bind_data.mac))
    }

    /*
     * Deleting a single bind
     */
    fun deleteBind (panelMac: String, user_id: String, mac: String): Boolean {
        // Selects with the same three keys as getBindByMac. The query result only decides whether
        // the delete below runs.
        val db = this.readableDatabase

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_USER_ID + "=? AND " +
                BRPDDatabaseHandler.KEY_MAC + "=?"
        val selectionArgs = arrayOf(panelMac, user_id, mac)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        // moveToFirst returns false on an empty cursor, so the delete runs only when a row exists.
        // Because it reuses the same selection and arguments, it removes every matching row, not
        // just the first.
        if (cursor.moveToFirst()) {
            db.delete(BRPDDatabaseHandler.TABLE_BINDS, selection, selectionArgs)
        }
        // True is returned on every path, whether or not a row was deleted.
        return true
    }

    /**
     * Removes every binding of this device MAC on this panel across all user IDs. addBind relies
     * on it to clear a device before rebinding it.
     */
    fun deleteAllBindByMac (panelMac: String, mac: String): Boolean {
        val db = this.readableDatabase

        val projection = arrayOf<String>(BRPDDatabaseHandler.KEY_ID,
                BRPDDatabaseHandler.KEY_PANEL_MAC,
                BRPDDatabaseHandler.KEY_USER_ID,
                BRPDDatabaseHandler.KEY_MAC,
                BRPDDatabaseHandler.KEY_NAME,
                BRPDDatabaseHandler.KEY_DEVICE_ID,
                BRPDDatabaseHandler.KEY_LOW_BATTERY)
        // User ID is deliberately absent from this filter, which is what makes the delete cover
        // all users.
        val selection: String = BRPDDatabaseHandler.KEY_PANEL_MAC + "=? AND " +
                BRPDDatabaseHandler.KEY_MAC + "=?"
        val selectionArgs = arrayOf(panelMac, mac)
        val sortOrder: String? = null
        val limit: String? = null

        val cursor: Cursor = db.query(BRPDDatabaseHandler.TABLE_BINDS, projection, selection, selectionArgs,
                null, null, sortOrder, limit)
        // The same check as in deleteBind: nothing is deleted when no row matches, and all
        // matching rows go when any do.
        if (cursor.moveToFirst()) {
            db.delete(BRPDDatabaseHandler.TABLE_BINDS, selection, selectionArgs)
        }

        // As in deleteBind, the result does not report whether anything was removed.
        return true
    }
}
