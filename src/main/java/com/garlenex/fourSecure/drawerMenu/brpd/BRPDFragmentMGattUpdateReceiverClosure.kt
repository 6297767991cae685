/*
 * Reacts to GATT state broadcasts for the device held in fragment.mBlueDevice. On connect, it sets
 * mConnected and looks up a local bind keyed by panel MAC, user ID and device MAC. If no bind
 * exists, it shows a dialog. When that dialog is dismissed, it either stores a default bind
 * directly (GX app with XML version 10) or opens BindingActivity. Disconnect clears mConnected,
 * and service discovery hands the service list to displayGattServices. mBlueDevice and
 * mBluetoothLeService must be set before these actions arrive, because the `!!` reads throw
 * otherwise.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType

class BRPDFragmentMGattUpdateReceiverClosure(private val fragment: BRPDFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
            this.fragment.mConnected = true
            val panelMac = GlobalInfo.sMacID
            var userID = GlobalInfo.sUserID
            val db = BRPDDatabaseHandler(context)
            val mac = this.fragment.mBlueDevice!!.address
            // A device that is already bound connects with no dialog and no binding step.
            if (db.getBindByMac(panelMac, userID, mac) == null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(context.getString(R.string.v2_mg_bt_pairing_successful_title))
                builder.setMessage(context.getString(R.string.v2_mg_bt_brpd_zone_binding))
                builder.setPositiveButton(android.R.string.ok, null)
                // The listener runs on any dismissal, not just the OK button, so closing the
                // dialog any way still leads to a bind or the binding screen.
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        if (AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
                            // The bind is stored with fixed values "0" and 0 in its last two
                            // fields, instead of values chosen on the binding screen.
                            val data = BRPDBindData(panelMac, userID, this@BRPDFragmentMGattUpdateReceiverClosure.fragment.mBlueDevice!!.address, this@BRPDFragmentMGattUpdateReceiverClosure.fragment.mBlueDevice!!.name, "0", 0)
                            db.addBind(data)
                            // This refreshes the paired list so the new bind shows up. The return
                            // skips BindingActivity.
                            this@BRPDFragmentMGattUpdateReceiverClosure.fragment.updatePairedList()
                            return
                        }
                        val intent = Intent(context, BindingActivity::class.java)
                        // The same extra keys are used that BindingActivity reads in onCreate.
                        intent.putExtra(BindingActivity.EXTRA_DEVICE_MAC, this@BRPDFragmentMGattUpdateReceiverClosure.fragment.mBlueDevice!!.address)
                        intent.putExtra(BindingActivity.EXTRA_DEVICE_NAME, this@BRPDFragmentMGattUpdateReceiverClosure.fragment.mBlueDevice!!.name)
                        this@BRPDFragmentMGattUpdateReceiverClosure.fragment.startActivity(intent)
                    }
                })
                builder.show()
            }
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
            this.fragment.mConnected = false
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
            this.fragment.displayGattServices(this.fragment.mBluetoothLeService!!.supportedGattServices)
        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            // Incoming data is not handled here
        }
    }
}
