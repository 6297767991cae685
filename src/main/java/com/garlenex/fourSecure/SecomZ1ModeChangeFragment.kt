/*
 * Shows and changes the arm, home and disarm mode of each area of a Secom Z1 panel, one area tab
 * at a time. onCreateView wires the three mode buttons, and onResume clears the area tabs, asks
 * PanelCenter for fresh data and listens for "MODE_CHANGE" websocket pushes. PanelStatusListener
 * then asks DevicesCenter for an update, and updateAreaUIByLearned rebuilds the tabs from the
 * areas that have devices. Tapping a mode button either uses a fingerprint-bound stored pin or
 * opens a pin dialog, and doVerifyingPincode posts the request. The response and error listeners
 * refresh the buttons or show server message dialogs, while mCurrentAreaShown, mMode and bLoading
 * hold the state they share.
 */
package com.garlenex.fourSecure

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Panel
import com.garlenex.fourSecure.models.PanelCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class SecomZ1ModeChangeFragment : PollingCommandFragment() {
    //UI
    private lateinit var mAreasBlock: LinearLayout
    private lateinit var mDisarmButton: ImageView
    private lateinit var mArmButton: ImageView
    private lateinit var mHomeButton: ImageView

    /**
     * Tracks which of the three mode buttons matches the shown area's current mode. It starts as
     * the disarm button and is compared against mArmButton to block an arm-to-home change.
     */
    private lateinit var mCurrentModeButton: ImageView
    private var mArea1Textview: TextView? = null

    private var mArea2Textview: TextView? = null
    private var mArea3Textview: TextView? = null
    private var mArea4Textview: TextView? = null
    private var mArea5Textview: TextView? = null

    var m_HomeFragment :CommandFragment?=null
    /**
     * One-based area number of the selected tab. It is compared as a string with Panel area
     * entries and turned into a zero-based key for the stored fingerprint pins.
     */
    var mCurrentAreaShown = 1

    /**
     * Visible area tabs in display order. onResume empties it so that the next
     * updateAreaUIByLearned rebuilds the tabs; while it is non-empty the rebuild is skipped.
     */
    private var mAreas = ArrayList<AreaTextview>()
    /**
     * Set only as a side effect of getBioAreaPincode, so it is only current right after that call.
     */
    private var mBioActived = false

    /**
     * Area numbers appended to the localized area label on each tab, e.g. label plus " " plus "3".
     */
    private val AREA1 = "1"
    private val AREA2 = "2"
    private val AREA3 = "3"
    private val AREA4 = "4"
    private val AREA5 = "5"
    /**
     * Mode of the last request sent by doVerifyingPincode. It stays empty until the first request,
     * and afterLoading reapplies it.
     */
    private var mMode = ""
    /**
     * While true, updateModeUI leaves the buttons alone; afterLoading clears it and shows mMode.
     */
    var bLoading = false
    /**
     * Notified with the one-based area number whenever the selected tab changes, including the
     * default selection made when the tabs are built.
     */
    private var mAreaChangedListeners = ArrayList<ModeChangeFragment.AreaChangedListener>()

    companion object {
        fun newInstance(): SecomZ1ModeChangeFragment = SecomZ1ModeChangeFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_home_mode_change_secom, container, false)

        mAreasBlock = v.findViewById(R.id.areas)
        mDisarmButton = v.findViewById(R.id.center_button)
        mArmButton = v.findViewById(R.id.right_button)
        mHomeButton = v.findViewById(R.id.left_button)
        mCurrentModeButton = mDisarmButton
        mArea1Textview = v.findViewById<TextView>(R.id.area1_text_view)
        mArea2Textview = v.findViewById<TextView>(R.id.area2_text_view)
        mArea3Textview = v.findViewById<TextView>(R.id.area3_text_view)
        mArea4Textview = v.findViewById<TextView>(R.id.area4_text_view)
        mArea5Textview = v.findViewById<TextView>(R.id.area5_text_view)
        mAreasBlock = v.findViewById(R.id.areas)

        var mArea1 = resources.getString(R.string.v2_area) + " " + AREA1
        var mArea2 = resources.getString(R.string.v2_area) + " " + AREA2
        var mArea3 = resources.getString(R.string.v2_area) + " " + AREA3
        var mArea4 = resources.getString(R.string.v2_area) + " " + AREA4
        var mArea5 = resources.getString(R.string.v2_area) + " " + AREA5

        mArea1Textview?.setText(mArea1)
        LogUtils.d("climax.4secure","mArea1Textview = "+mArea1)
        mArea2Textview?.setText(mArea2)
        mArea3Textview?.setText(mArea3)
        mArea4Textview?.setText(mArea4)
        mArea5Textview?.setText(mArea5)


        // One listener serves all three buttons, and the tapped view itself tells later steps
        // which mode was asked for.
        val views = arrayOf(mDisarmButton, mArmButton, mHomeButton)
        for (it in views) {
            it.setOnClickListener(fun(button: View) {
                // Going straight from armed to home is refused with a dialog when the flavor
                // disallows it; every other combination goes on to pin entry.
                if (mCurrentModeButton == mArmButton && button == mHomeButton &&
                        !FlavorFactory.getFlavorInstance().isAllowArmToHome()) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed)
                    val dialog = builder.create()
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    mDialogs.add(dialog)
                    dialog.show()
                } else {
                    // For a fingerprint login the stored pin for the shown area is used, but only
                    // if one exists and the area's binding flag is on. Otherwise the pin dialog
                    // opens. getBioAreaPincode must run before mBioActived is read, because it is
                    // the call that refreshes that flag.
                    if (GlobalInfo.sIsFingerprintLogin) {
                        val bioAreaMap = getBioAreaPincode()
                        // Stored pins are keyed by zero-based index, so area 3 looks up "2".
                        val bioindex = mCurrentAreaShown - 1
                        var bioPincode = bioAreaMap.get(bioindex.toString())
                        if (bioPincode == "" ||bioPincode==null || !mBioActived) {
                            showPinCodeUI(button)
                        } else {
                            this.doVerifyingPincode(mCurrentAreaShown.toString(), button, bioPincode)
                        }
                    } else {
                        showPinCodeUI(button)
                    }
                }
            })
        }

        // Created here rather than in onResume so that the same instance is used for the data
        // request and the websocket registration.
        mPanelStatusListener = PanelStatusListener(this)
        return v
    }

    override fun onResume() {
        super.onResume()

        // Runs before the data request so the tab list is empty again and the coming device update
        // rebuilds it from scratch.
        resetAreaTextAppearance()

        if (mPanelStatusListener != null)
            PanelCenter.getInstace().requestDataUpdate(null, this, mPanelStatusListener!!, true)

        // Registered under the class name, the same key onPause uses to remove it, so each
        // resume/pause pair adds and removes exactly one entry.
        WebsocketReceiver.getInstance().setOnDataChangeListener("MODE_CHANGE", this.javaClass.toString(), mPanelStatusListener)
    }

    public override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("MODE_CHANGE", this.javaClass.toString())
    }

    /**
     * Gives every area child its unselected background and clears its selection, then empties
     * mAreas. The first and last children use the left-edge drawable and the middle ones use the
     * center drawable.
     */
    fun resetAreaTextAppearance() {
        var numberOfAreaButtons = mAreasBlock.childCount
        for (i in 0..numberOfAreaButtons - 1) {
            var textview = mAreasBlock.getChildAt(i)
            if (i == 0) {
                textview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_left))
                textview.setSelected(false)
            } else if (i == numberOfAreaButtons - 1) {
                textview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_left))
                textview.setSelected(false)
            } else {
                textview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_center))
                textview.setSelected(false)
            }
        }
        mAreas.clear()
    }

    /**
     * Receives PanelCenter updates through a weak reference, so a pending callback does not keep a
     * finished fragment in memory. Callbacks that arrive after the fragment was removed do
     * nothing.
     */
    private class PanelStatusListener(fragment: SecomZ1ModeChangeFragment) : DataCenter.OnDataCenterUpdatedListener {
        var mFragmentWeakReference: WeakReference<SecomZ1ModeChangeFragment> = WeakReference<SecomZ1ModeChangeFragment>(fragment)

        override fun onDataUpdatedSuccessful() {
            var fragment: SecomZ1ModeChangeFragment? = mFragmentWeakReference.get()

            if (fragment != null && fragment!!.isAdded) {
                // The devices listener is created once and then reused for later panel updates.
                if (fragment!!.mDevicesCenterListener == null)
                    fragment!!.mDevicesCenterListener = SecomZ1ModeChangeFragmentPanelStatusListenerOnDataUpdatedSuccessfulClosure(fragment)

                DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment!!.mDevicesCenterListener!!, false)
            }
        }

        /**
         * Control updates and failures are ignored, so the panel display only changes after a
         * successful data update.
         */
        override fun onDataUpdatedSuccessfulForControl() {
        }

        override fun onDataUpdatedFailed() {
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener hears each change once.
     */
    fun addOnAreaChangedListener(listener: ModeChangeFragment.AreaChangedListener) {
        if (!mAreaChangedListeners.contains(listener))
            mAreaChangedListeners.add(listener)
    }

    fun removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear()
    }


    /**
     * Builds the area tabs once per resume and then shows the selected area's mode. Example: if
     * the panel has 3 areas, the block has 5 children and area 2 has no devices, then tabs 1 and 3
     * are shown, tab 2 is hidden and tab 3 gets the right-edge background. If the panel's area
     * count is below 1 or above the child count, no tabs are built and only the mode is refreshed.
     */
    internal fun updateAreaUIByLearned() {

        val p = PanelCenter.getInstace().panel
        val devicesCenter = DevicesCenter.getInstace()
        if (mAreas.isEmpty()) {
            val totalNumberOfAreas = p.mNumberOfAreas
            val numberOfAreaButtons = mAreasBlock.childCount
            if (totalNumberOfAreas >= 1 && totalNumberOfAreas <= numberOfAreaButtons) {

                for (i in 0..totalNumberOfAreas - 1) {
                    val textview = mAreasBlock.getChildAt(i)
                        // An area counts only when DevicesCenter lists devices for it, keyed by
                        // its one-based number as a string.
                        if (devicesCenter.getDevicesByArea((i + 1).toString()).isNotEmpty()) {
                            textview.setVisibility(View.VISIBLE)
                            mAreas.add(AreaTextview(i + 1, textview as TextView))
                        } else {
                            textview.setVisibility(View.GONE)
                        }
                }
                // With one visible tab it gets the single-button background. With none, area 1 is
                // shown anyway, so at least one tab always exists. With two or more, only the last
                // tab's background is changed here.
                if (mAreas.size == 1) {
                    mAreas.get(mAreas.size - 1).mTextview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_only_one))
                } else if (mAreas.size == 0) {
                    val textview = mAreasBlock.getChildAt(0)
                    textview.setVisibility(View.VISIBLE)
                    mAreas.add(AreaTextview(1, textview as TextView))
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_only_one))
                } else {
                    mAreas.get(mAreas.size - 1).mTextview.setBackground(ActivityCompat.getDrawable(context, R.drawable.selector_home_area_button_right))
                }

                for (i in 0..mAreas.size - 1) {
                    // Each tab deselects all the others, selects itself, shows its own area's mode
                    // and tells the area listeners about the change.
                    mAreas.get(i).mTextview.setOnClickListener {
                        for (j in 0..mAreas.size - 1) {
                            mAreas.get(j).mTextview.setSelected(false)
                        }
                        mAreas.get(i).mTextview.setSelected(true)

                        mCurrentAreaShown = mAreas.get(i).mArea
                        updateModeUI() //show the corresponding status once user has clicked it

                        for (l in mAreaChangedListeners)
                            l.onAreaChanged(mCurrentAreaShown)
                    }
                }

                // The first visible tab is always at index 0, so the default selection is the
                // lowest area that has devices, or area 1 when none do.
                var firstArea = mAreas.first()
                var index = mAreas.indexOf(firstArea)

                mCurrentAreaShown = mAreas.first().mArea
                mAreas.get(index).mTextview.setSelected(true)
                for (l in mAreaChangedListeners)
                    l.onAreaChanged(mAreas.get(index).mArea)
            }
        }

        updateModeUI()
    }

    /**
     * Returns the one-based number of the selected area tab.
     */
    fun getCurrentAreaShown(): Int {
        return mCurrentAreaShown
    }

    /**
     * Looks up the entry for the selected area in the panel's area modes. If no entry matches, or
     * loading is in progress, the buttons keep their current look.
     */
    private fun updateModeUI() {
        if(!bLoading){
            val panel = PanelCenter.getInstace().panel

            val status = panel.mAreaModes.firstOrNull{it.mArea.equals(mCurrentAreaShown.toString())}
            if(status != null){
                updateModeButtons(status.mMode,status.mBurglar)
            }
        }
    }

    /**
     * An unknown mode changes neither mCurrentModeButton nor any image. Disarm looks the same
     * either way; with burglar set, the active arm or home button uses the red image instead of
     * the normal "on" image. The response listener calls this with the mode alone, so burglar is
     * false there.
     */
    private fun updateModeButtons(mode: String, burglar: Boolean = false) {
        when (mode) {
            Panel.ARM -> mCurrentModeButton = mArmButton
            Panel.HOME -> mCurrentModeButton = mHomeButton
            Panel.DISARM -> mCurrentModeButton = mDisarmButton
        }
        if (burglar == true) {
            if (mode == Panel.DISARM) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_off)
                mHomeButton.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.ARM) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_red)
                mHomeButton.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.HOME) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_off)
                mHomeButton.setImageResource(R.drawable.mode_home_red)
            }
        } else {
            if (mode == Panel.DISARM) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_off)
                mHomeButton.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.ARM) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_on)
                mHomeButton.setImageResource(R.drawable.mode_home_off)
            } else if (mode == Panel.HOME) {
                mDisarmButton.setImageResource(R.drawable.mode_disarm_off)
                mArmButton.setImageResource(R.drawable.mode_arm_off)
                mHomeButton.setImageResource(R.drawable.mode_home_on)
            }

        }
    }

    /**
     * The flavor chooses the pin layout. The keypad layout goes into an AlertDialog, and the
     * edit-text layout goes into a full-screen translucent Dialog. Any other layout id is inflated
     * but no dialog is shown.
     */
    private fun showPinCodeUI(modeButton: View) {
        val pinCodeResId: Int = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID()

        val view = requireActivity().layoutInflater.inflate(pinCodeResId, null)

        var dialog: Dialog? = null
        when (pinCodeResId) {
            R.layout.fragment_pin_code -> {
                val builder = AlertDialog.Builder(context)
                builder.setView(view)
                dialog = builder.create()

                initPinCodeUI(view, dialog, modeButton)
            }

            R.layout.fragment_pin_code_2 -> {
                dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.setContentView(view)
                dialog!!.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

                initPinCodeUI2(view, dialog, modeButton)
            }
        }

        if (dialog != null) {
            // Back cancels the dialog but a touch outside does not, so a stray tap cannot throw
            // away a half-typed pin. The dialog is kept in mDialogs along with the other dialogs
            // this class opens.
            dialog!!.setCancelable(true)
            dialog!!.setCanceledOnTouchOutside(false)
            mDialogs.add(dialog)
            dialog!!.show()
        }
    }

    /**
     * Binds the keypad layout: four bullet images and twelve keys. All twelve keys share one
     * listener object that also holds the dialog and the tapped mode button.
     */
    private fun initPinCodeUI(root: View, dialog: Dialog, modeButton: View) {
        val bullet1 = root.findViewById<ImageView>(R.id.bullet1)
        val bullet2 = root.findViewById<ImageView>(R.id.bullet2)
        val bullet3 = root.findViewById<ImageView>(R.id.bullet3)
        val bullet4 = root.findViewById<ImageView>(R.id.bullet4)

        val bullets = arrayOf(bullet1, bullet2, bullet3, bullet4)

        val b1 = root.findViewById<TextView>(R.id.button1)
        val b2 = root.findViewById<TextView>(R.id.button2)
        val b3 = root.findViewById<TextView>(R.id.button3)
        val b4 = root.findViewById<TextView>(R.id.button4)
        val b5 = root.findViewById<TextView>(R.id.button5)
        val b6 = root.findViewById<TextView>(R.id.button6)
        val b7 = root.findViewById<TextView>(R.id.button7)
        val b8 = root.findViewById<TextView>(R.id.button8)
        val b9 = root.findViewById<TextView>(R.id.button9)
        val b0 = root.findViewById<TextView>(R.id.button0)
        val cancel = root.findViewById<TextView>(R.id.buttonC)
        val back = root.findViewById<ImageView>(R.id.buttonB)

        val clickListener = SecomZ1ModeChangeFragmentInitPinCodeUIClickListenerClosure(this, b1, bullets, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, dialog, back, modeButton)

        val clickables = listOf<View>(b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, back)
        for (v in clickables) {
            v.setOnClickListener(clickListener)
        }
    }

    /**
     * Binds the edit-text layout. The system keyboard is kept hidden so digits come only from the
     * on-screen keys. OK starts disabled and nothing here enables it, and one shared listener
     * receives the digits, cancel, OK and clear taps.
     */
    private fun initPinCodeUI2(root: View, dialog: Dialog, modeButton: View) {
        val pinCodeEditText = root.findViewById<EditText>(R.id.pin_code_edit_text)
        pinCodeEditText.setShowSoftInputOnFocus(false)

        val clearPinCodeImageView = root.findViewById<ImageView>(R.id.pin_code_clear_image_view)

        val b1 = root.findViewById<TextView>(R.id.button1)
        val b2 = root.findViewById<TextView>(R.id.button2)
        val b3 = root.findViewById<TextView>(R.id.button3)
        val b4 = root.findViewById<TextView>(R.id.button4)
        val b5 = root.findViewById<TextView>(R.id.button5)
        val b6 = root.findViewById<TextView>(R.id.button6)
        val b7 = root.findViewById<TextView>(R.id.button7)
        val b8 = root.findViewById<TextView>(R.id.button8)
        val b9 = root.findViewById<TextView>(R.id.button9)
        val b0 = root.findViewById<TextView>(R.id.button0)
        val cancel = root.findViewById<TextView>(R.id.buttonC)
        val ok = root.findViewById<TextView>(R.id.buttonB)
        ok.setEnabled(false)

        val clickListener = SecomZ1ModeChangeFragmentInitPinCodeUI2ClickListenerClosure(this, b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, dialog, ok, modeButton, clearPinCodeImageView, pinCodeEditText)

        val clickables = listOf<View>(b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel, ok, clearPinCodeImageView)
        for (v in clickables) {
            v.setOnClickListener(clickListener)
        }
    }

    /**
     * Reads the fingerprint pins for this panel and refreshes mBioActived for the shown area. Both
     * keys begin with the decrypted fingerprint-bound user, or nothing if decryption gives null,
     * followed by the panel MAC. The flag key adds the zero-based area index. The pin map is
     * stored as encrypted JSON under the user+MAC key, and a missing or empty value gives an empty
     * map.
     */
    private fun getBioAreaPincode(): HashMap<String, String> {
        val sharedPref = requireActivity().getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, Context.MODE_PRIVATE)
        val preferncesHelper = SharedPreferencesHelper(context)
        val s = preferncesHelper.getFingerprintBindingUser("").decryptedWithAES128()?:""

        val mac = GlobalInfo.sMacID
        val areaIndex = (mCurrentAreaShown - 1).toString()
        mBioActived = sharedPref.getBoolean(s + mac + areaIndex, false)

        val areaMap = s + mac

        val json = sharedPref.getString(areaMap, "")?.decryptedWithAES128() ?: ""
        val typeToken = SecomZ1ModeChangeFragmentGetBioAreaPincodeTypeTokenClosure().type
        var mBioMap: HashMap<String, String> = HashMap<String, String>()
        if (json != "") {
            mBioMap = Gson().fromJson(json, typeToken)
        }
        return mBioMap
    }

    /**
     * Turns the tapped button into a mode and remembers it in mMode. It then posts area, mode and
     * pin to PANEL_MODE_POST. If a stored fingerprint pin exists for the area and the binding is
     * active, that pin replaces the pincode argument.
     */
    internal fun doVerifyingPincode(area: String, modeButton: View, pincode: String) {
        val params = JSONObject()
        var showProgressDialog: Boolean = true

        val mode = if (modeButton == mHomeButton) Panel.HOME
        else if (modeButton == mArmButton) Panel.ARM
        else Panel.DISARM
        mMode = mode

        // Read again here, not taken from the caller, so mBioActived reflects the area passed in.
        // Example: area "2" reads flag index "1" and map key "1".
        val bioAreaMap = getBioAreaPincode()

        val bioindex = area.toInt() - 1


        val bioPincode = bioAreaMap.get(bioindex.toString())
        if (bioAreaMap.isNotEmpty() && bioPincode != "" && mBioActived) {
            try {
                params.put("area", area)
                params.put("mode", mode)
                params.put("pincode", bioPincode)
            } catch (ex: JSONException) {
                Helper.logExecptionStackTrace(ex)
            }
        } else {
            try {
                params.put("area", area)
                params.put("mode", mode)
                params.put("pincode", pincode)
            } catch (ex: JSONException) {
                Helper.logExecptionStackTrace(ex)
            }
        }

        // The same progress flag goes to both listeners, so they can close whatever progress
        // indicator the send shows.
        sendRESTCommand(HomePortalCommands.PANEL_MODE_POST, GlobalInfo.sToken, params,VerifyingPinCodeResponseListener(this, showProgressDialog, mode),
                VerifyingPinCodeErrorListener(this, showProgressDialog, HomePortalCommands.PANEL_MODE_POST), showProgressDialog, null)
    }

    /**
     * Handles a reply to the mode request. On success the buttons switch to the requested mode.
     * Otherwise code and message are read separately, so a missing message leaves an empty string
     * while the code is kept. Only code "996" opens a dialog with the server's message.
     */
    private class VerifyingPinCodeResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, private val mode: String) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val fragmet = referencedFragment as SecomZ1ModeChangeFragment
            if (result) {
                fragmet.updateModeButtons(mode)
            } else {
                var code = ""
                var message = ""
                try {
                    code = responseJsonObject.getString("code");
                    try {
                        message = responseJsonObject.getString("message");
                    } catch (ex: JSONException) {
                        Helper.logExecptionStackTrace(ex)
                    }
                } catch (ex: JSONException) {
                    Helper.logExecptionStackTrace(ex)
                }

                if (code.equals("996")) {
                    val builder = AlertDialog.Builder(fragmet.context)
                    builder.setMessage(message).setPositiveButton(R.string.v2_ok, SecomZ1ModeChangeFragmentVerifyingPinCodeResponseListenerOnResponseExecuteClosure)
                    val dialog = builder.create()
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    fragmet.mDialogs.add(dialog)
                    dialog.show()
                }
            }
        }
    }

    /**
     * Handles HTTP failures of the mode request, but only when the base URL resource contains "v2"
     * and the reply is a 400 with a body. The body is parsed as a JSON map, and if its code is
     * "996" the server message is shown in a dialog. Other errors get no extra handling here.
     */
    private class VerifyingPinCodeErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val response = volleyError.networkResponse
                if (response != null && response.statusCode == 400) {
                    val fragmet = referencedFragment as SecomZ1ModeChangeFragment
                    if(response.data!=null){
                        try {
                            val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                            var bodyMap = Gson().fromJson(body, Map::class.java) as Map<String,Any>?
                            if (bodyMap!=null) {
                                LogUtils.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + bodyMap)
                                if (bodyMap.containsKey("code")) {
                                    var code = bodyMap["code"] as String
                                    var message = bodyMap["message"] as String

                                    if (code.equals("996")) {
                                        val builder = AlertDialog.Builder(fragmet.context)
                                        builder.setMessage(message).setPositiveButton(R.string.v2_ok, SecomZ1ModeChangeFragmentVerifyingPinCodeErrorListenerOnErrorExecuteClosure)
                                        val dialog = builder.create()
                                        dialog.setCancelable(true)
                                        dialog.setCanceledOnTouchOutside(true)
                                        referencedFragment.mDialogs.add(dialog)
                                        dialog.show()
                                    }
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }
                    }

                }
            }
        }
    }

    /**
     * Ends the loading state and shows the last requested mode. If no request has been sent yet,
     * mMode is empty and the buttons stay unchanged.
     */
    fun afterLoading(){
        bLoading = false
        updateModeButtons(mMode)
    }
}
