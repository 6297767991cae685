/*
 * Opens a date picker starting at today and, when a date is set, formats it by the user's chosen
 * date format into the fragment's mSelectedDate and shows it in the schedule date field.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import java.text.SimpleDateFormat
import java.util.Calendar

internal class EditTriggerFragmentInitDateSelectionClosure(val fragment: EditTriggerFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(fragment.activity, DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, dayOfMonth ->
            val calendar = Calendar.getInstance()
            // selectedMonth is zero-based as in Calendar, so 2 means March and prints as 03.
            calendar.set(selectedYear, selectedMonth, dayOfMonth)
            // Values other than 0, 1 or 2 leave mSelectedDate as it was, yet it is still written
            // to the text view.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> fragment.mSelectedDate = SimpleDateFormat("yyyy/MM/dd").format(calendar.time)

                1 -> fragment.mSelectedDate = SimpleDateFormat("dd/MM/yyyy").format(calendar.time)

                2 -> fragment.mSelectedDate = SimpleDateFormat("MM/dd/yyyy").format(calendar.time)
            }

            val date = fragment.mDateBlock.findViewById<TextView>(R.id.schedule_date)
            date.text = fragment.mSelectedDate
        }, year, month, day)
        val picker = dialog.datePicker

        // Blocks days before today.
        picker.minDate = c.timeInMillis
        fragment.mDialogs.add(dialog)
        dialog.show()
    }

}
