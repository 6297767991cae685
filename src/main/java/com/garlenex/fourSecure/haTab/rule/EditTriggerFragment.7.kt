package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

// Fills the lux, humidity, power and region controls from the current rule condition.
class EditTriggerFragment : CommandFragment() {
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mLuxSpinner: View
    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var mPowerEditText: EditText
    private lateinit var mRegionSpinner: Spinner
    private lateinit var mCondition: ParsedRuleCondition

    private fun initLuxSpinner(type: String) {
        run {
            // Tapping the lux field reveals the number picker.
            mLuxSpinner.setOnClickListener {
                mLuxnumberPicker.visibility = View.VISIBLE
                mLuxnumberPickerBlock.visibility = View.VISIBLE
            }

            val luxnumber = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

            mLuxnumberPicker.displayedValues = null
            mLuxnumberPicker.minValue = 0
            mLuxnumberPicker.maxValue = 16
            mLuxnumberPicker.wrapSelectorWheel = false

            when (type) {
                Triggers.LUX_ABOVE -> {
                    if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMin == "") {
                        mLuxnumberPicker.value = 0
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    } else {
                        mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMin)
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    }
                }

                Triggers.LUX_BELOW -> {
                    if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMax == "") {
                        mLuxnumberPicker.value = 0
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    } else {
                        mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMax)
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    }
                }
            }
            mLuxnumberPicker.setOnValueChangedListener(EditTriggerFragmentInitLuxSpinnerClosure2(luxnumber))
        }
    }

    private fun initHumiditySpinner(type: String) {
        val humidity: MutableList<String> = ArrayList()
        for (i in 0..100 step 5) {
            humidity.add(i.toString())
        }
        val intervals = Array(humidity.size) { i -> "${humidity[i]}%" }
        val spinnerAdapter = ArrayAdapter(
            context, R.layout.spinner_text, intervals
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = spinnerAdapter
        when (type) {
            Triggers.HUMIDITY_ABOVE -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    val humiditys = humidity.toTypedArray<String>()
                    mHumiditySpinner.setSelection(humiditys.indexOf(mCondition.mHumidityRangeMin))
                }
            }

            Triggers.HUMIDITY_BELOW -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMax == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    val humiditys = humidity.toTypedArray<String>()
                    mHumiditySpinner.setSelection(humiditys.indexOf(mCondition.mHumidityRangeMax))
                }
            }
        }
    }

    private fun initPowerEditText() = mPowerEditText.setText(
        if (mCondition.mEmptyRuleCondition || mCondition.mPowerConsumptionRangeMin == "") ""
        else (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
    )

    private fun initRegionSpinner() {
        val intervals = Array(3) { i ->
            when (i) {
                0 -> getString(R.string.v2_cm_region) + " 1"
                1 -> "${resources.getString(R.string.v2_cm_region)} 2"
                2 -> getString(R.string.v2_de_parameter_any)
                else -> ""
            }
        }
        val regionAdapter = ArrayAdapter(
            context, R.layout.spinner_text, intervals
        )
        regionAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionAdapter
        if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion == "") {
            mRegionSpinner.setSelection(0)
        } else {
            mRegionSpinner.setSelection(Integer.valueOf(mCondition.mMotionRegion) - 1)
        }
    }

}
