/*
 * Shows one paired BLE device, identified by its MAC, and lets the user reconnect it, bind it
 * again or forget it. newInstance stores the MAC in the arguments, and onCreateView reads it back
 * before anything else uses it. onCreateView then builds the views, sets the connect icon from a
 * per-MAC flag in shared preferences, binds BluetoothLeService and registers a broadcast receiver.
 * The service callback starts the connection, and the receiver redraws the connect state and turns
 * on notifications once services are discovered. onResume fills the labels from the
 * BRPDDatabaseHandler bind record, onDestroy undoes the bind and the registration, and the forget
 * dialog unbonds the device, disconnects it, deletes the record and closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import java.util.ArrayList
import java.util.HashMap

class UnpairFragment : PollingCommandFragment() {

    internal lateinit var mConnectIcon: ImageView
    private lateinit var mImage: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mTypeTextView: TextView
    private lateinit var mIdTextView: TextView
    private lateinit var mFrogetButton: ImageView
    private lateinit var mRebindButton: ImageView
    private lateinit var mUnBindBlock: View
    internal lateinit var mConnectButton: ImageView
    /**
     * Set only by the GATT receiver; the icon logic in onCreateView and onResume reads the
     * shared-preference flag, not this field.
     */
    internal var mConnected: Boolean = false
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Preference file holding one boolean per device MAC; this class only reads it, and a missing
     * key counts as disconnected.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    /**
     * Only read by the forget dialog, and the removeBond call is skipped while it is null.
     */
    internal var mDevice: BluetoothDevice? = null


    /**
     * Set by newInstance and set again from the arguments in onCreateView, because a fragment the
     * system recreates keeps its arguments but not its fields.
     */
    var mDeviceMac: String = ""
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the receiver and the
     * forget button dereference it with !!, so they need the service to be bound.
     */
    var mBluetoothLeService: BluetoothLeService? = null

    /**
     * Holds one inner list per GATT service, in the order the service list gives them, and is
     * rebuilt on each discovery.
     */
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()

    /**
     * These two keys are shared by the service maps and the characteristic maps built in
     * displayGattServices.
     */
    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"


    @SuppressLint("LongLogTag")
    private val mServiceConnection = object : ServiceConnection {

        // The LocalBinder cast requires the service to run in the same process. connect uses
        // mDeviceMac, which onCreateView sets before it binds.
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            if (!mBluetoothLeService!!.initialize()) {

            }
            // Connects to the device once the service is bound.
            mBluetoothLeService!!.connect(mDeviceMac)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }

    /**
     * Each action string checked here must also be added in makeGattUpdateIntentFilter, or the
     * broadcast never arrives; ACTION_DATA_AVAILABLE is received but has no effect.
     */
    private val mGattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED" == action) {
                mConnected = true
                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                mConnectButton.setVisibility(View.GONE)
                // Connect and disconnect events both redraw the icon and button and then clear the
                // command-sent dialog.
                clearCommandSentDialog()

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" == action) {
                mConnected = false
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                mConnectButton.setVisibility(View.VISIBLE)
                clearCommandSentDialog()

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" == action) {
                // The service list is read from the bound service only after discovery has
                // finished.
                displayGattServices(mBluetoothLeService!!.getSupportedGattServices())

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE" == action) {
            }
        }
    }
    /**
     * Labels each service and characteristic through SampleGattAttributes.lookup, falling back to
     * the unknown strings. A null list returns early and leaves the previous mGattCharacteristics
     * in place.
     */
    private fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        if (gattServices == null) return
        var uuid: String
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)

        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>?>()
        // Reset before the loop so that a repeated discovery does not add the same characteristics
        // twice.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData += currentServiceData

            val gattCharacteristicGroupData = ArrayList<HashMap<String, String>>()

            val gattCharacteristics = gattService.characteristics
            val charas = ArrayList<BluetoothGattCharacteristic>()

            // Loops through available Characteristics.
            for (gattCharacteristic in gattCharacteristics) {
                charas.add(gattCharacteristic)
                val currentCharaData = HashMap<String, String>()
                uuid = gattCharacteristic.uuid.toString()
                currentCharaData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownCharaString)
                currentCharaData[LIST_UUID] = uuid
                gattCharacteristicGroupData += currentCharaData

                // UUID.toString gives lowercase hex, so this exact string match finds the
                // characteristic, and notifications are enabled only for it.
                if ("0000fff2-0000-1000-8000-00805f9b34fb" == uuid) {
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }

            }
            // For example, two services with three and one characteristics give [[c1,c2,c3],[c4]].
            mGattCharacteristics.add(charas)
            gattCharacteristicData += gattCharacteristicGroupData
        }
    }

    companion object {

        /**
         * The MAC goes both into the field and into the arguments, and only the arguments survive
         * the fragment being recreated.
         */
        fun newInstance(mac: String): UnpairFragment = UnpairFragment().apply {
            mDeviceMac = mac
            arguments = Bundle().apply { putString("device_mac", mac) }
        }
    }




    /**
     * Lists the same four actions that mGattUpdateReceiver checks.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument wins, and the field value is kept only when no argument was stored.
        mDeviceMac = arguments?.getString("device_mac") ?: mDeviceMac

        val v = inflater.inflate(R.layout.fragment_brpd_unpair, container, false)
        mConnectIcon = v.findViewById(R.id.connect_img)
        mImage = v.findViewById(R.id.icon_image_view)
        mNameTextView = v.findViewById(R.id.name_text_view)
        mTypeTextView = v.findViewById(R.id.area_type_text_view)
        mIdTextView = v.findViewById(R.id.device_id_text_view)
        mFrogetButton = v.findViewById(R.id.forget)
        mRebindButton = v.findViewById(R.id.rebind)
        mUnBindBlock = v.findViewById(R.id.unbind_block)
        mConnectButton = v.findViewById(R.id.btn_connect)
        // getBoolean returns false when this MAC was never stored, so the disconnected icon and
        // the connect button are shown.
        var connectStatus: Boolean? = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)?.getBoolean(mDeviceMac,false)
        if (connectStatus == null) connectStatus =false


       if(!connectStatus){
           mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
           mConnectButton.setVisibility(View.VISIBLE)
       }else{
           mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
           mConnectButton.setVisibility(View.GONE)
       }

        mConnectButton.setVisibility(View.VISIBLE)


        //Enable BlueTooth
        val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val mBluetoothAdapter = bluetoothManager.getAdapter()
        if (!mBluetoothAdapter!!.isEnabled()) {
            mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            mConnectButton.setVisibility(View.VISIBLE)
            // Asks the user to turn Bluetooth on, with request code 1, and shows the disconnected
            // state meanwhile.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        }
        // The click handler gets this fragment so that it can reach its service and views.
        mConnectButton.setOnClickListener(UnpairFragmentOnCreateViewClosure(this))


        mFrogetButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                showAlertDialog()
            }
        })

        mRebindButton.setOnClickListener(object : View.OnClickListener { // re-bind here
            override fun onClick(it: View?) {
                //Create databasehandler instance
                val bindDB = BRPDDatabaseHandler(context)
                val panelMac = GlobalInfo.sMacID
                val userID = GlobalInfo.sUserID

                var bindData = bindDB.getBindByMac(panelMac, userID, mDeviceMac)

                var intent2 = Intent(context, BindingActivity::class.java)
                intent2.putExtra(BindingActivity.EXTRA_DEVICE_MAC, mDeviceMac)
                intent2.putExtra(BindingActivity.EXTRA_DEVICE_NAME, bindData!!.name)
                startActivity(intent2)
            }
        })

        // The bind and the receiver registered here are both released in onDestroy.
        val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())

        return v
    }

    /**
     * Runs on every return to the fragment, for example after BindingActivity, so the labels and
     * the connect state are read again each time.
     */
    override fun onResume() {
        super.onResume()

        //Create databasehandler instance
        val bindDB = BRPDDatabaseHandler(context)
        val panelMac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID

        // read bind data
        val bindData = bindDB.getBindByMac(panelMac, userID, mDeviceMac)
        // In the _GX app with XML version 10 the labels are fixed type strings and the unbind
        // block is hidden. Otherwise the Device is looked up by the bind record's device_id, and
        // the labels change only when that lookup finds one.
        if(AppType.current == AppType._GX && GlobalInfo.sXML_Version == 10) {
            val imageResResourceID: Int = R.drawable.device_brdp
            val nameString = getString(R.string.v2_de_type_brpd)
            val areaTypeString = getString(R.string.v2_de_type_brpd)

            // UI
            mImage.setImageResource(imageResResourceID)
            mNameTextView.setText(userID)
            mTypeTextView.setText(areaTypeString)
            mIdTextView.setText(mDeviceMac)
            mUnBindBlock.setVisibility(View.GONE)

        } else {
            val instace = DevicesCenter.getInstace()
            // Needs a bind record for this MAC, since bindData is dereferenced with !!.
            val device: Device? = instace.getDeviceBySID(bindData!!.device_id)
            if (device != null) {

                var imageResResourceID: Int = UIHelper.mapTypeToDeviceIconResourceID(device)
                var nameString: String? = UIHelper.getDeviceNameOrZone(device)
                var areaTypeString: String? = UIHelper.getAreaTypeString(device)

                // UI
                mImage.setImageResource(imageResResourceID)
                mNameTextView.setText(nameString)
                mTypeTextView.setText(areaTypeString)
                mIdTextView.setText(device.sid)
                mUnBindBlock.setVisibility(View.VISIBLE)
            }
        }

            // Same preference check as in onCreateView, repeated so the icon matches whatever the
            // flag holds now.
            var connectStatus: Boolean? = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)?.getBoolean(mDeviceMac,false)
            if (connectStatus == null) connectStatus =false

            if(!connectStatus){
                mConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                mConnectButton.setVisibility(View.VISIBLE)
            }else{
                mConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                mConnectButton.setVisibility(View.GONE)
            }


    }

    /**
     * Unregisters the receiver and unbinds the service, matching what onCreateView set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(mGattUpdateReceiver)
        requireActivity().unbindService(mServiceConnection)
    }

    /**
     * Builds a remove-confirmation dialog from the shared warning layout. It shows only the third
     * text block and the cancel button, cannot be dismissed by back or by touching outside, and is
     * added to mDialogs.
     */
    private fun showAlertDialog() {
        val inflater = requireActivity().layoutInflater
        val convertView = inflater.inflate(R.layout.dialog_warning_message, null)
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setView(convertView)

        val buttonOK = convertView.findViewById<Button>(R.id.ok_button)
        val buttonCancel = convertView.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        val separator = convertView.findViewById<View>(R.id.separator_cancel)
        val textBlock = convertView.findViewById<View>(R.id.text3_block)
        val textMessage = convertView.findViewById<View>(R.id.text3) as TextView
        textBlock.visibility = View.VISIBLE
        textMessage.text = resources.getString(R.string.v2_mg_confirm_remove)
        val  title = convertView.findViewById<View>(R.id.title) as TextView
        val text2Block = convertView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        title.visibility = View.GONE
        buttonCancel.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE

        val alertDialog = alertDialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)

        buttonOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                if (mDevice != null) {
                    try {
                        // removeBond is not public API on BluetoothDevice, so it is called through
                        // reflection; a failure is logged and the removal carries on.
                        mDevice!!.javaClass.getMethod("removeBond").invoke(mDevice)
                    } catch (e: Exception) {
                        Log.e("Removing failed.", e.message)
                    }
                }
                val panelMac = GlobalInfo.sMacID
                val userID = GlobalInfo.sUserID

                val bindDB = BRPDDatabaseHandler(context)

                //disconnect device
                mBluetoothLeService!!.disconnectBRPD()

                //delete binding data
                bindDB.deleteBind(panelMac, userID, mDeviceMac)

                //finish BRPD module
                requireActivity().finish()
            }
        })
        // The cancel handler gets the dialog so that it can close it.
        buttonCancel.setOnClickListener(UnpairFragmentShowAlertDialogClosure2(alertDialog))

        alertDialog.show()
    }

}
