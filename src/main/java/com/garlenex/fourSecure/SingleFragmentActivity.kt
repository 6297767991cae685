/*
 * Base activity that inflates a layout with a locked-closed drawer and a toolbar, then adds the
 * fragment from createFragment once. It also logs the user out after a period with no interaction.
 * Each resume or user interaction, when mCheckIdle is set, reposts a delayed message to a handler
 * that holds the activity weakly. The shared resumedActivity name decides whether a firing timer
 * belongs to the activity the user last saw. On timeout, the handler logs out in the foreground,
 * or uses the background logout if the activity has stopped.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.lang.ref.WeakReference

/**
 * Base activity hosting a single fragment, with idle logout detection.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {

    /**
     * Protected Properties
     */
    protected lateinit var mToolbar: Toolbar
    lateinit var mDrawerLayout: DrawerLayout
        protected set
    /**
     * Every dialog in this list is dismissed in onStop.
     */
    var mDialogs = ArrayList<Dialog>()
        protected set
    /**
     * When false, onResume and user interaction do not arm the timer, and onStop does not cancel
     * it.
     */
    protected var mCheckIdle = true

    /**
     * Private Properties
     */
    private var mIsStopped: Boolean = false
    /**
     * Delay in milliseconds for sendMessageDelayed, read from the flavor once per activity
     * instance.
     */
    private val DISCONNECT_TIMEOUT = FlavorFactory.getFlavorInstance().disconnetTimeOut()
    private val mDisconnectHandler = MyHandler(this)

    /**
     * Inner Classes
     */
    private class MyHandler(activity: SingleFragmentActivity) : Handler() {
        // A weak reference means pending delayed messages do not keep a destroyed activity
        // reachable; if it has been cleared, the message does nothing.
        private val mActivityRef: WeakReference<SingleFragmentActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // The handler acts only when this class is the last one resumed. For example, if A
            // arms a timer and B is then resumed, A's message only logs a warning.
            mActivityRef.get()?.let { activity ->
                if (activity::class.java.name == resumedActivity) {
                    if (!activity.mIsStopped) {
                        LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] logout with " + activity.javaClass.name)
                        if (FlavorFactory.getFlavorInstance().isShowLogoutToast) {
                            UIHelper.logout(activity, UIHelper.getResString(R.string.v2_mg_idle_warning))
                        } else {
                            UIHelper.logout(activity, null)
                        }
                        // Clearing the name makes any other pending timer fail the name check, so
                        // one timeout triggers one logout.
                        resumedActivity = ""
                    } else {
                        LogUtils.e("climax.4secure", "[SingleFragmentActivity][Idle] logoutWhileAppInBackground with " + activity.javaClass.name)
                        UIHelper.logoutWhileAppInBackground(activity)
                        resumedActivity = ""
                    }
                } else {
                    LogUtils.w("climax.4secure", "[SingleFragmentActivity][Idle] ignore idle detection timeout with " + activity.javaClass.name)
                }
            }
        }

        companion object {
            var MSG_TRIGGERED = 1
                private set
        }
    }

    /**
     * Lifecycle Methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)

        val fm = supportFragmentManager
        var fragment = fm.findFragmentById(R.id.fragment_container)
        if (fragment == null) {
            fragment = createFragment()
            // The fragment is added only to an empty container, because after recreation the
            // fragment manager restores the existing fragment.
            fm.beginTransaction().add(R.id.fragment_container, fragment!!).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.v("climax.4secure", "${javaClass.name} destroyed")
    }

    override fun onUserInteraction() {
        super.onUserInteraction()

        if (mCheckIdle) {
            resetDisconnectTimer()
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "${javaClass.name} onResume")
        // The class name goes into a companion field shared by all instances, so a later-resumed
        // activity overwrites it.
        resumedActivity = javaClass.name
        mIsStopped = false
        if (mCheckIdle) {
            resetDisconnectTimer()
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.i("climax.4secure", "${javaClass.name} stopped")
        mIsStopped = true
        // The timer is cancelled only if another activity has already resumed. When this activity
        // is still the last one resumed, as when the app goes to the background, the timer keeps
        // running and ends in the background logout.
        if (javaClass.name != resumedActivity) {
            if (mCheckIdle) {
                stopDisconnectTimer()
            }
        }

        for (d in mDialogs) {
            d.dismiss()
        }
    }

    /**
     * Public Methods
     */
    fun hideToolbar(yesOrNo: Boolean) {
        if (yesOrNo) {
            mToolbar.visibility = View.GONE
        } else {
            mToolbar.visibility = View.VISIBLE
        }
    }

    fun hideToolbarLogo(yesOrNo: Boolean) {
        if (yesOrNo) {
            supportActionBar!!.setIcon(0)
        } else {
            supportActionBar!!.setIcon(R.drawable.titlebar_logo)
        }
    }

    /**
     * Protected Methods
     */
    protected abstract fun createFragment(): Fragment

    /**
     * Private Methods
     */
    /**
     * Logout if there isn't any user interaction within the disconnect timeout
     */
    private fun resetDisconnectTimer() {
        // Removing the pending message first keeps one timer per activity, and each call restarts
        // the full delay.
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
        val msg = Message.obtain()
        msg.what = MyHandler.MSG_TRIGGERED
        mDisconnectHandler.sendMessageDelayed(msg, DISCONNECT_TIMEOUT.toLong())
    }

    fun stopDisconnectTimer() {
        mDisconnectHandler.removeMessages(MyHandler.MSG_TRIGGERED)
    }

    /**
     * Class Methods
     */
    companion object {
        /**
         * Holds a class name rather than an instance, so two instances of the same class count as
         * the same resumed activity.
         */
        private var resumedActivity: String = ""
    }
}
