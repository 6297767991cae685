/*
 * Drives the reporting, private group and BRPD screens against the test server's JSON state. Tests
 * log in first, then change the server state directly or through the screens, and check the views
 * and that state. brpd() prepares a phone with Bluetooth LE, location and permissions through
 * Robolectric shadows and opens the BRPD screen. bindRfId() binds a BRPD by typed RF ID for the
 * tests that unpair it.
 */
package com.garlenex.fourSecure.drawerMenu

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BindingActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BluetoothLeService
import com.garlenex.fourSecure.drawerMenu.privateGroup.PrivateGroupActivity
import com.garlenex.fourSecure.drawerMenu.reporting.ReportingActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import homeportal.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer screens of the other flavors (GX, Secom). */
class FlavorDrawerTest : AppTest() {
    @Test
    fun reportingShowsAndSavesScaipAccountAndEmergencyContact() {
        login()
        // Edits the panel's "scaip" object in place after login. The account screen reads it only
        // when it opens, so it sees these values.
        val sc = State.obj(server.state().panels()[0].asJsonObject, "scaip")
        sc.addProperty("scaip_no", "778899"); sc.addProperty("default_phone_number", "0911222333")
        sc.addProperty("server_ip", "10.0.0.5"); sc.addProperty("server_port", "5060")
        val r = start(ReportingActivity::class.java)
        r.findViewById<View>(R.id.scaip_button).performClick()
        val a = next(r)
        val phone = a.findViewById<EditText>(R.id.phone_number_editText)
        // The phone number comes from the screen's fetch, so the test waits for it before checking
        // the other fields.
        waitUntil { phone.text.toString() == "0911222333" }
        assertEquals("778899", a.findViewById<EditText>(R.id.account_no_editText).text.toString())
        // IP and port are shown joined with a colon.
        assertEquals("10.0.0.5:5060", a.findViewById<EditText>(R.id.server_editText).text.toString())
        phone.setText("0922333444")
        a.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { a.isFinishing }
        // Saving writes into the same JSON object, so the server's state shows the new number.
        assertEquals("0922333444", sc.get("default_phone_number").asString)
        // the emergency contact is kept on the phone
        r.findViewById<View>(R.id.contact_button).performClick()
        val c = next(r)
        // The contact's number goes in the field that has the account-number id.
        c.findViewById<EditText>(R.id.account_no_editText).setText("0933444555")
        c.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { c.isFinishing }
        r.findViewById<View>(R.id.contact_button).performClick()
        // Opening the contact screen again shows the saved number, even though the server was
        // never sent it.
        assertEquals("0933444555", next(r).findViewById<EditText>(R.id.account_no_editText).text.toString())
    }

    @Test
    fun privateGroupListsPanelsAndSwitches() {
        login()
        val st = server.state()
        val office = "00:1d:94:0a:0b:0d"
        // Adds a second panel and gives "demo" master access to it, so the list should show it
        // next to "Home".
        st.panels().add(Gson().fromJson("""{"mac":"$office","name":"Office"}""", JsonObject::class.java))
        st.user("demo").getAsJsonArray("panels").add(Gson().fromJson("""{"mac":"$office","master":"1"}""", JsonObject::class.java))
        val a = start(PrivateGroupActivity::class.java)
        val list = a.findViewById<ListView>(R.id.private_group_lv)
        waitUntil { row(list, "Office") != null && row(list, "Home") != null }
        list.performItemClick(row(list, "Office"), 1, 0)
        waitUntil { a.isFinishing }
        // The screen finishes with result code 200 after a switch.
        assertEquals(200, shadowOf(a).resultCode)
        // The switch is seen as a server session now bound to the Office MAC.
        assertTrue(st.sessions.values.any { it.mac() == office })
    }

