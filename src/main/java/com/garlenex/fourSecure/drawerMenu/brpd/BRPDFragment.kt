/*
 * Lists the BLE devices stored as bound for the current panel and user, scans for nearby BLE
 * devices, pairs with one, and then connects to it through BluetoothLeService. onCreateView builds
 * both lists and checks BLE support, location permission, GPS and the Bluetooth adapter, then
 * registers the bond receiver that drives the rest of the flow. Tapping the scan icon runs a timed
 * scan that fills mScanDevices, and bond() starts pairing. When pairing finishes, the receiver
 * binds the service and registers the GATT receiver, and the service connection connects to
 * mBlueDevice's address. displayGattServices then turns on notifications for one characteristic,
 * and onDestroy undoes the registrations.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class BRPDFragment : PollingCommandFragment() {

    private lateinit var mPairAdapter: pairDeviceListAdapter
    private lateinit var mPairRecycler: RecyclerView
    private lateinit var mScanRecycler: RecyclerView
    /**
     * Bindings read from BRPDDatabaseHandler for GlobalInfo.sMacID and sUserID; updatePairedList
     * replaces this reference on each refresh.
     */
    internal var mPairDevices = ArrayList<BRPDBindData>()
    /**
     * The same list instance backs mScanAdapter; it is cleared before every scan and again when
     * the fragment pauses.
     */
    internal val mScanDevices = ArrayList<BluetoothDevice>()
    internal lateinit var mScanIcon: ImageView
    internal lateinit var mScanIndicator: ProgressBar
    /**
     * True from startScan until the timeout or an explicit stop; scanLeDevice will not start a
     * second scan while it is set.
     */
    private var mScanning: Boolean = false
    internal var btScanner: BluetoothLeScanner? = null
    private var mHandler: Handler? = null

    private val REQUEST_ENABLE_BT: Int = 1
    /**
     * Scan timeout in milliseconds: 15000 ms, so each scan runs for 15 seconds unless stopped
     * earlier.
     */
    private val SCAN_PERIOD: Long = 15000

    private val PERMISSION_REQUEST_COARSE_LOCATION: Int = 1
    private val PERMISSIONS_REQUEST_LOCATION: Int = 2
    private val PERMISSION_REQUEST_CALL_PHONE: Int = 3
    private lateinit var mPairBlock: View
    private lateinit var mScanBlock: View

    /**
     * Set from the bond-state broadcast; the service connection later connects to this device's
     * address.
     */
    internal var mBlueDevice: BluetoothDevice? = null
    internal var mConnected: Boolean = false

    private var mBluetoothAdapter: BluetoothAdapter? = null

    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null

    internal lateinit var mScanAdapter: leDeviceListAdapter

    internal var mBluetoothLeService: BluetoothLeService?= null
    /**
     * Set only after bindService and registerReceiver have both run, so the guards in the bond
     * receiver and onDestroy can undo both together.
     */
    private var mServiceBound: Boolean = false
    private var mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()

    private val LIST_NAME = "NAME"
    private val LIST_UUID = "UUID"

    val SHARED_PREFERENCES = "brpdsharedpreferences"
    val SAVEUSERINFO = "save_user_id"

    private val mServiceConnection = object : ServiceConnection{

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder is cast to BluetoothLeService.LocalBinder to reach the service instance
            // directly, which only works when the service runs in the same process.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            // connect uses mBlueDevice, which the bond receiver assigns before it calls
            // bindService, so a device is already chosen by the time this runs.
            if(mBluetoothLeService!!.initialize()) {
                // Automatically connects to the device upon successful start-up initialization.
                mBluetoothLeService!!.connect(mBlueDevice!!.address)
            }
        }
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }
    }
    /**
     * The same callback instance is passed to startScan and to every stopScan call, because
     * Android matches the scan to stop by its callback object.
     */
    private val leScanCallback = BRPDFragmentLeScanCallbackClosure(this)
    private val mBondBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val action: String?= intent.action
            // Only bond-state changes are handled; the filter registered in onCreateView admits no
            // other action.
            if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                mBlueDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDED) {
                    Log.d("BRPDFragment","BluetoothDevice.BOND_BONDED")

                    if(mBlueDevice == null){
                        return
                    }

                    // A scan that is still running is stopped before connecting, so scanning and
                    // the GATT connection do not overlap.
                    if (mScanning) {
                        btScanner!!.stopScan(leScanCallback)
                        mScanning = false
                    }

                    // bind the BLE service and listen for its GATT updates
                    val gattServiceIntent = Intent(context, BluetoothLeService::class.java)
                    // Rebinding after a second bond first unbinds and unregisters, so
                    // mGattUpdateReceiver is never registered twice and unregisterReceiver only
                    // runs on a receiver that is registered.
                    if (mServiceBound) {
                        requireActivity().unbindService(mServiceConnection)
                        requireActivity().unregisterReceiver(mGattUpdateReceiver)
                    }
                    // BIND_AUTO_CREATE creates the service if it is not running;
                    // onServiceConnected then initializes it and connects.
                    requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
                    requireActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
                    mServiceBound = true
                }
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BRPDFragment","BluetoothDevice.BOND_BONDING")
                }
                if (mBlueDevice!!.bondState == BluetoothDevice.BOND_NONE) {
                    Log.d("BRPDFragment","BluetoothDevice.BOND_NONE")
                }
            }
        }
    }
    /**
     * Registered and unregistered together with the service binding, guarded by mServiceBound.
     */
    private val mGattUpdateReceiver = BRPDFragmentMGattUpdateReceiverClosure(this)
     override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_brpd_setting, container, false)
        // The scan icon and the progress indicator take turns: exactly one of them is visible,
        // showing whether a scan is running.
        mScanIcon = v.findViewById(R.id.scan_icon);

        mPairBlock = v.findViewById(R.id.paired_block)
        mScanBlock = v.findViewById(R.id.scan_block)

        //region adapter
        //set adapter
        mPairAdapter = pairDeviceListAdapter(
            mPairDevices,
            this
        )
        // Each adapter holds a reference to the fragment's own list, so clearing or refilling that
        // list and notifying the adapter updates the screen.
        mScanAdapter = leDeviceListAdapter(
            mScanDevices,
            this
        )
        mPairRecycler = v.findViewById(R.id.paired_recycler_view)
        mScanRecycler = v.findViewById(R.id.scan_recycler_view)
        mPairRecycler.layoutManager = LinearLayoutManager(activity)
        mScanRecycler.layoutManager = LinearLayoutManager(activity)
        mPairRecycler.adapter = mPairAdapter
        mScanRecycler!!.adapter = mScanAdapter
        //endregion

        //region scan block
        mScanIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                scanLeDevice(true)
            }
        })

        mScanIndicator = v.findViewById(R.id.scan_indicator)
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = View.GONE
        // endregion


        mHandler = Handler()

        // Ensures BLE is supported on the device. If not, closes the activity.
        if (!requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(requireActivity(), R.string.v2_ble_not_supported, Toast.LENGTH_SHORT).show()
            requireActivity().finish()
        }

        // Check BLE permission
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) !== PackageManager.PERMISSION_GRANTED
        ) {

            // An explanation dialog comes before the fine-location request. Allow asks for the
            // permission with request code 1, and Deny closes the activity.
            val builder3 = AlertDialog.Builder(context)
            builder3.setMessage(
                getString(R.string.app_name) + " " + getString(R.string.v2_mg_bt_turn_on_request_android)
            )

            builder3.setPositiveButton(
                getString(R.string.v2_allow)
            ) { _, _ ->
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION
                )
            }
            builder3.setNegativeButton(
                getString(R.string.v2_deny),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        requireActivity().finish()
                    }
                })
            builder3.show()
        }

        // CALL_PHONE is requested directly with code 3, without an explanation dialog.
        if (ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.CALL_PHONE) !== PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CALL_PHONE
            )
        }

        // Starts as false so that, if isProviderEnabled throws, the location-settings prompt is
        // still shown.
        var gps_enabled = false
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (!gps_enabled) {

            val builder4 = AlertDialog.Builder(context)

            builder4.setMessage(
                getString(R.string.app_name) +
                        " " + getString(R.string.v2_mg_location_turn_on_request_android)
            )

            // Allow opens the system location settings screen, and Deny closes the activity.
            builder4.setPositiveButton(
                getString(R.string.v2_allow)
            ) { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                requireContext().startActivity(myIntent)
            }

            builder4.setNegativeButton(
                getString(R.string.v2_deny),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        requireActivity().finish()
                    }
                })
            builder4.show()
        }

        val bluetoothManager = requireActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        // A null adapter from BluetoothManager means the device has no Bluetooth hardware.
        if (mBluetoothAdapter == null) {
            Toast.makeText(
                activity,
                R.string.v2_error_bluetooth_not_supported,
                Toast.LENGTH_SHORT
            ).show()
            requireActivity().finish()
        } else {
            // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!mBluetoothAdapter!!.isEnabled) {
                // The system dialog for turning Bluetooth on is launched with request code
                // REQUEST_ENABLE_BT (1).
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }

        // This stays null when there is no adapter, and Android also returns null here while
        // Bluetooth is off, which is why scanLeDevice fetches the scanner again.
        btScanner = mBluetoothAdapter?.bluetoothLeScanner

        // The bond receiver stays registered for the fragment's whole lifetime and is removed in
        // onDestroy.
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        requireActivity().registerReceiver(mBondBroadcastReceiver, filter)

        val bindDB = BRPDDatabaseHandler(context)
        val panelMac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val bindDatas = bindDB.getBindDatas(panelMac, userID)

        // With no stored bindings, a one-time message is shown. For example, on the first visit
        // the flag is false, so the dialog appears; pressing Allow stores true, and the dialog is
        // never shown again. Closing the dialog any other way leaves the flag false.
        if (bindDatas.size <= 0) {
            val prefs = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
            var shownMSG = false
            if(prefs != null) shownMSG = prefs.getBoolean(SAVEUSERINFO, false)
            if(!shownMSG){
                val builder = AlertDialog.Builder(context)
                builder.setMessage(getString(R.string.v2_mg_login_info_remembered))
                builder.setPositiveButton(getString(R.string.v2_allow)
                ) { _, _ ->
                    val prefs = requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                    val editor = prefs?.edit()
                    editor?.putBoolean(SAVEUSERINFO, true)
                    editor?.apply()
                }
                builder.show()
            }
        }
        return v
    }

    override fun onResume() {
        super.onResume()

        // The paired list is reread from the database every time the fragment becomes visible
        // again, so bindings saved elsewhere show up.
        updatePairedList()
    }


    override fun onPause() {
        // clear list
        mScanDevices.clear()
        // Scan results are discarded when leaving the screen; the next scan starts from an empty
        // list.
        super.onPause()
    }

    fun updatePairedList(){
        val bindDB = BRPDDatabaseHandler(context)
        val panelMac = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        mPairDevices = bindDB.getBindDatas(panelMac, userID)

        // An empty result hides the whole paired block. Otherwise the adapter is pointed at the
        // new list and redrawn, because the old list reference in the adapter is no longer
        // mPairDevices.
        if(mPairDevices.size <= 0) {
            mPairBlock.visibility = View.GONE
        }
        else{
            mPairBlock.visibility = View.VISIBLE
            mPairAdapter.setData(mPairDevices)
            mPairAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Resets the scanning flag and the icon and indicator only; this method does not call stopScan
     * on the BLE scanner.
     */
    fun stopScan(){
        mScanning = false
        mScanIcon.visibility = View.VISIBLE
        mScanIndicator.visibility = View.GONE

    }
    /**
     * With enable true, a scan starts only when none is running and the adapter is enabled;
     * otherwise the call does nothing. With enable false, any scan is stopped and the idle UI is
     * restored.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            if (!mScanning) {
                if (mBluetoothAdapter!!.isEnabled) {

                    if (btScanner == null) {
                        // Fetched again here because the scanner obtained in onCreateView may be
                        // null if Bluetooth was off at that time.
                        btScanner = mBluetoothAdapter!!.bluetoothLeScanner
                    }

                    // The timeout is posted before the scan starts; 15000 ms later it clears the
                    // flag, stops the scan and shows the icon again.
                    mHandler!!.postDelayed({
                        mScanning = false
                        btScanner!!.stopScan(leScanCallback)
                        mScanIcon.visibility = View.VISIBLE
                        mScanIndicator.visibility = View.GONE
                    }, SCAN_PERIOD)

                    mScanning = true
                    // Old results are cleared before startScan, so the callback adds devices to an
                    // empty list.
                    initScanDeviceList()
                    btScanner!!.startScan(leScanCallback)
                    mScanIcon.visibility = View.GONE
                    mScanIndicator.visibility = View.VISIBLE
                }
            }
        }
        else {
            mScanning = false
            // The null check covers a stop requested before any scanner was obtained.
            if(btScanner != null) btScanner!!.stopScan(leScanCallback)
            mScanIcon.visibility = View.VISIBLE
            mScanIndicator.visibility = View.GONE
        }
    }

    fun initScanDeviceList(){
        mScanDevices.clear()
        // Passes the same list reference back and notifies the adapter so the RecyclerView redraws
        // with zero rows.
        mScanAdapter.setData(mScanDevices)
        mScanAdapter.notifyDataSetChanged()
    }
    // Device list adapter
    internal class leDeviceListAdapter(
        private var mDevices: ArrayList<BluetoothDevice>,
        private var mFragment: BRPDFragment
    ) : RecyclerView.Adapter<LeDeviceListRowViewHolder>() {
        /**
         * Row inflation and binding go through LeDeviceListAdapterDelegate, which gets the
         * fragment and this adapter; the adapter itself only maps positions to devices.
         */
        private val mDelegate = LeDeviceListAdapterDelegate(
            mFragment,
            this
        )
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(
            holder: LeDeviceListRowViewHolder,
            position: Int
        ) {
            // position indexes the list last given by the constructor or setData, which for the
            // scan list is mScanDevices.
            val device = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards, as
         * initScanDeviceList does.
         */
        fun setData(devices: ArrayList<BluetoothDevice>) {
            mDevices = devices
        }


    }

    // adapter for paired devices list
    private class pairDeviceListAdapter(
        private var mDevices: ArrayList<BRPDBindData>,
        private var mFragment: BRPDFragment
    ) : RecyclerView.Adapter<pairDeviceListRowViewHolder>() {
        /**
         * Delegates row creation and binding to pairDeviceListAdapterDelegate in the same way as
         * the scan adapter.
         */
        private val mDelegate =
            pairDeviceListAdapterDelegate(
                mFragment,
                this
            )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): pairDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(
            holder: pairDeviceListRowViewHolder,
            position: Int
        ) {
            val device = mDevices[position]
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        /**
         * Like the scan adapter, this only swaps the reference; updatePairedList notifies the
         * adapter afterwards.
         */
        fun setData(devices: ArrayList<BRPDBindData>) {
            mDevices = devices
        }
    }

    /**
     * Gives out the bond receiver instance that onCreateView registers and onDestroy unregisters.
     */
    fun getMBondBroadcastReceiver(): BroadcastReceiver {
        return mBondBroadcastReceiver
    }

    // Iterates through the supported GATT Services/Characteristics and enables
    // notifications on the 0000fff2 characteristic.
    internal fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        // A null service list leaves everything unchanged, including mGattCharacteristics.
        if (gattServices == null) return
        var uuid: String?
        val unknownServiceString = resources.getString(R.string.v2_unknown_service)
        val unknownCharaString = resources.getString(R.string.v2_unknown_characteristic)
        val gattServiceData = ArrayList<HashMap<String, String>>()
        val gattCharacteristicData = ArrayList<ArrayList<HashMap<String, String>>>()
        // Rebuilt on each call, so it holds one inner list per service, in the order the services
        // were given.
        mGattCharacteristics = ArrayList()

        // Loops through available GATT Services.
        for (gattService in gattServices) {
            val currentServiceData = HashMap<String, String>()
            uuid = gattService.uuid.toString()
            currentServiceData[LIST_NAME] = SampleGattAttributes.lookup(uuid, unknownServiceString)
            currentServiceData[LIST_UUID] = uuid
            gattServiceData.add(currentServiceData)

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
                gattCharacteristicGroupData.add(currentCharaData)

                // Notification is enabled only on the characteristic with this UUID. This needs
                // mBluetoothLeService to be non-null, which holds only after onServiceConnected.
                if (uuid == "0000fff2-0000-1000-8000-00805f9b34fb") {
                    mBluetoothLeService!!.setCharacteristicNotification(gattCharacteristic, true)
                }
            }
            mGattCharacteristics.add(charas)
            gattCharacteristicData.add(gattCharacteristicGroupData)
        }
    }

    /**
     * mGattUpdateReceiver receives only broadcasts whose action exactly matches one of these four
     * strings.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        return intentFilter
    }

    /**
     * Stops the scan 500 ms later on a handler bound to the calling thread, then starts pairing.
     * createBond returns at once, and the outcome arrives as ACTION_BOND_STATE_CHANGED at
     * mBondBroadcastReceiver.
     */
    fun bond(device: BluetoothDevice){

        val handler = Handler()
        handler.postDelayed({
            btScanner!!.stopScan(leScanCallback)
            mScanning = false
        }, 500)

        device.createBond()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in onCreateView.
        requireActivity().unregisterReceiver(mBondBroadcastReceiver)
        // Guarded by mServiceBound because unregisterReceiver throws IllegalArgumentException for
        // a receiver that was never registered, which is the case if no bond ever completed.
        if (mServiceBound) {
            requireActivity().unbindService(mServiceConnection)
            requireActivity().unregisterReceiver(mGattUpdateReceiver)
            mServiceBound = false
        }
    }

    companion object {
        /**
         * Creates the fragment without arguments; all setup happens in onCreateView.
         */
        fun newInstance(): BRPDFragment {
            val fragment = BRPDFragment()
            return fragment
        }
    }

}
