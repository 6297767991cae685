/*
 * Data-center listener that, once data updates successfully, picks the camera for the
 * motion-detection fragment. It uses the sid from the hosting activity's intent, falling back to
 * the first IP camera when the sid is empty. If a camera is found, it asks for RECORD_AUDIO at
 * most once per process, guarded by a global flag. The video fragments load here only when no
 * prompt is shown. The device request then starts in every case. Failed updates are ignored.
 */
package com.garlenex.fourSecure.camTab.settings

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter

class MotionDetectedFragmentOnCreateViewClosure (val fragment: MotionDetectedFragment) : DataCenter.OnDataCenterUpdatedListener
{
    override fun onDataUpdatedSuccessful()
    {
        val act = fragment.requireActivity()
        val mCameraId = act.intent.getStringExtra(MotionDetectedActivity.EXTRA_CAMERA_SID)
        // An empty sid selects the first camera in the list. Any other sid is looked up, which may
        // give null.
        if (mCameraId!!.isEmpty())
        {
            fragment.mIPCam = DevicesCenter.getInstace().getIPCamDevices()[0]
        }
        else
        {
            fragment.mIPCam = DevicesCenter.getInstace().getCamDeviceBySid(mCameraId)
        }

        // With no matching camera, neither the video fragments nor the device request are started.
        if (fragment.mIPCam != null)
        {
            if (!GlobalInfo.sAskedRecordAudioPermission)
            {
                // The flag is set before the check, so the prompt is offered at most once per
                // process, even if the user is never asked or declines.
                GlobalInfo.sAskedRecordAudioPermission = true
                val resultPermissionRecordAudio = ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.RECORD_AUDIO)
                if (resultPermissionRecordAudio != PackageManager.PERMISSION_GRANTED)
                {
                    val builder = AlertDialog.Builder(fragment.requireContext())
                    builder.setTitle(R.string.v2_mg_android_permission_request)
                    builder.setMessage(R.string.v2_mg_android_permission_record_audio)
                    builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                        fragment.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 400)
                    }
                    val dialog = builder.create()
                    // Not cancelable, so the dialog closes only through the OK button, which
                    // issues the permission request with code 400.
                    dialog.setCancelable(false)
                    fragment.mDialogs.add(dialog)
                    dialog.show()
                }
                else
                {
                    // In the prompt path this listener does not load the video fragments. They
                    // load here only when permission was already granted or was asked for earlier.
                    fragment.loadVideoFragments()
                }
            }
            else
            {
                fragment.loadVideoFragments()
            }

            // Runs whenever a camera is found, whichever permission branch was taken.
            fragment.doGetIPCamDevice()
        }
    }

    override fun onDataUpdatedSuccessfulForControl() {

    }

    override fun onDataUpdatedFailed() {

    }
}
