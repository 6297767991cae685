/*
 * A base fragment that sends REST commands through a Command object, shows one shared loading
 * dialog while requests are pending, and turns server JSON responses into toasts and a
 * token-expiry callback. sendRESTCommand forwards each request, and the first request that asks
 * for a dialog calls showCommandSentDialog. That method opens the dialog on the UI thread and
 * starts a worker thread that polls a control flag once a second until it times out. mDialogCount
 * and mCommandSentDialogControlFlag are shared between that worker, the dialog's cancel listener
 * and clearCommandSentDialog. onPause, startNewActivity and finishCurrentActivity all run
 * clearGarbages, which cancels requests tagged with mTagString, stops the token timer and
 * dismisses the dialog.
 */
package com.garlenex.fourSecure.command

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

open class CommandFragment : BaseFragment() {
    // data members
    protected lateinit var mCommand: Command
    /**
     * Cancelled and reset to null by clearGarbages.
     */
    private var mValidateTokenTimer: java.util.Timer? = null

    /**
     * The worker starts time at 1 and increments it after each one-second sleep, so the timeout
     * fires after about 29 sleeps, when time reaches 30.
     */
    protected val COMMAND_WAITING_TIME_IN_SECS = 30

    @JvmField
    var mCommandSentDialog: ProgressDialog? = null
    @JvmField
    var mCommandSentDialogControlFlag: Boolean = false

    /**
     * Counts pending requests that asked for a dialog; it is decremented once per worker timeout
     * and reset to 0 on cancel or clear.
     */
    var mDialogCount: Int = 0
    /**
     * Every dialog in this list is dismissed in onDestroy.
     */
    var mDialogs = ArrayList<Dialog>()

    @JvmField
    val mThisWeakRef: WeakReference<CommandFragment> = WeakReference(this)

    /**
     * Set to the class name in onCreate; it is the default request tag, which is what
     * clearGarbages cancels by.
     */
    protected lateinit var mTagString: String

