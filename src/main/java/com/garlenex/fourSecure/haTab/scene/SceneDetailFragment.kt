/*
 * Shows one scene either read-only or as an editable form, and sends new or changed scenes to the
 * server as REST commands. onCreateView takes the scene from the arguments, embeds an
 * ActionDisplayFragment child that holds the action list, binds the views, and opens view mode
 * when a scene exists or edit mode when it does not. The chosen scene type is kept only as which
 * of eight circle images is VISIBLE: circleType sets it, circledType reads it back as a string,
 * and circleViewByTypeString maps a stored type onto it. Save validates the name and requires a
 * non-empty action string, then either posts a new scene under a free serial number or resends the
 * current one under its own number. Results of each request go to separate closure classes handed
 * to sendRESTCommand.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

import org.json.JSONException
import org.json.JSONObject

/**
 * Every request made here goes through sendRESTCommand, inherited from PollingCommandFragment,
 * with GlobalInfo.sToken and a progress dialog.
 */
class SceneDetailFragment : PollingCommandFragment() {
    private val TAG = SceneDetailFragment::class.java.simpleName

    /**
     * showEditModeUI and showViewModeUI switch these three blocks together, so after either call
     * exactly one of the edit and non-edit blocks is VISIBLE.
     */
    private lateinit var mEditBlock: View
    private lateinit var mNoneditBlock: View
    private lateinit var mBottomButtonsBlock: View

    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    private lateinit var mSceneNameEdittext: EditText
    private lateinit var mIcon: ImageView
    private lateinit var mTitleTextview: TextView
    private lateinit var mEditIcon: ImageView


    /**
     * Null means a new scene is being created, which makes Save post under a fresh serial number
     * instead of updating. newInstance assigns it directly as well as through the arguments.
     */
    internal var mScene: Scene? = null

    /**
     * Owns the action list; its mActionString is what Save sends as "actions", and an empty string
     * blocks saving.
     */
    private lateinit var mActionDisplayFragment: ActionDisplayFragment

    // scene category circle
    private lateinit var mCircleArm: ImageView
    /**
     * Each type image is paired with a circle image, and the circle's visibility is the only
     * record of which type is selected.
     */
    private lateinit var mTypeArm: ImageView
    private lateinit var mCircleHome: ImageView
    private lateinit var mTypeHome: ImageView
    private lateinit var mCircleDisarm: ImageView
    private lateinit var mTypeDisarm: ImageView
    private lateinit var mCircleHeat: ImageView
    private lateinit var mTypeHeat: ImageView
    private lateinit var mCircleCold: ImageView
    private lateinit var mTypeCold: ImageView
    private lateinit var mCircleParty: ImageView
    private lateinit var mTypeParty: ImageView
    private lateinit var mCircleSleep: ImageView
    private lateinit var mTypeSleep: ImageView
    private lateinit var mCircleWakeup: ImageView
    private lateinit var mTypeWakeup: ImageView

    /**
     * Stays null when no edit item was inflated (XML version 2 or no scene), and showViewModeUI
     * only shows it again when it is set.
     */
    private var mEditMenuItem: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments win when they hold a Scene; when they are absent, hold null or hold
        // another type, the value set by newInstance is kept.
        mScene = arguments?.getSerializable("scene") as? Scene ?: mScene
        // Needed for onCreateOptionsMenu to run and possibly add the edit button.
        setHasOptionsMenu(true)

        // embed ActionDisplayFragment
        val fm = childFragmentManager
        // Reuses a child already in the container, as after the fragment manager restores state,
        // so a second ActionDisplayFragment is not added on top.
        val existingActionFragment = fm.findFragmentById(R.id.action_container) as? ActionDisplayFragment
        if (existingActionFragment != null) {
            mActionDisplayFragment = existingActionFragment
        } else {
            mActionDisplayFragment = ActionDisplayFragment.newInstance(false)

            // commit schedules the transaction rather than running it at once, so it takes effect
            // after this method has returned the inflated view that holds R.id.action_container.
            val transaction = fm.beginTransaction()
            transaction.add(R.id.action_container, mActionDisplayFragment).commit()
        }

        val v = inflater.inflate(R.layout.fragment_scene_detail, container, false)
        mEditBlock = v.findViewById(R.id.edit_mode_block)
        mNoneditBlock = v.findViewById(R.id.nonedit_mode_block)
        mBottomButtonsBlock = v.findViewById(R.id.bottom_buttons)

        mSaveButton = v.findViewById(R.id.save_button) as Button
        mCancelButton = v.findViewById(R.id.cancel_button) as Button

