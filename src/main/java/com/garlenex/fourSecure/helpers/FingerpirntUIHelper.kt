/*
 * Runs a fingerprint prompt: startListening asks FingerprintManagerCompat to authenticate with
 * this object as its callback, and the overridden callbacks update the title, status text and
 * icon, then report to Callback after a delay. Errors, help hints and failed matches each show a
 * warning-coloured message, shake the title, vibrate and schedule the status text's reset to the
 * prompt. stopListening cancels the request and marks it self-cancelled, so the error callback
 * that follows is ignored.
 */
package com.garlenex.fourSecure.helpers

import android.content.Context
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.support.v4.os.CancellationSignal
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R

class FingerpirntUIHelper(private val fingerprintManager: FingerprintManagerCompat,
                          private val callback: Callback, private val title: TextView,
                          private val errorText: TextView, private val icon: ImageView)  :FingerprintManagerCompat.AuthenticationCallback(){
    private var cancellationSignal: CancellationSignal?=null
    /**
     * Set by stopListening and cleared by each startListening, so only a cancellation this class
     * asked for is silenced in onAuthenticationError.
     */
    private var selfCancelled:Boolean=false

    private val context: Context
        get() = errorText.context

    private fun isFingerprintAuthAvailable()=
            fingerprintManager.isHardwareDetected()&&
                    fingerprintManager.hasEnrolledFingerprints()

    fun startListening(cryptoObject: FingerprintManagerCompat.CryptoObject?) {
        // With no hardware or no enrolled fingerprints, nothing is requested and no callback ever
        // fires.
        if (!isFingerprintAuthAvailable()) return
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null)
    }

    fun stopListening() {
        if (cancellationSignal!=null) {
            selfCancelled=true
            cancellationSignal!!.cancel()
            cancellationSignal=null
        }
    }

    private val resetErrorTextRunnable = Runnable {
        errorText.setTextColor(
                ContextCompat.getColor(context, R.color.hint_color)
        )
        errorText.text =
                context.getString(R.string.v2_mg_fingerprint_prompt)
    }

    init{
        // Posting puts the prompt text and hint colour in place once the view's queue runs.
        errorText.post(resetErrorTextRunnable)
    }

    private fun showError(text: CharSequence?) {

        errorText.text=text
        errorText.setTextColor(ContextCompat.getColor(errorText.context, R.color.warning_color))
        title.setText(errorText.context.getText(R.string.v2_retry))
        // Removing first leaves one pending reset: errors at 0 ms and 1000 ms reset the text at
        // 2600 ms, not at 1600 ms.
        errorText.removeCallbacks(resetErrorTextRunnable)
        errorText.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS)
        val shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_leftright )
        title.startAnimation(shakeAnim)
        setVibrate(500)
    }

    private fun setVibrate(time:Long) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(time)
    }
    companion  object{
        private val ERROR_TIMEOUT_MILLIS:Long = 1600
        private val SUCCESS_DELAY_MILLIS:Long = 1300
    }

    /**
     * Runs only for errors not caused by stopListening. onError is posted on the icon,
     * ERROR_TIMEOUT_MILLIS later, at the same time the status text resets.
     */
    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        if (!selfCancelled) {
            showError(errString)
            icon.postDelayed({ callback.onError() }, ERROR_TIMEOUT_MILLIS)
        }
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        // Dropping the pending reset keeps the success message visible until onAuthenticated runs
        // 1300 ms later.
        errorText.removeCallbacks(resetErrorTextRunnable)
        errorText.setTextColor(
                ContextCompat.getColor(errorText.context, R.color.success_color))
        errorText.setText(errorText.context.getString(R.string.v2_mg_authentication_successful))
        icon.postDelayed({callback.onAuthenticated()}, SUCCESS_DELAY_MILLIS)
    }

    /**
     * Help hints are handled like failures: they show a warning, and onError is posted.
     */
    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
           showError(helpString)
           icon.postDelayed({ callback.onError() }, ERROR_TIMEOUT_MILLIS)
    }

    override fun onAuthenticationFailed() {
        showError(errorText.context.getString(
                R.string.v2_mg_authentication_failed))
        icon.postDelayed({callback.onError()},ERROR_TIMEOUT_MILLIS)
    }

    interface  Callback{
        fun onAuthenticated()
        fun onError()
    }

    fun setTitle(title: CharSequence) {
        this.title.setText(title)
    }


}
