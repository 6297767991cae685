/*
 * Builds a home screen that hosts a mode-change child fragment and, for manager-level users, a
 * spinner-driven container that switches between an all-devices list and an IP camera pager. The
 * content fragments are created lazily on first selection and registered as area-changed listeners
 * on the mode-change fragment, so they follow the area it currently shows. Those listeners are
 * removed in onStop and re-added in onResume, which also fetches panel area data into GlobalInfo.
 * A countdown overlay started by startLoading ticks every 100 ms until it reaches zero, then
 * stopLoading hides it and calls the mode-change fragment's afterLoading.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.allDevicesTab.AllDevicesFragment
import com.garlenex.fourSecure.allDevicesTab.DeviceListActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.homeTab.ViewPagerCameraFragment

import org.json.JSONException
import org.json.JSONObject

class SecomZ1HomeFragment : PollingCommandFragment() {
    /**
     * Spinner positions compared against in onItemSelected and saved to shared preferences as the
     * last shown content.
     */
    private val IPCAMS = 1
    private val ALL_DEVICES = 0

    private var mSpinner: Spinner? = null
    private var mCameraFragment: ViewPagerCameraFragment? = null
    private var mAllDevicesFragment: AllDevicesFragment? = null
    private var mModeChangeFragment: SecomZ1ModeChangeFragment? = null
    private var loadingImage : ImageView? = null
    private var loadingCountText : TextView? = null
    private var loadingAnimation : RotateAnimation? = null
    private var loadingBlock : RelativeLayout? = null
    private var mCenterBar : RelativeLayout? = null
    private var mSpinnerContainer: FrameLayout? = null

    // loading process
    private val loadingTimerHandler = Handler()

    private val ANIMATION_MOVING = 500

    companion object {
        fun newInstance(): SecomZ1HomeFragment {
            return SecomZ1HomeFragment()
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Removes the activity window's background drawable, so only this layout's own backgrounds
        // are drawn behind it.
        requireActivity().getWindow().setBackgroundDrawable(null)

        val v = inflater.inflate(R.layout.fragment_home_secom_z1, container, false)

        mSpinner = v.findViewById(R.id.bottom_fragment_spinner) as Spinner
        // Init the Spinner
        initSpinner()
        // The spinner cannot be changed by the user, but Spinner still reports its initial
        // selection (position 0) through onItemSelected once laid out, which is what first adds
        // the all-devices fragment.
        mSpinner!!.isEnabled = false

        mCenterBar = v.findViewById(R.id.center_bar) as RelativeLayout

        mSpinnerContainer = v.findViewById(R.id.spinner_container) as FrameLayout

        // Non-managers get GONE here, so the bar and container take no space; onResume later
        // switches them to INVISIBLE, which keeps their space.
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.setVisibility(View.GONE)
            mSpinnerContainer!!.visibility = View.GONE
        } else {
            mCenterBar!!.setVisibility(View.VISIBLE)
            mSpinnerContainer!!.visibility = View.VISIBLE
        }

        if (FlavorFactory.getFlavorInstance().isEnableAddDevice) {
            // Init Add Local Device button
            initAddDeviceButton(v)
        }

        val fm = childFragmentManager
        // A new mode-change fragment is created with every view and must exist before the spinner
        // callback runs, since that callback dereferences it with !! to read the current area and
        // register listeners.
        mModeChangeFragment = SecomZ1ModeChangeFragment.newInstance()
        mModeChangeFragment!!.m_HomeFragment = this
        mModeChangeFragment?.let {
            fm.beginTransaction()
                    .add(R.id.mode_change_container, it)
                    .commit()
        }
        loadingBlock = v.findViewById(R.id.loding_block) as RelativeLayout
        loadingImage = v.findViewById(R.id.countdown_img) as ImageView
        loadingCountText = v.findViewById(R.id.countdown_text) as TextView
        // One animation instance is built per view and reused by every startLoading call.
        loadingAnimation = getRotateAnimation()
        return v
    }

    private fun initSpinner() {
        // Only one label is supplied, so the adapter holds a single item at position 0.
        val view_strings = arrayOf(getString(R.string.v2_hd_all_device))
        val view_adapter = ArrayAdapter(context!!, R.layout.home_fragment_bottom_spinner_text,
                view_strings)
        view_adapter.setDropDownViewResource(
                R.layout.home_fragment_spinner_dropdown_text)
        mSpinner!!.adapter = view_adapter

        mSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?,
                                        position: Int, id: Long) {
                // Preferences live in the file named by SHARED_PREF_KEY_LAST_GCM_ID; only the
                // selected position is written, under the spinner key from Constants.
                val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                if (position == ALL_DEVICES) {
                    // To show all devices UI fragment
                    val fm = childFragmentManager
                    // Created once and kept across selections; it starts on the area currently
                    // shown and is then registered to follow later area changes.
                    if (mAllDevicesFragment == null) {
                        mAllDevicesFragment = AllDevicesFragment.newInstance()
                        mAllDevicesFragment!!.setShowFilter(false)

                        mAllDevicesFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)

                    }

                    // Hide Ipcams Fragment first if it already there
                    val fragmentList = fm.fragments

                    // The camera fragment is hidden only if it was already added to this manager,
                    // since hide needs an attached fragment.
                    if (fragmentList.contains(mCameraFragment) && mCameraFragment != null) {
                        fm.beginTransaction()
                                .hide(mCameraFragment!!)
                                .commit()
                    }

                    // The first selection adds the fragment to the container; later selections
                    // only show the instance that was already added.
                    if (!fragmentList.contains(mAllDevicesFragment)) {
                        fm.beginTransaction()
                                .add(R.id.spinner_container, mAllDevicesFragment!!)
                                .commit()
                    } else {
                        // Show existing All Devices Fragment
                        fm.beginTransaction()
                                .show(mAllDevicesFragment!!)
                                .commit()
                    }
                    mAllDevicesFragment!!.showAddButtonOnToolbar(false)

                    // Save current fragment into shared preference
                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), ALL_DEVICES)
                    // commit() writes the preference synchronously before returning.
                    editor.commit()
                } else if (position == IPCAMS) { // ipcams
                    val fm = childFragmentManager
                    // Same lazy set-up as the all-devices branch, with the camera pager following
                    // the current area.
                    if (mCameraFragment == null) {
                        mCameraFragment = ViewPagerCameraFragment.newInstance()
                        mCameraFragment!!.setArea(mModeChangeFragment!!.getCurrentAreaShown())
                        mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
                    }

                    // Hide All Devices Fragment first if it already there
                    val fragmentList = fm.fragments
                    if (fragmentList.contains(mAllDevicesFragment) && mAllDevicesFragment != null) {
                        fm.beginTransaction()
                                .hide(mAllDevicesFragment!!)
                                .commit()
                    }

                    if (!fragmentList.contains(mCameraFragment)) {
                        fm.beginTransaction()
                                .add(R.id.spinner_container, mCameraFragment!!)
                                .commit()
                    } else {
                        fm.beginTransaction()
                                .show(mCameraFragment!!)
                                .commit()
                    }

                    // Save current fragment into shared preference
                    editor.putInt(Constants.getSharedPrefKeySpinnerFragment(), IPCAMS)
                    editor.commit()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    private fun initAddDeviceButton(v: View) {
        val button = v.findViewById(R.id.add_button) as Button
        // The button starts visible, then the master-user check below decides its final
        // visibility.
        button.visibility = Button.VISIBLE
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the device list activity through the base class's startNewActivity.
                val intent = DeviceListActivity.newIntent(context)
                startNewActivity(false, intent)
            }
        })
        if (GlobalInfo.sIsMasterUser) {
            button.visibility = Button.VISIBLE
        } else if (!GlobalInfo.sIsMasterUser) {
            button.visibility = Button.GONE
        }
    }

    /**
     * Every area listener is dropped while stopped; onResume registers again whichever content
     * fragments have been created.
     */
    override fun onStop() {
        super.onStop()
        mModeChangeFragment!!.removeAllOnAreaChangedListener()
    }

    override fun onResume() {
        super.onResume()
        // get the area information
        val params = JSONObject()
        // Requests panel areas; only when the response passes the server check is its "data" array
        // stored in GlobalInfo.sAreaInfo, and a JSONException leaves the previous value in place.
        sendRESTCommand(HomePortalCommands.PANEL_AREA,GlobalInfo.sToken, params,object : VolleyResponseListener(this, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        val jsonArray = responseJsonObject.getJSONArray("data")
                        GlobalInfo.sAreaInfo =jsonArray
                    } catch (e1: JSONException) {
                        Helper.logExecptionStackTrace(e1)
                    }
                }
            }
        }, object : VolleyErrorListener(this@SecomZ1HomeFragment, false, HomePortalCommands.PANEL_INFO) {
            // A failed request is only logged, so sAreaInfo keeps whatever it held before.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                Log.d("Z1HomeFragment","onErrorExecute: ")
            }
        }, false, null)

        // To make sure the area fragment responds to the area changed notification
        if (mAllDevicesFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mAllDevicesFragment!!)
        }
        if (mCameraFragment != null) {
            mModeChangeFragment!!.addOnAreaChangedListener(mCameraFragment!!)
        }
        // Re-applies the user-level visibility on each resume, using INVISIBLE rather than the
        // GONE set in onCreateView.
        if (GlobalInfo.sSecomUserLevel != LevelType.Manager) {
            mCenterBar!!.visibility = View.INVISIBLE
            mSpinnerContainer!!.visibility = View.INVISIBLE
        } else {
            mCenterBar!!.visibility = View.VISIBLE
            mSpinnerContainer!!.visibility = View.VISIBLE
        }
    }

    /**
     * nCount is the countdown length in seconds; posting with zero delay runs the first tick on
     * the next main-thread loop.
     */
    fun startLoading(nCount : Int) {
        loadingBlock!!.visibility = View.VISIBLE
        loadingImage!!.setImageResource(R.drawable.icon_countdown)
        loadingImage!!.animation = loadingAnimation
        loadingAnimation!!.start()
        loadingTimerHandler.postDelayed(LoadingProcess(nCount), 0)
    }

    /**
     * Hides the overlay and tells the mode-change fragment that loading has finished; reached from
     * LoadingProcess when the countdown hits zero.
     */
    fun stopLoading () {
        loadingBlock!!.visibility = View.GONE
        mModeChangeFragment!!.afterLoading()

    }

    /**
     * One full turn about the view's centre every 3000 ms at constant speed; a repeat count of -1
     * makes it repeat without end.
     */
    fun getRotateAnimation(): RotateAnimation {
        val rotateAnim = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF,0.5f)
        rotateAnim.interpolator = LinearInterpolator()
        rotateAnim.duration = 3000
        rotateAnim.repeatCount = -1
        return rotateAnim
    }

    /**
     * Runnable that recomputes the remaining seconds from wall-clock time on each tick, so a late
     * tick does not slow the countdown.
     */
    inner class LoadingProcess(// count down delay
            private var delayMS: Int) : Runnable {

        private var nowStatus // the current status
                : String? = null
        /**
         * Starts positive so the first run always takes the counting branch instead of stopping at
         * once.
         */
        private var countdown = 100L
        private var tmStart: Long = 0 // count down start time

        init {
            // Converts seconds to milliseconds and enforces a one-second minimum, so nCount 0 or
            // below still counts for 1000 ms.
            delayMS *= 1000 // the unit is second
            if (delayMS < 1000) {
                delayMS = 1000
            }
            tmStart = System.currentTimeMillis()
            loadingCountText!!.text = "";
        }

        override fun run() {
            // Stops on the tick after one that computed zero or less; removeCallbacks clears any
            // pending post of this runnable, and no new post is made.
            if (countdown <= 0) {
                // count down finished
                stopLoading();
                loadingTimerHandler.removeCallbacks(this)
            } else {

                val tmNow = System.currentTimeMillis()
                // Rounds remaining time to the nearest second: with delayMS 5000 and 1200 ms
                // elapsed, (5000-1200+500)/1000 = 4; after 4600 ms, 900/1000 = 0, so the next tick
                // stops.
                var countdown = (delayMS - (tmNow - tmStart) + 500) / 1000
                // The local value shadows the field, so it is copied back for the stop check in
                // the next run.
                this.countdown = countdown;

                // Once the elapsed time is more than 500 ms past the end, the result turns
                // negative and the displayed number is not updated.
                if (countdown >= 0) {
                    // update UI
                    loadingCountText!!.text = String.format("%d", countdown)
                }

                // settimeout
                loadingTimerHandler.postDelayed(this, 100)
            }
        }
    }

}