        mSceneNameEdittext = v.findViewById(R.id.scene_name_editText) as EditText
        mIcon = v.findViewById(R.id.scene_icon_image_view) as ImageView
        mTitleTextview = v.findViewById(R.id.name_text_view) as TextView
        mEditIcon = v.findViewById(R.id.edit_icon_image_view) as ImageView


        mCircleArm = v.findViewById(R.id.arm_circle) as ImageView
        mTypeArm = v.findViewById(R.id.arm_type) as ImageView

        mCircleHome = v.findViewById(R.id.home_circle) as ImageView
        mTypeHome = v.findViewById(R.id.home_type) as ImageView

        mCircleDisarm = v.findViewById(R.id.disarm_circle) as ImageView
        mTypeDisarm = v.findViewById(R.id.disarm_type) as ImageView

        mCircleHeat = v.findViewById(R.id.heat_circle) as ImageView
        mTypeHeat = v.findViewById(R.id.heat_type) as ImageView

        mCircleCold = v.findViewById(R.id.cold_circle) as ImageView
        mTypeCold = v.findViewById(R.id.cold_type) as ImageView

        mCircleParty = v.findViewById(R.id.party_circle) as ImageView
        mTypeParty = v.findViewById(R.id.party_type) as ImageView

        mCircleSleep = v.findViewById(R.id.sleep_circle) as ImageView
        mTypeSleep = v.findViewById(R.id.sleep_type) as ImageView

        mCircleWakeup = v.findViewById(R.id.wakeup_circle) as ImageView
        mTypeWakeup = v.findViewById(R.id.wakeup_type) as ImageView

        // Makes each of the eight type images select itself when tapped.
        initTypeButtons()

