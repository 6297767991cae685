/*
 * Runs the first screen of the user registration wizard. It picks a layout from the app type and
 * flavor, and it records in GlobalInfo.sRegisterNewPanelUser whether the user is registering a
 * panel or a VDP. The Next button then opens the following fragment. In the Blaupunkt flavor, Next
 * first steps through three guide images, using mBlauPunktSteps as a 0 to 2 index, and only then
 * replaces the screen with RegisterUserFragment2. switchGuideImg walks those steps backwards. The
 * cancel menu item opens a dialog that can finish the hosting activity.
 */
package com.garlenex.fourSecure.register

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.UIHelper

class RegisterUserFragment1 : CommandFragment() {

    /**
     * Assigned in onCreateOptionsMenu, which runs after the view exists, so it stays null until
     * the menu is built.
     */
    private var mMenuItemCancelButton: MenuItem? = null
    //Blaupunkt Add
    private lateinit var mBPguideIMG: ImageView
    /**
     * mBPguideIMG, mStepNums and mDescription are bound only when
     * isShowBlaupunktFirstTimeRegistration() is true; reading them in any other flavor throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mStepNums: TextView
    private lateinit var mDescription: TextView
    /**
     * Zero-based index of the Blaupunkt guide step on screen: Next raises it from 0 to 2 and
     * switchGuideImg lowers it, so the number shown to the user is this index plus one.
     */
    private var mBlauPunktSteps = 0
    //Blaupunkt Add

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu is never invoked and the cancel button does not
        // appear.
        setHasOptionsMenu(true)
        var layoutResouce : Int
        // The order of checks decides the layout: _4Both or device-select mode wins even when the
        // Blaupunkt flag is also set, then _GX; only the remaining cases reach the activity cast
        // below.
        if(AppType.getCurrent() == AppType._4Both || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode()) {
            layoutResouce = R.layout.fragment_new_user_setup1
        } else if (AppType.getCurrent() == AppType._GX) {
            layoutResouce = R.layout.fragment_new_user_setup1_gx
        } else if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration()) {
            layoutResouce = R.layout.fragment_new_user_step1_bp
        } else {
            // Assumes the host is RegisterUserActivity, otherwise this throws ClassCastException;
            // in this branch the register type alone sets the panel flag because the layout has no
            // radio choice.
            val parentActivity = activity as RegisterUserActivity
            if (parentActivity.mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                GlobalInfo.sRegisterNewPanelUser = false
                layoutResouce = R.layout.fragment_new_user_setup1_vdp
            } else {
                GlobalInfo.sRegisterNewPanelUser = true
                layoutResouce = R.layout.fragment_new_user_setup1_panel
            }
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v = inflater.inflate(
            layoutResouce,
            container,
            false
        )

        //region show device mode
        if (FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode()) {
            // The views with these ids must exist in the device-select layout, since a missing
            // view makes the visibility change throw.
            if (!FlavorFactory.getFlavorInstance().isShowVDP()) {
                val radioVDP = v.findViewById<RadioButton>(R.id.radio_vdp)
                val vdpImage = v.findViewById<ImageView>(R.id.vdp_image_view)
                radioVDP.visibility = View.GONE
                vdpImage.visibility = View.GONE
            }

            // Z-series is offered only when the flavor supports it; choosing it is later counted
            // as a panel registration.
            if(FlavorFactory.getFlavorInstance().isSupportZXRegistration()) {
                val zSeriesImage = v.findViewById<ImageView>(R.id.z_series_image_view)
                val radioZSeries = v.findViewById<RadioButton>(R.id.radio_z_series)
                zSeriesImage.visibility = View.VISIBLE
                radioZSeries.visibility = View.VISIBLE
            }
        }
        //endregion

        val nextButton = v.findViewById<Button>(R.id.next_button)
        // Guarded by the same flavor check as the Blaupunkt branch in the click listener, so the
        // lateinit views are only touched once bound.
        if(FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration())
        {
            //Blaupunkt Add
            mBPguideIMG = v.findViewById(R.id.description_image)
            mStepNums = v.findViewById(R.id.steps_numbs_text_view)
            mDescription = v.findViewById(R.id.description_text_view)
        }
        nextButton.setOnClickListener {
            // The radio group is read when Next is tapped, not when the view is created. Choosing
            // panel or Z-series sets the flag to true, and any other choice sets it to false.
            if (AppType.getCurrent() == AppType._4Both
                || AppType.getCurrent() == AppType._GX
                || FlavorFactory.getFlavorInstance().isShowDeviceSelectedMode()) {
                val radioGroup = v.findViewById<RadioGroup>(R.id.radio_group)
                GlobalInfo.sRegisterNewPanelUser = radioGroup.checkedRadioButtonId == R.id.radio_panel || radioGroup.checkedRadioButtonId == R.id.radio_z_series
            }

            if(FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration())
            {
                // Each tap advances one guide step. Step 0 shows image 2, step 1 shows image 3_4,
                // and step 2 leaves this fragment.
                when(mBlauPunktSteps)
                {
                    0 ->{
                        ImageViewAnimatedNext(mBPguideIMG,R.drawable.blaupunkt_login_animate_2)
                        // The index plus two is the number of the step now shown: at index 0 the
                        // text becomes "2" and the index then becomes 1.
                        mStepNums.text = (mBlauPunktSteps + 2).toString()
                        mDescription.setText(R.string.v2_registration_connect_power)
                        mBlauPunktSteps++
                    }
                    1 ->{
                        ImageViewAnimatedNext(mBPguideIMG,R.drawable.blaupunkt_login_animate_3_4)
                        mStepNums.text = (mBlauPunktSteps + 2).toString()
                        mDescription.setText(R.string.v2_registration_light_up)
                        mBlauPunktSteps++
                    }
                    // Replaces the screen directly with a tagged transaction. The index is not
                    // incremented, so it stays at 2.
                    2 ->{
                        requireActivity().supportFragmentManager.beginTransaction().apply{
                            setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                            replace(R.id.fragment_container, RegisterUserFragment2.newInstance(), "bp_register_user_2")
                            commit()
                        }
                    }
                }
            }else{
                val parentActivity = activity as RegisterUserActivity
                // When the wizard was entered from PANEL_SELECTION, it opens the link-panel info
                // screen instead of the second registration step.
                val fragment = if (parentActivity.mEntry == RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION) {
                    RegisterLinkPanelInfoFragment.newInstance()
                } else {
                    RegisterUserFragment2.newInstance()
                }
                UIHelper.replaceFragmentWithAnimationNext(
                    activity as SingleFragmentActivity,
                    fragment)
            }

        }

        // The radios are pre-checked from the current flag, so the choice already stored in
        // GlobalInfo is shown again. Tapping an image checks the radio that belongs to it.
        if (AppType.getCurrent() == AppType._4Both || AppType.getCurrent() == AppType._GX) {
            val radioPanel = v.findViewById<RadioButton>(R.id.radio_panel)
            val radioVdp = v.findViewById<RadioButton>(R.id.radio_vdp)
            val imgPanel = v.findViewById<ImageView>(R.id.panel_image_view)
            val imgVdp = v.findViewById<ImageView>(R.id.vdp_image_view)

            radioPanel.isChecked = GlobalInfo.sRegisterNewPanelUser
            radioVdp.isChecked = !GlobalInfo.sRegisterNewPanelUser

            imgPanel.setOnClickListener{
                radioPanel.isChecked = true
            }

            imgVdp.setOnClickListener {
                radioVdp.isChecked = true
            }
        }

        return v
    }

    /**
     * Slides the image out to the left over 200 ms, swaps in new_image when that ends, then slides
     * it in from the right; the inner listener is empty, so nothing runs after the slide-in.
     */
    fun ImageViewAnimatedNext(v: ImageView, new_image: Int) {
        val anim_out: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val anim_in: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)
        anim_out.setDuration(200)
        anim_in.setDuration(200)
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                v.setImageResource(new_image)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

    /**
     * Mirror of ImageViewAnimatedNext: slides out to the right and back in from the left, showing
     * old_image in between.
     */
    fun ImageViewAnimatedBack(v: ImageView, old_image: Int) {
        val anim_out: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val anim_in: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        anim_out.setDuration(200)
        anim_in.setDuration(200)
        anim_out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                v.setImageResource(old_image)
                anim_in.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                })
                v.startAnimation(anim_in)
            }
        })
        v.startAnimation(anim_out)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Both parameters are asserted non-null with !!, so a null menu or inflater throws here.
        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        // The cancel id is taken from the com.garlenex.homeportal.us R class, not the local one,
        // and must match the id in menu_cancel_button.
        mMenuItemCancelButton = menu!!.findItem(com.garlenex.homeportal.us.R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = true
        // Returns true when cancel consumed the tap; other items fall back to the superclass
        // result.
        when (item.itemId) {
            com.garlenex.homeportal.us.R.id.cancel_button -> {
                showExitWizardDialog()
            }
            else -> {
                ret = super.onOptionsItemSelected(item)
            }
        }
        return ret
    }

    private fun showExitWizardDialog() {
        // The dialog has an empty title and only a positive button, which finishes the activity;
        // it is added to mDialogs before being shown.
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle("")
        alertBuilder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        alertBuilder.setPositiveButton(R.string.v2_yes) { dialog, which ->
            requireActivity().finish() }
        val alertDialog = alertBuilder.create()
        mDialogs.add(alertDialog)
        alertDialog.show()
    }

    /**
     * At step 0 there is no previous guide step, so going back asks whether to leave the wizard.
     * Otherwise the text is set before the decrement: at index 2 it shows "2", image 2 returns,
     * and the index becomes 1.
     */
    fun switchGuideImg() {
        when (mBlauPunktSteps) {
            0 -> {
                showExitWizardDialog()
            }
            1 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_1)
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_ethernet)
                mBlauPunktSteps--
            }
            2 -> {
                ImageViewAnimatedBack(mBPguideIMG, R.drawable.blaupunkt_login_animate_2)
                mStepNums.text = mBlauPunktSteps.toString()
                mDescription.setText(R.string.v2_registration_connect_power)
                mBlauPunktSteps--
            }
        }
    }

    companion object {
        /**
         * Takes no arguments and sets no bundle, so the fragment's state comes only from
         * GlobalInfo and the host activity.
         */
        fun newInstance() = RegisterUserFragment1()
    }
}