    /** The BRPD screen on a phone with Bluetooth LE, location and its permissions on; [found] in range. */
    private fun brpd(found: BluetoothDevice? = null): BRPDActivity {
        val app = RuntimeEnvironment.getApplication()
        // Without this feature flag, permissions, GPS and an enabled adapter, the screen is not
        // shown the ready Bluetooth LE phone it needs for these tests.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val bt = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
        // bindService for BluetoothLeService returns the binder of a service Robolectric has set
        // up, so the screen talks to it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java),
                Robolectric.setupService(BluetoothLeService::class.java).onBind(Intent()))
        // The scanner reports [found] with an RSSI of -50 once a scan starts.
        found?.let { shadowOf(bt.bluetoothLeScanner).addScanResult(ScanResult(it, null, -50, 0)) }
        return start(BRPDActivity::class.java)
    }

    @Test
    fun brpdScansBondsConnectsAndBindsZone() {
        // The BRPD zone is added before login, so the main screen's device fetch includes it.
        server.state().panels()[0].asJsonObject.getAsJsonArray("devices").add(Gson().fromJson(
                """{"device_id":"RD:0011aa0","name":"Panic","type":"device_type.brpd","type_no":"60","area":"1","no":"5"}""", JsonObject::class.java))
        login()
        // the zones to bind are the panel's devices as the main screen last fetched them
        waitUntil { com.garlenex.fourSecure.models.DevicesCenter.getInstace().getDevices(com.garlenex.fourSecure.models.DevicesCenter.BRPDPredicate).isNotEmpty() }
        val bt = BluetoothAdapter.getDefaultAdapter()
        // With setCreatedBond(true), the shadow's createBond reports success.
        val dev = bt.getRemoteDevice("AA:BB:CC:00:11:22").also { shadowOf(it).setName("BRPD-0011"); shadowOf(it).setCreatedBond(true) }
        val a = brpd(dev)
        a.findViewById<View>(R.id.scan_icon).performClick()
        val list = a.findViewById<RecyclerView>(R.id.scan_recycler_view)
        waitUntil { row(list, "BRPD-0011") != null }
        row(list, "BRPD-0011")!!.performClick()
        // Waits until the bond is made and scanning has stopped.
        waitUntil { dev.bondState == BluetoothDevice.BOND_BONDED && shadowOf(bt.bluetoothLeScanner).scanCallbacks.isEmpty() }
        // the system tells the bond; the button's GATT then connects
        a.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev))
        // A GATT exists once the bond broadcast is handled, and only then can its connection be
        // simulated.
        waitUntil { shadowOf(dev).bluetoothGatts.isNotEmpty() }
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Until an AlertDialog is the latest dialog, the cast or lookup throws and waitUntil tries
        // again. The click's result ends the wait.
        waitUntil { (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val b = next(a)
        val zones = b.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { row(zones, "RD:0011aa0") != null }
        // Picking the zone binds the device to it.
        row(zones, "RD:0011aa0")!!.performClick()
        waitUntil { b.isFinishing }
        // A newly opened BRPD screen lists the device as paired.
        waitUntil { row(brpd().findViewById(R.id.paired_recycler_view), "BRPD-0011") != null }
    }

    /** Binds the BRPD "AA:BB:CC:00:11:33" by the RF ID a user types on its binding screen. */
    private fun bindRfId() {
        // Opens the binding screen for one MAC and name, without a scan.
        val b = start(BindingActivity::class.java, BindingActivity.newIntent(RuntimeEnvironment.getApplication(), "AA:BB:CC:00:11:33", "BRPD-0033"))
        b.findViewById<View>(R.id.binding_other).performClick()
        val d = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The RF ID is typed into the dialog that binding_other opened.
        d.findViewById<EditText>(R.id.device_id_edit_text)!!.setText("0123456789")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { b.isFinishing }
    }

    @Test
    fun brpdBindsRfIdKeepsItAndUnpairs() {
        login()
        bindRfId()
        // Binding by RF ID adds a panel device that carries this rf_id.
        assertTrue(server.state().panels()[0].asJsonObject.getAsJsonArray("devices").any { it.asJsonObject.get("rf_id")?.asString == "0123456789" })
        val a = brpd()
        val paired = a.findViewById<RecyclerView>(R.id.paired_recycler_view)
        waitUntil { row(paired, "BRPD-0033") != null }
        row(paired, "BRPD-0033")!!.performClick()
        val u = next(a)
        u.findViewById<View>(R.id.forget).performClick()
        // Confirms the unpair in the dialog that forget opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        waitUntil { u.isFinishing }
        // A hidden paired block on a new BRPD screen means no paired device is left.
        assertEquals(View.GONE, brpd().findViewById<View>(R.id.paired_block).visibility)
    }

    @Test
    fun brpdUnpairsAfterItsScreenTurns() {
        login()
        bindRfId()
        val a = brpd()
        val paired = a.findViewById<RecyclerView>(R.id.paired_recycler_view)
        waitUntil { row(paired, "BRPD-0033") != null }
        row(paired, "BRPD-0033")!!.performClick()
        // The unpair screen is rebuilt from its saved state before forget is tapped, so unpairing
        // must still work after a rotation.
        val u = recreate(next(a))
        u.findViewById<View>(R.id.forget).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        waitUntil { u.isFinishing }
        assertEquals(View.GONE, brpd().findViewById<View>(R.id.paired_block).visibility)
    }
}