    interface TokenExpirationListener {
        fun onTokenExpired()
    }
    companion object {
        private const val TAG = "vendor.4secure"

        /**
         * Stays null until the first listener is added, and returns to null after
         * clearTokenExpirationListener.
         */
        private var sTokenExpirationListeners: ArrayList<WeakReference<TokenExpirationListener>>? = null

        /**
         * The list is cleared before adding, so it holds at most one listener, and a later caller
         * replaces any earlier one.
         */
        @Synchronized
        fun addUniqueTokenExpirationListener(listener: CommandFragment.TokenExpirationListener) {
            if (sTokenExpirationListeners == null) {
                sTokenExpirationListeners = ArrayList()
            } else {
                sTokenExpirationListeners!!.clear()
            }
            LogUtils.d(TAG, "[CommandFragment]addUniqueTokenExpirationListener")
            sTokenExpirationListeners!!.add(WeakReference(listener))
        }


        @Synchronized
        fun clearTokenExpirationListener() {
            if (sTokenExpirationListeners != null) {
                sTokenExpirationListeners!!.clear()
            }
            LogUtils.d(TAG, "[CommandFragment]clearTokenExpirationListener")
            sTokenExpirationListeners = null
        }

        @Synchronized
        fun informTokenExpirationListener() {
            if (sTokenExpirationListeners != null) {
                LogUtils.d(TAG, "[CommandFragment]clearTokenExpirationListener, sTokenExpirationListeners:$sTokenExpirationListeners")
                // only the first listener that is still alive gets notified
                for (ref in sTokenExpirationListeners!!) {
                    // References whose listener has been collected are skipped rather than
                    // removed.
                    val l = ref.get() ?: continue
                    l.onTokenExpired()
                    return
                }
            }
        }

        /**
         * check response and show message according to the message code in the response
         */
        fun checkCommandResponseAndShowServerErrorToast(jsonObject: JSONObject?): Boolean {
            // The response is logged from a string round-trip copy with "token" removed, so the
            // token stays out of the log and the caller's object is left unchanged.
            if (jsonObject != null) {
                try {
                    val copy = JSONObject(jsonObject.toString())
                    copy.remove("token")
                    LogUtils.v(TAG, "Command response: $copy")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }

            var result = false
            // Returns true only when "result" is true and "code" is "000" or "0"; a null object, a
            // missing "result" or a JSONException returns false.
            if (jsonObject != null && jsonObject.has("result")) {
                try {
                    val isSuccess = jsonObject.getBoolean("result")
                    if (!isSuccess) {
                        val resultCode = jsonObject.getString("code")
                        val message = jsonObject.getString("message")
                        LogUtils.d(TAG, "checkCommandResponseAndShowServerErrorToast result code = $resultCode , $message")
                        // "999" shows the timeout toast when the flavor enables it and then
                        // notifies the listener. "015" shows the user-not-found toast, and the
                        // listed codes show nothing. Any other code shows the generic failure text
                        // with the code appended, e.g. "042" gives the message followed by " 042".
                        if (resultCode == "999") {
                            if (FlavorFactory.flavorInstance.isShowLogoutToast) {
                                val msg = UIHelper.getResString(R.string.v2_mg_login_timeout)
                                UIHelper.showToast(msg)
                            }
                            informTokenExpirationListener()
                        } else if (resultCode == "015") {
                            val msg = UIHelper.getResString(R.string.v2_mg_user_not_exist)
                            UIHelper.showToast(msg)
                        } else if (resultCode == "011" || resultCode == "010" || resultCode == "996" || resultCode == "998" || resultCode == "004" || resultCode == "500") {
                        } else {
                            val msg =
                                UIHelper.getResString(R.string.v2_mg_command_error_other_failure) + " " + resultCode
                            UIHelper.showToast(msg)
                        }
                    } else {
                        val resultCode = jsonObject.getString("code")
                        // A successful result with any other code, e.g. "001", still returns
                        // false.
                        if (resultCode == "000" || resultCode == "0") {
                            result = true
                        }
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
            return result
        }
    }

    // override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCommand = Command()
        mValidateTokenTimer = null
        // This placeholder dialog lets clearCommandSentDialog call dismiss before any real dialog
        // has been shown; showCommandSentDialog replaces it.
        mCommandSentDialog = ProgressDialog(context)
        mTagString = javaClass.name
        mCommandSentDialogControlFlag = false
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Pending requests are cancelled and the dialog dismissed whenever the fragment pauses.
        clearGarbages()
    }

    public override fun onDestroy() {
        super.onDestroy()
        for (d in mDialogs) {
            d.dismiss()
        }
    }

    // public methods
    fun startNewActivity(finishSelf: Boolean, intent: Intent) {
        clearGarbages()
        // With finishSelf, the activity is finished before the new one is started.
        if (finishSelf)
            requireActivity().finish()
        requireActivity().startActivity(intent)
    }

    fun finishCurrentActivity() {
        clearGarbages()
        requireActivity().finish()
    }

    fun sendRESTCommand(
        command: String, token: String?, params: JSONObject,
        responseListener: VolleyResponseListener, errorListener: VolleyErrorListener,
        showProgressDialog: Boolean, tag: Any?
    ) {
        var requestTag = tag
        // A caller-supplied tag is not cancelled by clearGarbages, which only cancels mTagString.
        if (requestTag == null) requestTag = mTagString
        mCommand.sendCommand(command, token,
                params, responseListener,
                errorListener,
                requestTag)
        if (showProgressDialog) {
            // Only the first dialog request opens the dialog; e.g. three sends give a count of 3
            // with a single dialog.
            if (mDialogCount == 0) {
                showCommandSentDialog()
            }
            mDialogCount++
        }
    }

    fun showCommandSentDialog() {
        val activity = activity ?: return
        // The dialog must be built on the UI thread, and the fragment is looked up again because
        // it may detach before the runnable runs.
        activity.runOnUiThread(Runnable {
            val fragment = mThisWeakRef.get() ?: return@Runnable
            if (!fragment.isAdded) return@Runnable
            fragment.mCommandSentDialog = ProgressDialog.show(fragment.context, null,
                resources.getString(R.string.v2_mg_loading), true)
            fragment.mCommandSentDialog!!.setCancelable(true)
            fragment.mCommandSentDialog!!.setCanceledOnTouchOutside(false)
            // Cancelling with back resets the count to 0 and clears the flag, which ends the
            // worker loop at its next check.
            fragment.mCommandSentDialog!!.setOnCancelListener {
                val frag = mThisWeakRef.get()
                if (frag == null || !frag.isAdded) return@setOnCancelListener
                frag.mCommandSentDialogControlFlag = false
                frag.mDialogCount = 0
                LogUtils.d(TAG, "user FORCES finishes all progress dialog, count = " + frag.mDialogCount)
            }
        })
        // On timeout the worker decrements the count once and dismisses the dialog only when the
        // count drops to 0; in either case the worker then exits.
        val worker = Thread(Runnable {
            var time = 1
            val fragment = mThisWeakRef.get() ?: return@Runnable
            if (!fragment.isAdded) return@Runnable
            while (fragment.mCommandSentDialogControlFlag) {
                try {
                    Thread.sleep(1000)
                    LogUtils.v(TAG, Thread.currentThread().name + " waited " + time + " secs")
                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                }

                time++
                if (time >= COMMAND_WAITING_TIME_IN_SECS) { //time out
                    LogUtils.d(TAG, "-----------------command sent time out--------------------")
                    fragment.mDialogCount = fragment.mDialogCount - 1
                    LogUtils.d(TAG, "timeout a progress dialog, count = " + fragment.mDialogCount)
                    if (fragment.mDialogCount <= 0) {
                        fragment.mCommandSentDialogControlFlag = false
                        LogUtils.d(TAG, Thread.currentThread().name + " dismisses dialog")
                        fragment.mCommandSentDialog!!.dismiss()
                    }
                    break
                }
            }
            LogUtils.v(TAG, "-----------------break command sent thread loop--------------------")
        })
        // The flag is set before start so that the worker's first loop check sees true.
        mCommandSentDialogControlFlag = true
        worker.start()
    }

    fun clearCommandSentDialog() {
        // All pending counts are dropped, so the dialog closes even if several requests are still
        // outstanding.
        mDialogCount = 0
        mCommandSentDialogControlFlag = false
        mCommandSentDialog!!.dismiss()
    }

    private fun clearGarbages() {
        mCommand.cancelAllRequests(mTagString)
        if (mValidateTokenTimer != null) {
            mValidateTokenTimer!!.cancel()
            mValidateTokenTimer = null
        }
        clearCommandSentDialog()
    }

    fun commandCancelTag(): Any {
        // Returns the Command instance itself, not mTagString, the tag that clearGarbages cancels.
        return mCommand
    }
}
