package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

/**
 * Adapter delegate for the device recycler view.
 *
 * @param mFragment   Listener fragment.
 * @param mAdapter    Associated recycler view adapter.
 */
class bindDeviceListAdapterDelegate(
        /**
         * Listener fragment.
         */
        private val mFragment: BindingFragment,
        /**
         * Associated recycler view adapter.
         */
        private val mAdapter: RecyclerView.Adapter<*>) {

    /**
     * Creates the viewholder for a device row.
     *
     * @param parent    The ViewGroup into which the new View will be added.
     * @return A new instance of the bindDeviceListRowViewHolder with the layout.
     */
    fun onCreateViewHolder(parent: ViewGroup): bindDeviceListRowViewHolder {
        // Inflating with the fragment's context gives the row that context's theme.
        val inflater = LayoutInflater.from(mFragment.getContext())
        // The parent is passed so the row's layout params resolve. attachToRoot is false because
        // the RecyclerView adds the view itself.
        val view = inflater.inflate(R.layout.device_list_row_brpd, parent, false)
        return bindDeviceListRowViewHolder(view)
    }

    /**
     * Displays the given device in the row and sets the click actions.
     *
     * @param holder    The ViewHolder which should be updated to represent the device.
     * @param device    The device to display.
     */
    fun onBindViewHolder(holder: bindDeviceListRowViewHolder, device: Device) {
        // Set image and name to appropriate values.
        val imageResourceID = UIHelper.mapTypeToDeviceIconResourceID(device)
        holder.mImage.setImageResource(imageResourceID)
        setDeviceName(holder, device)

        // Set the action when the user has clicked.
        holder.mRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Bind the device by calling back into the fragment.
                mFragment.Bind(device.sid)
            }
        })

        // The radio button handles its own clicks and does not pass them to the row, so it needs
        // the same action as the row.
        holder.mRadioButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Bind the device by calling back into the fragment.
                mFragment.Bind(device.sid)
            }
        })
    }

    /**
     * Sets the device name into the textviews.
     *
     * @param holder The device row's viewholder
     * @param device The device to display
     */
    private fun setDeviceName(holder: bindDeviceListRowViewHolder, device: Device) {
        // Set the device name.
        val nameString = UIHelper.getDeviceNameOrZone(device)
        // The name shown may come from getDeviceNameOrZone rather than the device name, while the
        // id line below always shows sid.
        holder.mNameTextView.setText(nameString)

        val areaTypeString = UIHelper.getAreaTypeString(device)
        holder.mTypeTextView.setText(areaTypeString)

        // Set the device id.
        holder.mIdTextView.setText(device.sid)
    }
}
