package com.garlenex.fourSecure.haTab.rule

import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class EditTriggerFragment : CommandFragment() {
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mAQSSpinner: Spinner
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mScheduleSpinner: Spinner
    private var strTime: String = "0000"
    internal lateinit var mSelectedDate : String
    private var mSelDayOfMonth = "1"
    internal val selWeekList: ArrayList<Int> = ArrayList()
    private var mCurrentShownDeviceList = ArrayList<Device>()

    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_HOUR_INDEX = 3
    private val SCHEDULE_EVERY_30MINS_INDEX = 4
    private val SCHEDULE_EVERY_20MINS_INDEX = 5
    private val SCHEDULE_EVERY_15MINS_INDEX = 6
    private val SCHEDULE_EVERY_10MINS_INDEX = 7

    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_FAIR = 1
    private val AIR_QUALITY_POOR = 2

    private var MODE_EXIT_ARM_INDEX = 0

    // Builds the trigger condition string from the selected trigger type and the values of
    // the spinners and picker that belong to it.
    private fun produceTriggerString(): String? {
        var trigger: String? = null
        var sel = mTriggerTypeSpinner.selectedItem

        if (sel == Triggers.MODE_CHANGE) {
            var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
            var mode = mModeSpinner.selectedItemPosition.toString()
            trigger = "a" + area + ".mode==" + mode
        }
        else if (sel == Triggers.MODE_CHANGE_EXIT) {
            var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
            var mode = "1"
            if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX)
                mode = "1"
            else
                mode = "2"
            trigger = "a" + area + ".mode==" + mode + "&&a" + area + ".exit==" + mode
        }
        else if (sel == Triggers.MODE_CHANGE_ENTRY) {
            var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
            var mode = "1"
            if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX)
                mode = "1"
            else
                mode = "2"
            trigger = "a" + area + ".mode==" + mode + "&&a" + area + ".entry==" + mode
        }
        else if (sel == Triggers.DC_OPEN || sel == Triggers.DIDO_OPEN || sel == Triggers.DIO52_DI_OPEN) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                trigger = "a" + area + "z" + zone + ".open"
            }
        }
        else if (sel == Triggers.DC_OPEN_For_Awhile) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=5"

                    }

                    1 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=10"

                    }
                    2 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=20"

                    }

                    3 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=30"

                    }

                    4 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=40"

                    }

                    5 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=50"

                    }
                    6 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=60"

                    }
                    7 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=70"

                    }
                    8 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=80"

                    }
                    9 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=90"

                    }
                    10 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=100"

                    }
                    11 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=120"

                    }
                    12 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=180"
                    }
                    13 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=240"
                    }
                    14 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=300"
                    }
                    15 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=600"
                    }
                    16 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=900"
                    }
                    17 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1200"
                    }
                    18 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1500"

                    }
                    19 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1800"

                    }
                    else -> {
                        trigger = ""
                    }
                }
            }
        }
        else if (sel == Triggers.DC_CLOSE || sel == Triggers.DIDO_CLOSE || sel == Triggers.DIO52_DI_CLOSE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                trigger = "a" + area + "z" + zone + ".close"
            }
        }
        else if (sel == Triggers.DC_CLOSE_For_Awhile) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=5"

                    }

                    1 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=10"

                    }
                    2 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=20"

                    }

                    3 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=30"

                    }

                    4 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=40"

                    }

                    5 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=50"

                    }
                    6 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=60"

                    }
                    7 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=70"

                    }
                    8 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=80"

                    }
                    9 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=90"

                    }
                    10 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=100"

                    }
                    11 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=120"

                    }
                    12 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=180"
                    }
                    13 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=240"
                    }
                    14 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=300"
                    }
                    15 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=600"
                    }
                    16 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=900"
                    }
                    17 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1200"
                    }
                    18 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1500"

                    }
                    19 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1800"

                    }
                    else -> {
                        trigger = ""
                    }
                }
            }
        }
        else if (sel == Triggers.MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var dev = DevicesCenter.getInstace().getDeviceByAreaZone(area.toString(), zone)
                if (dev.type == "device_type.svgs" || dev.type == "device_type.glass") {
                    trigger = "a" + area + "z" + zone + ".trigger"
                }
                else if (dev.type == "device_type.ipcam") {
                    var btnPos = mRegionSpinner.selectedItemPosition + 1
                    if (btnPos <= 2)
                        trigger = "a" + area + "z" + zone + ".motion" + "==" + btnPos.toString()
                    else
                        trigger = "a" + area + "z" + zone + ".motion"
                }
                else {
                    trigger = "a" + area + "z" + zone + ".motion"
                }
            }
        }
        else if (sel == Triggers.NO_MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                trigger = "a" + area + "z" + zone + ".no_motion"
            }
        }
        else if (sel == Triggers.SCENE_BUTTON) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var button = mSceneButtonSpinner.selectedItemPosition + 1
                trigger = "a" + area + "z" + zone + ".button" + "==" + button
            }
        }
        else if (sel == Triggers.VDP_BUTTON_PRESSED) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                trigger = "a" + area + "z" + zone + ".button==1"
            }
        }
        else if (sel == Triggers.TRIGGER_ALARM) {
            var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
            var value = (mAlarmSpinner.selectedItem as String).toTriggerAlarmValue()
            var op = "=="
            if (value == "0")
                op = ">"
            trigger = "a" + area + ".alarm" + op + value
        }
        else if (sel == Triggers.TEMP_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var temString = (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
                trigger = "a" + area + "z" + zone + ".temp" + ">=" + temString
            }
        }
        else if (sel == Triggers.AIR_QUALITY_INDEX) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                when (mAQSSpinner.selectedItemPosition) {
                    AIR_QUALITY_GOOD -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi<=50"
                    }
                    AIR_QUALITY_FAIR -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi>50&&a" + area + "z" + zone + ".pm2_5_aqi<=100"
                    }
                    AIR_QUALITY_POOR -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi>100"
                    }
                    else -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi<=50"
                    }
                }
            }
        }
        else if (sel == Triggers.AIR_QUALITY_CO2) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                when (mAQSSpinner.selectedItemPosition) {
                    AIR_QUALITY_GOOD -> {
                        trigger = "a" + area + "z" + zone + ".co2<=800"
                    }
                    AIR_QUALITY_FAIR -> {
                        trigger = "a" + area + "z" + zone + ".co2>800&&a" + area + "z" + zone + ".co2<=1000"
                    }
                    AIR_QUALITY_POOR -> {
                        trigger = "a" + area + "z" + zone + ".co2>1000"
                    }
                    else -> {
                        trigger = "a" + area + "z" + zone + ".co2<=800"
                    }
                }
            }
        }
        else if (sel == Triggers.TEMP_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var temString = (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()

                trigger = "a" + area + "z" + zone + ".temp" + "<=" + temString
            }
        }
        else if (sel == Triggers.HUMIDITY_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = (mHumiditySpinner.selectedItem as String).replace("%", "")
                trigger = "a" + area + "z" + zone + ".humi" + ">=" + value
            }
        }
        else if (sel == Triggers.LUX_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = mLuxnumberPicker.value.toString().replace("level ", "")
                trigger = "a" + area + "z" + zone + ".lux" + ">=" + value
            }
        }
        else if (sel == Triggers.LUX_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = mLuxnumberPicker.value.toString().replace("level ", "")
                trigger = "a" + area + "z" + zone + ".lux" + "<=" + value
            }
        }
        else if (sel == Triggers.HUMIDITY_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = (mHumiditySpinner.selectedItem as String).replace("%", "")
                trigger = "a" + area + "z" + zone + ".humi" + "<=" + value
            }
        }
        else if (sel == Triggers.POWER_CONSUMPTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var powervalue = mPowerEditText.text.toString().toInt()*10
                trigger = "a" + area + "z" + zone + ".power" + ">=" + powervalue
            }
        }
        else if (sel == Triggers.SCHEDULE) {
            var formatedDate = mSelectedDate
            when (GlobalInfo.sUserInfo.mDateFormat) {
                2 -> {
                    var sdf = SimpleDateFormat("MM/dd/yyyy")
                    var dt: Date = sdf.parse(mSelectedDate)
                    var sdf_temp = SimpleDateFormat("yyyy/MM/dd")
                    formatedDate = sdf_temp.format(dt)
                }
                1 -> {
                    var sdf = SimpleDateFormat("dd/MM/yyyy")
                    var dt: Date = sdf.parse(mSelectedDate)
                    var sdf_temp = SimpleDateFormat("yyyy/MM/dd")
                    formatedDate = sdf_temp.format(dt)
                }
                else -> {
                    formatedDate = mSelectedDate
                }
            }
            formatedDate = formatedDate.replace("/","")
            var pos = mScheduleSpinner.selectedItemPosition
            if (pos == SCHEDULE_ONCE_INDEX) {
                trigger = "YYYYMMDD_" + formatedDate + "_" + formatedDate + "&&HHMM_" + strTime + "_" + strTime
            } else if (pos == SCHEDULE_EVERY_MONTH_INDEX) {
                trigger = "day==" + mSelDayOfMonth + "&&HHMM_" + strTime + "_" + strTime
            } else if (pos == SCHEDULE_EVERY_WEEK_INDEX) {
                if (selWeekList.size == 7) {
                    trigger = "HHMM_" + strTime + "_" + strTime
                } else {
                    var temp = ""
                    for (i in selWeekList.indices) {
                        if (i == selWeekList.size - 1)
                            temp += "WHHMM_" + selWeekList[i] + strTime +  "_" + selWeekList[i] + strTime
                        else
                            temp += "WHHMM_" + selWeekList[i] + strTime +  "_" + selWeekList[i] + strTime + "||"
                    }
                    trigger = "(" + temp + ")"
                }
            }
            else if (pos == SCHEDULE_EVERY_HOUR_INDEX) {
                trigger = "min==0&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_30MINS_INDEX) {
                trigger = "(min==0||min==30)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_20MINS_INDEX) {
                trigger = "(min==0||min==20||min==40)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_15MINS_INDEX) {
                trigger = "(min==0||min==15||min==30||min==45)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_10MINS_INDEX) {
                trigger = "(min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359"
            }
        }
        else
            trigger = null
        return trigger
    }
}
