/*
 * Routes call audio between the speakerphone, a wired headset and a Bluetooth headset over SCO,
 * using the application's AudioManager. Creating an instance already switches output to the
 * speaker, before any broadcast arrives. onReceive picks a route from the intent action and its
 * extras, and then calls one of two helpers. startBTcontrol turns SCO on and playAudioOnSpeaker
 * turns it off. Every route, the wired one included, leaves the audio mode at MODE_IN_CALL.
 */
package com.garlenex.fourSecure.camTab

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle

import com.garlenex.fourSecure.MyApplication

class HeadphoneReceiver : BroadcastReceiver()
{
    /**
     * Speaker output is applied at construction, so the route is set even if no matching broadcast
     * is ever received.
     */
    init {
        val au = MyApplication.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        playAudioOnSpeaker(au)
    }

    override fun onReceive(context: Context?, intent: Intent)
    {
        val au = MyApplication.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        var extras: Bundle?
        when (intent.action) {
            Intent.ACTION_HEADSET_PLUG ->
                if (intent.hasExtra("state")) {
                    // A state of 0 means the wired headset was unplugged. Audio then moves to
                    // Bluetooth if a headset profile is connected, and to the speaker otherwise.
                    // Values other than 0 and 1 leave the route unchanged.
                    if (intent.getIntExtra("state", HeadphoneReceiver.HEADSET_UNPLUG) == HeadphoneReceiver.HEADSET_UNPLUG) {
                        if (isBluetoothHeadsetConnected()) {
                            startBTcontrol(au)
                        } else {
                            playAudioOnSpeaker(au)
                        }

                    } else if (intent.getIntExtra("state", HeadphoneReceiver.HEADSET_UNPLUG) == HeadphoneReceiver.HEADSET_PLUG_IN) {
                        // if headphone is plugged in the 3.5mm socket , then route to wired head set
                        au.isSpeakerphoneOn = false
                        au.mode = AudioManager.MODE_IN_CALL
                    }
                }
            // This test differs from isBluetoothHeadsetConnected. Any profile state other than
            // STATE_DISCONNECTED, such as connecting, selects Bluetooth, and the adapter's enabled
            // flag is not checked. A missing adapter selects the speaker.
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ->

                if (mBluetoothAdapter == null || mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    playAudioOnSpeaker(au)
                } else {
                    startBTcontrol(au)
                }

            BluetoothAdapter.EXTRA_CONNECTION_STATE ->
            {
                extras = intent.extras
                // Only the disconnected and connected states are acted on. Any other state leaves
                // routing as it was.
                val connectState = extras!!.getInt("android.bluetooth.adapter.extra.CONNECTION_STATE")

               when (connectState) {
                   BluetoothAdapter.STATE_DISCONNECTED -> {
                       playAudioOnSpeaker(au)
                   }

                   // A connected adapter alone is not enough: the headset profile must also be
                   // connected, otherwise nothing changes.
                   BluetoothAdapter.STATE_CONNECTED -> {
                       if (isBluetoothHeadsetConnected()) {
                           startBTcontrol(au)
                       }
                   }
               }
            }

            else -> {
                // Any other action resets output to the speaker.
                playAudioOnSpeaker(au)
            }
        }
    }

    /**
     * True only when an adapter exists, is enabled, and reports the headset profile as connected.
     */
    private fun isBluetoothHeadsetConnected(): Boolean
    {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled
                && (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED))

    }


    /**
     * Disables the speaker before enabling and starting SCO, and makes sure the microphone is
     * unmuted for the call.
     */
    private fun startBTcontrol(au: AudioManager)
    {
        au.isSpeakerphoneOn = false // turns OFF speaker
        au.isBluetoothScoOn = true  // turns ON Bluetooth
        au.startBluetoothSco()      // start Bluetooth using BluetoothSco Protocol
        au.isMicrophoneMute = false
        au.mode = AudioManager.MODE_IN_CALL
    }

    /**
     * Reverses startBTcontrol's SCO setup first, then enables the speaker.
     */
    private fun playAudioOnSpeaker(au: AudioManager)
    {
        au.stopBluetoothSco()
        au.isBluetoothScoOn = false
        au.isSpeakerphoneOn = true
        au.mode = AudioManager.MODE_IN_CALL
    }

    /**
     * Compared against the "state" extra of ACTION_HEADSET_PLUG.
     */
    companion object {
        const val HEADSET_UNPLUG = 0
        const val HEADSET_PLUG_IN = 1
    }
}
