package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

class EditTriggerFragment : CommandFragment() {

    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner

    private lateinit var mTriggerTypeSpinner: Spinner

    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()// current area/trigger type device list

    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mTemperatureBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mPowerBlock: View
    private lateinit var mLuxBlock: View
    private lateinit var mAQSBlock: View
    private lateinit var mRegionBlock: View
    private lateinit var mDCforaWhileactionBlock: View

    private lateinit var mCondition: ParsedRuleCondition


    // Filters the devices suitable for the selected trigger type and area, shows
    // the matching condition blocks, and fills and selects the device spinner.
    private fun setDeviceSpinnerWithDevicesList() {
        val selectedTrigger = mTriggerTypeSpinner.selectedItem
        val currentTriggerDevices = run {
            val haDevices = DevicesCenter.getInstace().getDevices()
            when {
                selectedTrigger == Triggers.DC_OPEN || selectedTrigger == Triggers.DC_CLOSE
                        || selectedTrigger == Triggers.DC_OPEN_For_Awhile || selectedTrigger == Triggers.DC_CLOSE_For_Awhile -> {
                    haDevices.filter { it.type == "device_type.door_contact" }
                }
                selectedTrigger == Triggers.AIR_QUALITY_CO2 -> {
                    haDevices.filter {
                        it.type == "device_type.aqs" || it.type == "device_type.co2_detector"
                    }
                }
                selectedTrigger == Triggers.AIR_QUALITY_INDEX -> {
                    haDevices.filter {
                        it.type == "device_type.aqs"
                    }
                }
                selectedTrigger == Triggers.MOTION -> {
                    haDevices.filter {
                        when {
                            FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice() -> {
                                it.type in listOf( "device_type.pir","device_type.svgs","device_type.glass",
                                    "device_type.ir_camera","device_type.ir_camcoder","device_type.out_view")
                            }
                            FlavorFactory.getFlavorInstance().isEnableMotionDetected() -> {
                                it.type in listOf("device_type.pir","device_type.svgs","device_type.glass","device_type.ipcam")
                            }
                            else -> {
                                it.type in listOf("device_type.pir","device_type.svgs","device_type.glass")
                            }
                        }
                    }
                }
                selectedTrigger == Triggers.NO_MOTION -> {
                    haDevices.filter {
                        it.type == "device_type.pir"
                    }
                }
                selectedTrigger == Triggers.SCENE_BUTTON -> {
                    haDevices.filter {
                        it.type == "device_type.wss"
                    }
                }
                selectedTrigger == Triggers.VDP_BUTTON_PRESSED -> {
                    haDevices.filter {
                        it.type == "device_type.vdp"
                    }
                }
                selectedTrigger == Triggers.TEMP_ABOVE || selectedTrigger == Triggers.TEMP_BELOW -> {
                    haDevices.filter { it.type in listOf("device_type.temperature_sensor", "device_type.room_sensor", "device_type.radiator", "device_type.thermostat", "device_type.taiseia_hvac", "device_type.lmht") }
                }
                selectedTrigger == Triggers.HUMIDITY_ABOVE || selectedTrigger == Triggers.HUMIDITY_BELOW -> {
                    haDevices.filter { it.type  in listOf("device_type.room_sensor", "device_type.lmht") }
                }
                selectedTrigger == Triggers.POWER_CONSUMPTION -> {
                    haDevices.filter { it.type in listOf("device_type.power_meter", "device_type.power_switch_meter", "device_type.dimmer_meter") }
                }
                selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW -> {
                    haDevices.filter { it.type == "device_type.light_meter" || it.type == "device_type.lmht"}
                }
                selectedTrigger == Triggers.DIDO_OPEN || selectedTrigger == Triggers.DIDO_CLOSE -> {
                    haDevices.filter { it.type == "device_type.dido50" }
                }
                selectedTrigger == Triggers.DIO52_DI_OPEN || selectedTrigger == Triggers.DIO52_DI_CLOSE -> {
                    var d = ArrayList<Device>()
                    var dev = haDevices.filter {
                        it.type == "device_type.dio52_di"
                    }

                    // keep only inputs whose paired output (same sid prefix) is in mode "2"
                    for (item in dev){
                        var sid = item.sid.dropLast(2)

                        var mList = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                        var result = mList.filter { it.type == "device_type.dio52_do" && it.sid.startsWith(sid) }

                        if (result[0].getDIO52Mode() == "2")
                            d.add(item)
                    }
                    d
                 }
                else -> {
                    arrayListOf<Device>()
                }
            }
        }

        mCurrentShownDeviceList.clear()

        mDeviceSpinnerBlock.visibility = View.GONE
        mSceneButtonSpinnerBlock.visibility = View.GONE
        mTemperatureBlock.visibility = View.GONE
        mHumidityBlock.visibility = View.GONE
        mPowerBlock.visibility = View.GONE
        mRegionBlock.visibility = View.GONE
        mLuxBlock.visibility = View.GONE
        mAQSBlock.visibility = View.GONE
        mDCforaWhileactionBlock.visibility = View.GONE
        if (currentTriggerDevices.isNotEmpty()) {
            val areaType = mAreaSpinner.selectedItem as String
            val area = toAreaValue(areaType)
            mCurrentShownDeviceList = ArrayList(currentTriggerDevices.filter {
                it.area == area.toString()
            })

            if(mCurrentShownDeviceList.isNotEmpty()){
                mDeviceSpinnerBlock.visibility = View.VISIBLE

                if (selectedTrigger == Triggers.SCENE_BUTTON) {
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.TEMP_ABOVE || selectedTrigger == Triggers.TEMP_BELOW) {
                    mTemperatureBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.HUMIDITY_ABOVE || selectedTrigger == Triggers.HUMIDITY_BELOW) {
                    mHumidityBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.POWER_CONSUMPTION) {
                    mPowerBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW) {
                    mLuxBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.AIR_QUALITY_INDEX ||
                        selectedTrigger == Triggers.AIR_QUALITY_CO2 ) {
                    mAQSBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.MOTION ) {
                    mRegionBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.DC_OPEN_For_Awhile ||
                        selectedTrigger == Triggers.DC_CLOSE_For_Awhile){
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                }

                val devicesStringArray = mCurrentShownDeviceList.toAreaZoneDescriptionList()
                val adapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, devicesStringArray)
                adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                adapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner.adapter = adapter

                if(!mCondition.mEmptyRuleCondition){
                    mDeviceSpinner.setSelection(findDeviceIndex(mCurrentShownDeviceList, mCondition.mArea, mCondition.mZone))
                }else{
                    mDeviceSpinner.setSelection(0)
                }

                // region
                mDeviceSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        if(mTriggerTypeSpinner.selectedItem == Triggers.MOTION &&
                                FlavorFactory.getFlavorInstance().isEnableMotionDetected() &&
                                mCurrentShownDeviceList[position].type == "device_type.ipcam"){
                            mRegionBlock.visibility = View.VISIBLE

                            val isSettingDevice = (position == findDeviceIndex(mCurrentShownDeviceList, mCondition.mArea, mCondition.mZone))
                            if(!mCondition.mEmptyRuleCondition && mCondition.mMotionRegion != "" && isSettingDevice){
                                mRegionSpinner.setSelection(Integer.parseInt(mCondition.mMotionRegion) - 1)
                            }else{
                                mRegionSpinner.setSelection(0)
                            }
                        }else{
                            mRegionBlock.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                // endregion
            }


        }
    }
}