        mSaveButton.setOnClickListener {
            try {
                // Any of the five caught ValidationException types ends the click here: each
                // handler logs the message and shows it as a toast only when it is non-null.
                mSceneNameEdittext.text.toString().validated(ValidatorType.normal)
            } catch (e: ValidationException.IsEmptyException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.LengthLimitException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.InvalidFormatException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ContainsSpecialCharException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                LogUtils.d(TAG, e.message ?: "")
                if (e.message != null) {
                    UIHelper.showToast(e.message!!)
                }
                return@setOnClickListener
            }

            // An empty action string stops the save with a toast; otherwise a null mScene selects
            // creating and a set mScene selects updating.
            if (mActionDisplayFragment.mActionString == "") {
                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_at_least_one_action_required))
            } else {
                if (mScene == null) {
                    doPostNewScene()
                } else {
                    doUpdateCurrentScene()
                }
            }
        }

        // Cancel is handled by a separate listener class that is given this fragment.
        mCancelButton.setOnClickListener(SceneDetailFragmentOnCreateViewClosure2(this))

        // An existing scene opens read-only; a new scene opens in edit mode with the arm type
        // preselected, so circledType has a value even if the user never taps a type.
        if (mScene != null) {
            showViewModeUI()
            LogUtils.d("climax.4secure", "[SceneDetailFragment][onCreateView] mScene is not null, in viewing current scene mode")
        } else {
            LogUtils.d("climax.4secure", "[SceneDetailFragment][onCreateView] mScene is null, in edit mode")
            circleType(mTypeArm)
            showEditModeUI()
        }

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // The edit item is added only when the XML version is not 2 and a scene exists, so new
        // scenes and version 2 never show it.
        if (GlobalInfo.sXML_Version != 2) {
            if (mScene != null) {
                inflater?.inflate(R.menu.menu_edit_button, menu)
                mEditMenuItem = menu?.findItem(R.id.edit_button)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var isSelected = false
        when (item.itemId) {

            // Switches to the form and copies the scene's type and name into it; the menu item
            // hides itself until showViewModeUI makes it visible again.
            R.id.edit_button -> {
                showEditModeUI()
                circleViewByTypeString(mScene?.mType)
                mSceneNameEdittext.setText(mScene?.mName)
                item.isVisible = false
                isSelected = true
            }
            else -> isSelected = super.onOptionsItemSelected(item)
        }
        return isSelected
    }

    /**
     * Shows the form and the Save and Cancel buttons and lets the action list be edited.
     */
    private fun showEditModeUI() {
        mEditBlock.visibility = View.VISIBLE
        mNoneditBlock.visibility = View.GONE
        mBottomButtonsBlock.visibility = View.VISIBLE
        mActionDisplayFragment.setEditalbe(true)
    }

    /**
     * Requires mScene to be non-null: the icon and the action list read it with !!. Besides
     * toggling the blocks, it refreshes the icon, title and actions from the scene, restores the
     * edit item and hides the soft keyboard.
     */
    internal fun showViewModeUI() {
        mEditBlock.visibility = View.GONE
        mNoneditBlock.visibility = View.VISIBLE
        mBottomButtonsBlock.visibility = View.GONE
        mActionDisplayFragment.setEditalbe(false)
        mIcon.setImageResource(UIHelper.getSceneIconResourceID(mScene!!))
        mTitleTextview.text = mScene?.mName
        mActionDisplayFragment.updateActionViews(mScene!!.mAction)
        if (mEditMenuItem != null) {
            mEditMenuItem!!.isVisible = true
        }
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // During onCreateView the fragment's view is still null, so the first call from there
        // skips hiding the keyboard.
        if (view != null) {
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }

        if (mScene != null) {
            LogUtils.d("climax.4secure", mScene!!.toString())
        }
    }


    private fun initTypeButtons() {
        mTypeArm.setOnClickListener { circleType(it) }
        mTypeHome.setOnClickListener { circleType(it) }
        mTypeDisarm.setOnClickListener { circleType(it) }
        mTypeHeat.setOnClickListener { circleType(it) }
        mTypeCold.setOnClickListener { circleType(it) }
        mTypeParty.setOnClickListener { circleType(it) }
        mTypeSleep.setOnClickListener { circleType(it) }
        mTypeWakeup.setOnClickListener { circleType(it) }
    }

    /**
     * Returns the lowest-ordered serial number in the flavor's range that no scene uses, or null
     * when all are taken. With sceneMaxCount 3 the candidates are "10000", "10001", "10002", or
     * "21", "22", "23" for XML version 2; if scenes use "21" and "23", "22" is returned.
     */
    private fun findAvailableSceneIndex(): String? {

        val scenes = ScenesCenter.instace.scenes
        val possibleSNs = HashMap<String, String>()

        val sceneMaxCount = FlavorFactory.getFlavorInstance().sceneMaxCount
        // For version 2 the array is replaced, so only one range is ever searched.
        var sns = Array(sceneMaxCount) { (it + 10000).toString() }

        if (GlobalInfo.sXML_Version == 2) {
            val size2 = FlavorFactory.getFlavorInstance().sceneMaxCount
            sns = Array(size2) { (it + 21).toString() }
        }

        for (sn in sns) {
            possibleSNs[sn] = sn
        }

        // Scenes whose numbers fall outside the candidate range are ignored.
        val matching = scenes.filter { possibleSNs.containsKey(it.mNo) }

        // serial numbers already used by a scene are marked as taken
        for (scene in matching) {
            possibleSNs[scene.mNo] = ""
        }

        for (sn in sns) {
            // A value of "" marks a taken number. Walking sns rather than the map keeps ascending
            // order, since HashMap iteration has no defined order.
            if (possibleSNs.containsKey(sn) && possibleSNs[sn] != "") {
                return sn
            }
        }
        return null
    }

    private fun doPostNewScene() {
        val sceneID = findAvailableSceneIndex()
        // When every number is taken, nothing is sent and no message is shown.
        if (sceneID == null) {
            // no available sn
        } else {

            // A JSONException is only logged, and the request is still sent with whatever fields
            // were put before it.
            var params = JSONObject()
            try {
                params.put("sn", sceneID)
                params.put("name", mSceneNameEdittext.text.toString())
                params.put("type", circledType)
                if (mActionDisplayFragment != null)
                {
                    params.put("actions", mActionDisplayFragment.mActionString)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            val showProgressDialog = true
            // The success handler also receives sceneID, the number chosen for the new scene.
            sendRESTCommand(HomePortalCommands.HA_SCENE_POST, GlobalInfo.sToken, params,
                    SceneDetailFragmentDoPostNewSceneClosure(this, sceneID, showProgressDialog, this, showProgressDialog),
                    SceneDetailFragmentDoPostNewSceneClosure2(this, showProgressDialog, this, showProgressDialog, HomePortalCommands.HA_SCENE_POST),
                    showProgressDialog,
                    null)

        }
    }


    /**
     * Builds the same fields and uses the same HA_SCENE_POST command as doPostNewScene, but sends
     * the scene's existing mNo as sn; nothing is sent when mScene is null.
     */
    private fun doUpdateCurrentScene() {
        if (mScene != null) {
            var params = JSONObject()
            try {
                params.put("sn", mScene?.mNo)
                params.put("name", mSceneNameEdittext.text.toString())
                params.put("type", circledType)
                if (mActionDisplayFragment != null)
                {
                    params.put("actions", mActionDisplayFragment.mActionString)
                }
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            val showProgressDialog = true
            sendRESTCommand(HomePortalCommands.HA_SCENE_POST, GlobalInfo.sToken, params,
                    SceneDetailFragmentDoUpdateCurrentSceneClosure(this, showProgressDialog, this, showProgressDialog),
                    SceneDetailFragmentDoUpdateCurrentSceneClosure2(this, showProgressDialog, this, showProgressDialog, HomePortalCommands.HA_SCENE_POST),
                    showProgressDialog,
                    null)

        }
    }

    /**
     * Requests one scene by serial number with HA_SCENE. org.json's put removes the key when the
     * value is null, so a null sn sends params without an sn field.
     */
    internal fun doGetScene(sn: String?) {
        var params = JSONObject()
        try {
            params.put("sn", sn)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        val showProgressDialog = true
        sendRESTCommand(HomePortalCommands.HA_SCENE, GlobalInfo.sToken, params,
                SceneDetailFragmentDoGetSceneClosure(this, showProgressDialog, this, showProgressDialog),
                SceneDetailFragmentDoGetSceneClosure2(this, showProgressDialog, this, showProgressDialog, HomePortalCommands.HA_SCENE),
                showProgressDialog,
                null)
    }


    /**
     * Shows the circle paired with the given type image and hides the other seven, matching by
     * reference identity. An unmatched view leaves every circle as it was and logs an error.
     * INVISIBLE, unlike GONE, keeps each circle's layout space so the row does not shift.
     */
    private fun circleType(view: View) {
        if (view === mTypeArm) {
            mCircleArm.visibility = View.VISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeHome) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.VISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeDisarm) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.VISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeHeat) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.VISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeCold) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.VISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeParty) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.VISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeSleep) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.VISIBLE
            mCircleWakeup.visibility = View.INVISIBLE
        } else if (view === mTypeWakeup) {
            mCircleArm.visibility = View.INVISIBLE
            mCircleHome.visibility = View.INVISIBLE
            mCircleDisarm.visibility = View.INVISIBLE
            mCircleHeat.visibility = View.INVISIBLE
            mCircleCold.visibility = View.INVISIBLE
            mCircleParty.visibility = View.INVISIBLE
            mCircleSleep.visibility = View.INVISIBLE
            mCircleWakeup.visibility = View.VISIBLE
        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][circleType] cannot find circled view")
        }
    }

    /**
     * Checks the circles in a fixed order and returns the type of the first VISIBLE one; after
     * tapping the party image it returns "party". When no circle is visible it logs and returns
     * "", and that empty string is what would be sent as the type.
     */
    private val circledType: String
        get() = if (mCircleArm.visibility == View.VISIBLE) {
            "arm"
        } else if (mCircleHome.visibility == View.VISIBLE) {
            "home"
        } else if (mCircleDisarm.visibility == View.VISIBLE) {
            "disarm"
        } else if (mCircleHeat.visibility == View.VISIBLE) {
            "heat"
        } else if (mCircleCold.visibility == View.VISIBLE) {
            "cold"
        } else if (mCircleParty.visibility == View.VISIBLE) {
            "party"
        } else if (mCircleSleep.visibility == View.VISIBLE) {
            "sleep"
        } else if (mCircleWakeup.visibility == View.VISIBLE) {
            "wakeup"
        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][getCircledType] cannot find any circled type")
            ""
        }

    /**
     * The inverse of circledType: the same eight strings select their type image, while null or
     * any other string logs an error and leaves the circles unchanged.
     */
    private fun circleViewByTypeString(type: String?) {
        if (type == "arm") {
            circleType(mTypeArm)
        } else if (type == "home") {
            circleType(mTypeHome)
        } else if (type == "disarm") {
            circleType(mTypeDisarm)
        } else if (type == "heat") {
            circleType(mTypeHeat)
        } else if (type == "cold") {
            circleType(mTypeCold)
        } else if (type == "party") {
            circleType(mTypeParty)
        } else if (type == "sleep") {
            circleType(mTypeSleep)
        } else if (type == "wakeup") {
            circleType(mTypeWakeup)
        } else {
            LogUtils.e("climax.4secure", "[SceneDetailFragment][circleViewByTypeString] cannot find any type string to circle")
        }
    }

    companion object {
        val ORIGINAL_SCENE_ACTION_EXTRA = "originalActionExtra"
        val EDIT_ACTION_RESULT_EXTRA = "newActionExtra"

        //=========================================
        // Instantiation
        //=========================================
        fun newInstance(scene: Scene?): SceneDetailFragment {
            val fragment = SceneDetailFragment()
            fragment.mScene = scene
            // The scene must be Serializable to go into the arguments. After the fragment is
            // recreated only the arguments survive, and onCreateView reads them before falling
            // back to the field.
            fragment.arguments = Bundle().apply { putSerializable("scene", scene) }
            return fragment
        }
    }

}
