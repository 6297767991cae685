/*
 * Drives the second step of user registration: it validates account, device and contact input and
 * sends one registration request as a JSON object. onCreateView picks a layout from the app type
 * and the active flavor, then binds either the single-page form or a three-page form paged by one
 * next button. Each submit path checks fields in a fixed order and then builds a request in
 * doRegisterPanel, doRegisterIPCAM or doRegisterBRPD. The password is encoded in the way the
 * flavor's encode type names. Fields are bound only by the init methods of the chosen flow, so
 * code for one flow must not read lateinit views that only the other flow binds.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.base64Encoded
import com.garlenex.fourSecure.helpers.md5Hashed
import com.garlenex.fourSecure.helpers.validated
import com.garlenex.fourSecure.helpers.validation.ValidationException
import com.garlenex.fourSecure.helpers.validation.ValidatorType
import com.garlenex.fourSecure.models.EncodeType
import com.garlenex.fourSecure.models.HintBaseAdapter
import com.garlenex.fourSecure.models.RegisterUser

import org.json.JSONException
import org.json.JSONObject

/**
 * Must be hosted by a RegisterUserActivity wherever the submit handler falls through to
 * mRegisterType, because it casts the activity to that type. Reading a lateinit view that the
 * current flow never bound throws UninitializedPropertyAccessException.
 */
class RegisterUserFragment2: CommandFragment() {
    /**
     * Fields without the private modifier can be reached by the watcher and listener objects that
     * are built with this fragment as an argument.
     */
    lateinit var mPasswordEditText: EditText
    lateinit var mUsernameEditText: EditText
    lateinit var mConfirmPasswordEditText: EditText
    private lateinit var mTimeZoneSpinner: Spinner
    lateinit var mFirstNameEditText: EditText
    lateinit var mLastNameEditText: EditText
    lateinit var mEmailEditText: EditText
    lateinit var mMobilePhoneEditText: EditText
    lateinit var mLandlineEditText: EditText
    lateinit var mStreetAddressEditText: EditText
    lateinit var mStateEditText: EditText
    lateinit var mZIPcodeEditText: EditText

    /**
     * Assigned by initOthers in the single-page flow and again by initPageOne in the paged flow,
     * each time with its own adapter and selection listener.
     */
    private lateinit var mCountryCodeSpinner: Spinner
    private lateinit var mCountryCodeSpinnerPrompt: TextView
    private lateinit var mLanguageSpinner: Spinner

    /**
     * mMac1 to mMac3 are bound only when the flavor does not use the default MAC prefix, or in the
     * GX app when not registering a new panel user. mMac4 to mMac6 are bound in every flow.
     */
    lateinit var mMac1: EditText
    lateinit var mMac2: EditText
    lateinit var mMac3: EditText
    lateinit var mMac4: EditText
    lateinit var mMac5: EditText
    lateinit var mMac6: EditText

    private lateinit var mPanelCityEditText: EditText
    private lateinit var mPanelStateSpinner: Spinner
    private lateinit var mPanelStreetAddressEditText: EditText
    private lateinit var mPanelStreetAddressSecondEditText: EditText
    private lateinit var mPanelZipCodeEditText: EditText
    lateinit var mDeviceNameEditText: EditText
    private lateinit var mPhoneNumberEditText: EditText
    private lateinit var mPhoneEditText: EditText
    /**
     * Created only in initBPRegister, so it stays null in the single-page flow. The paged flow's
     * listeners dereference it with !!.
     */
    var mRegisterUser: RegisterUser? = null
    /**
     * Code part of the last country entry picked in the single-page spinner. It stays empty until
     * the spinner reports a selection, and doRegisterPanel sends it as country_code.
     */
    private var mCountryCode: String = ""

    private lateinit var mSubmitButton: Button
    private lateinit var mAgreesTerms: CheckBox
    lateinit var mWrongUserIDTextView: TextView
    private lateinit var mWrongPasswordTextView: TextView
    private lateinit var mWrongConfirmPWTextView: TextView
    private lateinit var mWrongEmailTextView: TextView
    private lateinit var mWrongMobileTextView: TextView
    private lateinit var mWrongMacTextView: TextView
    private lateinit var mWrongPanelNameTextView: TextView
    private lateinit var mToS: TextView
    private lateinit var mPrivacyLink: TextView

    // BP setup
    private lateinit var mAllowNotice: CheckBox
    private lateinit var mNextButton: Button
    lateinit var mPageOneBlock: View
    lateinit var mPageTwoBlock: View
    private lateinit var mPageThreeBlock: View
    private lateinit var mStepdot1: ImageView
    private lateinit var mStepdot2: ImageView
    lateinit var mStepdot3: ImageView
    private lateinit var mStepdot4: ImageView
    /**
     * Page numbers for the paged flow. TAG_PAGETWO is left public, unlike the other two.
     */
    private val TAG_PAGEONE = 1
    val TAG_PAGETWO = 2
    private val TAG_PAGETHREE = 3
    /**
     * Current page of the paged flow. The next button reads it to choose an action, and
     * registerKeyDown reads it to step back.
     */
    var mPagePosition: Int = TAG_PAGEONE

    private val TAG = RegisterUserFragment2::class.java.simpleName

    /**
     * Chooses the layout, inflates it, and binds either the single-page form or the paged form.
     * The init order matters: initButtons only installs click handlers, and those handlers read
     * fields that the later init calls bind.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the options menu callbacks below are not invoked, and the cancel item
        // never appears.
        setHasOptionsMenu(true)

        // The first matching branch wins. Example: in the GX app with sRegisterNewPanelUser false,
        // the layout is fragment_new_user_setup2_brpd whatever the flavor flags say. In any other
        // app, a flavor without the default MAC prefix gets the _secom layout even if it also sets
        // the paged-registration flag.
        val layout: Int = when {
            AppType.current == AppType._GX -> if (GlobalInfo.sRegisterNewPanelUser) R.layout.fragment_new_user_setup2 else R.layout.fragment_new_user_setup2_brpd
            !FlavorFactory.flavorInstance.isUsingDefaultMacPrefix -> R.layout.fragment_new_user_setup2_secom
            FlavorFactory.flavorInstance.isShowBlaupunktFirstTimeRegistration -> R.layout.fragment_new_user_step2_bp
            else -> R.layout.fragment_new_user_setup2
        }

        val v = inflater.inflate(layout, container, false)
        // The paged flow binds a separate set of views. In that flow mSubmitButton,
        // mTimeZoneSpinner and the panel location fields stay unbound.
        if (!FlavorFactory.flavorInstance.isShowBlaupunktFirstTimeRegistration) {
            initButtons(v)
            initEditTextFields(v)
            initOthers(v)
            initPhoneNumberBlock(v)
            initTimeZoneSpinner(v)
            initFullNameBlock(v)
            initPanelLocationBlock(v)
        } else {
            initBPRegister(v)
        }
        return v
    }

    /**
     * Wires back and submit. Submit runs validation first, then required-field checks, then
     * dispatch to one of the register methods. The first failure shows a toast and stops without
     * sending anything.
     */
    private fun initButtons(v: View) {
        // Replaces this fragment with a fresh step-one fragment, so input typed on this step is
        // not carried back.
        v.findViewById<Button>(R.id.back_button).setOnClickListener {
            UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, RegisterUserFragment1.newInstance())
        }
        v.findViewById<Button>(R.id.submit_button).also {
            // The enabled state comes from the layout. A disabled button is dimmed by multiplying
            // its background with semi-transparent white, and checkInfoForEnablingSubmitButton
            // later switches between that tint and plain white.
            if (!it.isEnabled)
                it.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
            mSubmitButton = it
        }.setOnClickListener {
            // Flavors with their own MAC prefix need all six MAC fields plus optional name and
            // phone checks. Default-prefix flavors need only the last three MAC fields plus time
            // zone and location checks.
            if (!FlavorFactory.flavorInstance.isUsingDefaultMacPrefix) {
                try {
                    // Checked in order username, password, confirmation, email; the first failure
                    // throws. Example: a valid username and an empty password throw from the
                    // password check, so the email is never examined and only that one message is
                    // shown.
                    mUsernameEditText.text.toString().validated(ValidatorType.username)
                    val password = mPasswordEditText.text.toString().validated(ValidatorType.password)
                    mConfirmPasswordEditText.text.toString()
                        .validated(ValidatorType.confirmPassword(password))
                    mEmailEditText.text.toString().validated(ValidatorType.email)
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                }

                // All six MAC parts must be non-empty. In this branch mMac1 to mMac3 are bound,
                // because initEditTextFields binds them whenever the default prefix is not used.
                if (mMac1.text.toString().isEmpty() || mMac2.text.toString().isEmpty() ||
                    mMac3.text.toString().isEmpty() || mMac4.text.toString().isEmpty() ||
                    mMac5.text.toString().isEmpty() || mMac6.text.toString().isEmpty()) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                } else {
                    // && binds tighter than ||, so this fails only when the flavor shows full name
                    // and either name field is both required and empty.
                    if (FlavorFactory.flavorInstance.isShowFullName && (Helper.isRequiredChecking(mFirstNameEditText.id) && mFirstNameEditText.text.toString().isEmpty() ||
                        Helper.isRequiredChecking(mLastNameEditText.id) && mLastNameEditText.text.toString().isEmpty())) {
                        UIHelper.showToast(getString(R.string.v2_mg_required_name))
                    } else {
                        // The phone number is checked only for flavors that show that block, and
                        // only when Helper.isRequiredChecking accepts the field's id.
                        if (FlavorFactory.flavorInstance.isShowPhoneNumber_ntact && Helper.isRequiredChecking(mPhoneNumberEditText.id) &&
                            mPhoneNumberEditText.text.toString().isEmpty()) {
                            UIHelper.showToast(getString(R.string.v2_mg_required_mobile))
                        } else {
                            // The keyboard is hidden only once every check has passed, just before
                            // a request is sent.
                            UIHelper.hideSoftKeyboard(requireActivity())
                            // The 4Both app and flavors with selected-device mode pick the request
                            // from the global panel flag. Other apps use the activity's register
                            // type, and any type other than PANEL or VDP sends nothing.
                            if (AppType.current == AppType._4Both || FlavorFactory.flavorInstance.isShowDeviceSelectedMode) {
                                if (GlobalInfo.sRegisterNewPanelUser) {
                                    doRegisterPanel()
                                } else {
                                    doRegisterIPCAM()
                                }
                            } else {
                                // Casts the host to RegisterUserActivity, which throws if the
                                // fragment is hosted by another activity.
                                if ((activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.PANEL) {
                                    doRegisterPanel()
                                } else if ((activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                                    doRegisterIPCAM()
                                }
                            }
                        }
                    }
                }
            } else {
                // Default-prefix branch. After the same credential validation it checks time zone,
                // then panel location, then only the last three MAC fields, because the first
                // three come from the fixed prefix.
                try {
                    mUsernameEditText.text.toString().validated(ValidatorType.username)
                    val password = mPasswordEditText.text.toString().validated(ValidatorType.password)
                    mConfirmPasswordEditText.text.toString()
                        .validated(ValidatorType.confirmPassword(password))
                    mEmailEditText.text.toString().validated(ValidatorType.email)
                } catch (e: ValidationException.IsEmptyException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.LengthLimitException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.InvalidFormatException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.ContainsSpecialCharException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                } catch (e: ValidationException.ConfirmPasswordNotMatchPasswordException) {
                    LogUtils.d(TAG, e.message ?: "")
                    if (e.message != null)
                        UIHelper.showToast(e.message)
                    return@setOnClickListener
                }

                // Position 0 counts as no time zone chosen. The check runs only when the flavor
                // shows the spinner and the field is required.
                if (FlavorFactory.flavorInstance.isShowTimeZone && Helper.isRequiredChecking(mTimeZoneSpinner.id) && mTimeZoneSpinner.selectedItemPosition == 0) {
                    UIHelper.showToast(getString(R.string.v2_mg_timezone_required))
                    return@setOnClickListener
                }

                // If any shown and required location field is empty, or the state spinner is still
                // at position 0, one shared message is toasted.
                if (FlavorFactory.flavorInstance.isShowPanelLocation && (Helper.isRequiredChecking(mPanelStreetAddressEditText.id) && mPanelStreetAddressEditText.text.isEmpty() ||
                    Helper.isRequiredChecking(mPanelCityEditText.id) && mPanelCityEditText.text.isEmpty() ||
                    Helper.isRequiredChecking(mPanelStateSpinner.id) && mPanelStateSpinner.selectedItemPosition == 0 ||
                    Helper.isRequiredChecking(mPanelZipCodeEditText.id) && mPanelZipCodeEditText.text.isEmpty())) {
                    UIHelper.showToast(getString(R.string.v2_mg_geo_location_required))
                } else if (mMac4.text.toString().isEmpty() || mMac5.text.toString().isEmpty() || mMac6.text.toString().isEmpty()) {
                    UIHelper.showToast(getString(R.string.v2_mg_required_mac))
                } else {
                    UIHelper.hideSoftKeyboard(requireActivity())
                    // The GX app registering a non-panel user takes the BRPD request. This is
                    // checked before the 4Both and device-mode rule, so in the GX app it overrides
                    // that rule.
                    if (AppType.current == AppType._GX && !GlobalInfo.sRegisterNewPanelUser) {
                        doRegisterBRPD()
                    } else if (AppType.current == AppType._4Both || FlavorFactory.flavorInstance.isShowDeviceSelectedMode) {
                        if (GlobalInfo.sRegisterNewPanelUser) {
                            doRegisterPanel()
                        } else {
                            doRegisterIPCAM()
                        }
                    } else {
                        if ((activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.PANEL) {
                            doRegisterPanel()
                        } else if ((activity as RegisterUserActivity).mRegisterType == RegisterUserActivity.RegisterType.VDP) {
                            doRegisterIPCAM()
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the single-page credential, phone and MAC fields, sets the device-name icon and hint
     * by what is being registered, and attaches MAC watchers whose set depends on the prefix mode.
     */
    private fun initEditTextFields(v: View) {
        mPasswordEditText = v.findViewById(R.id.password_text_field)
        mUsernameEditText = v.findViewById(R.id.username_text_field)
        mConfirmPasswordEditText = v.findViewById(R.id.confirm_password_text_field)
        mEmailEditText = v.findViewById(R.id.email_text_field)
        mPhoneEditText = v.findViewById(R.id.phone_text_field)
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = v.findViewById(R.id.device_name_text_field)

        var iconId: Int
        val deviceName: String
        // A new panel user gets the panel icon and hint. Any other case gets the VDP icon and
        // hint, and in the GX app the device name field is hidden.
        if (GlobalInfo.sRegisterNewPanelUser) {
            iconId = R.drawable.icon_newuser_h
            deviceName = getString(R.string.v2_setting_name)
        } else {
            if (AppType.current == AppType._GX)
                mDeviceNameEditText.visibility = View.GONE
            iconId = R.drawable.icon_newuser_vdp
            deviceName = getString(R.string.v2_de_vdp_name)
        }
        mDeviceNameEditText.also {
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0)
            it.hint = deviceName
        }
        // In the 4Both app the panel name field is hidden too, so doRegisterPanel then sends an
        // empty panel_name.
        if (AppType.current == AppType._4Both && GlobalInfo.sRegisterNewPanelUser) {
            mDeviceNameEditText.visibility = View.GONE
        }

        // Reads as !defaultPrefix || (GX && !newPanelUser), which is the same condition under
        // which the submit and BRPD code read mMac1 to mMac3.
        if (!FlavorFactory.flavorInstance.isUsingDefaultMacPrefix || AppType.current == AppType._GX && !GlobalInfo.sRegisterNewPanelUser) {
            mMac1 = v.findViewById(R.id.mac_address_1)
            mMac2 = v.findViewById(R.id.mac_address_2)
            mMac3 = v.findViewById(R.id.mac_address_3)

            // A MacAdvanceWatcher is attached to every MAC field except the last.
            arrayOf(mMac1, mMac2, mMac3, mMac4, mMac5).forEach {
                it.addTextChangedListener(MacAdvanceWatcher(it, this))
            }
        } else {
            // Only mMac4 and mMac5 get a watcher in the default-prefix layout. mMac1 to mMac3 are
            // never bound on this path.
            arrayOf(mMac4, mMac5).forEach {
                it.addTextChangedListener(LateMacAdvanceWatcher(it, this))
            }
        }
    }

    /**
     * The generic phone block becomes INVISIBLE, which keeps its space, while phone_number_block
     * is removed with GONE when not shown.
     */
    private fun initPhoneNumberBlock(v: View) {
        if (FlavorFactory.flavorInstance.isShowPhoneNumber_ntact)
            v.findViewById<View>(R.id.phone_block).visibility = View.INVISIBLE

        v.findViewById<View>(R.id.phone_number_block).visibility = if (FlavorFactory.flavorInstance.isShowPhoneNumber_ntact) View.VISIBLE else View.GONE

        // With a locked code set, the field reads the locked value, " - ", then the code of the
        // CountryCode constant whose name equals the locked value's string form. A string that
        // names no constant makes valueOf throw. With no locked code the field is left empty.
        val countryCode = FlavorFactory.flavorInstance.lockCountryCode
        val countryCodeStr = if (countryCode != null) "$countryCode - ${CountryCode.valueOf(countryCode.toString()).code}" else ""
        v.findViewById<EditText>(R.id.country_text_field).setText(countryCodeStr)

        mPhoneNumberEditText = v.findViewById(R.id.phone_number_text_field)
    }

    /**
     * Fills the time zone spinner from TimeZoneHelper and shows it only when the flavor asks for
     * it. doRegisterPanel later maps the selected text back to a raw value.
     */
    private fun initTimeZoneSpinner(v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner)
        mTimeZoneSpinner.visibility = if (FlavorFactory.flavorInstance.isShowTimeZone) View.VISIBLE else View.GONE
        val timeZones = TimeZoneHelper.getTimeZones()
        mTimeZoneSpinner.adapter = object : HintBaseAdapter<String>(context, LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false), timeZones) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                // The row at the base adapter's hiddenPosition shows that time zone text with its
                // icon hidden.
                if (position == hiddenPosition) {
                    (view.findViewById<View>(R.id.icon_image_view) as ImageView).let {
                        it.setImageResource(R.drawable.icon_timezone)
                        it.visibility = View.GONE
                    }
                    view.findViewById<TextView>(R.id.title_text_view).text = timeZones[hiddenPosition]
                }
                return view
            }
        }.apply {
            setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        }
    }

    /**
     * Binds the first and last name fields in every case, even when the block is hidden, because
     * the submit checks read their ids.
     */
    private fun initFullNameBlock(v: View) {
        v.findViewById<View>(R.id.full_name_block).visibility = if (FlavorFactory.flavorInstance.isShowFullName) View.VISIBLE else View.GONE
        mFirstNameEditText = v.findViewById(R.id.first_name_text_field)
        mLastNameEditText = v.findViewById(R.id.last_name_text_field)
    }

    /**
     * Binds the panel address, city, zip and state controls. The block is shown only when the
     * flavor asks for panel location, but the fields are bound either way.
     */
    private fun initPanelLocationBlock(v: View) {
        v.findViewById<View>(R.id.panel_location_block).visibility = if (FlavorFactory.flavorInstance.isShowPanelLocation) View.VISIBLE else View.GONE
        mPanelStreetAddressEditText = v.findViewById(R.id.address_text_field)
        mPanelStreetAddressSecondEditText = v.findViewById(R.id.address_text_field_second)
        mPanelCityEditText = v.findViewById(R.id.city_text_field)
        mPanelZipCodeEditText = v.findViewById(R.id.zip_code_text_field)
        // The second address line reuses the address label with " 2" appended.
        mPanelStreetAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"
        mPanelStateSpinner = v.findViewById(R.id.state_spinner)
        val states = StateHelper.getStates()
        mPanelStateSpinner.adapter = object : HintBaseAdapter<String>(context, LayoutInflater.from(context).inflate(R.layout.spinner_custom_view, null, false), states) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                if (position == hiddenPosition) {
                    view.findViewById<View>(R.id.icon_image_view).visibility = View.GONE
                    view.findViewById<TextView>(R.id.title_text_view).text = states[hiddenPosition]
                } else {
                    // Every row except the hint shows the state's short form. doRegisterPanel
                    // sends the same short form, mapped from the selected full name.
                    val tv = view.findViewById<TextView>(android.R.id.text1)
                    tv.text = StateHelper.mapStateToShortForm(states[position])
                }
                return view
            }
        }.apply {
            setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        }
    }

    /**
     * Keeps the submit or next button enabled only while the terms box is checked. The two flows
     * use different buttons.
     */
    private fun checkInfoForEnablingSubmitButton() {
        if (!FlavorFactory.flavorInstance.isShowBlaupunktFirstTimeRegistration) {
            mSubmitButton.isEnabled = mAgreesTerms.isChecked
            val enable = mSubmitButton.isEnabled
            if (enable) {
                mSubmitButton.background.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            } else if (!enable) {
                mSubmitButton.background.setColorFilter(Color.parseColor("#99ffffff"), PorterDuff.Mode.MULTIPLY)
            }
        } else {
            // In the paged flow the next button is gated only while its text equals the submit
            // label, that is on page three. On earlier pages, ticking the box does not change the
            // button.
            if (mNextButton.text.toString() == resources.getString(R.string.v2_submit)) {
                mNextButton.isEnabled = mAgreesTerms.isChecked
            }
        }
    }

    /**
     * Binds the terms checkbox and link, and fills the country-code spinner used by the
     * single-page phone block.
     */
    private fun initOthers(v: View) {
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox)
        mAgreesTerms.setOnCheckedChangeListener { _, _ -> checkInfoForEnablingSubmitButton() }
        // Builds an anchor from the terms URL and label resources. LinkMovementMethod lets a tap
        // on it open the link.
        val termsLink = "<a href=${getString(R.string.tos_link)}>${getString(R.string.v2_terms_and_conditions)}</a>"
        mToS = v.findViewById<TextView>(R.id.tos_label).also {
            it.movementMethod = LinkMovementMethod.getInstance()
            // API 24 and up take the mode flag. Older versions only have the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                it.text = Html.fromHtml(termsLink, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                it.text = Html.fromHtml(termsLink)
            }
        }

        // countrycode spinner
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        // The country and country_code arrays are read by the same index, so the code array must
        // have at least as many entries as the name array.
        val countries = resources.getStringArray(R.array.country)
        val contries_code = resources.getIntArray(R.array.country_code)
        val stringArray = arrayOfNulls<String>(countries.size)
        for (index in stringArray.indices) { // entries like "<country> - <code>"
            stringArray[index] = "${countries[index]} - ${(contries_code[index])}"
        }
        val adapter = ArrayAdapter<String>(context as Context, R.layout.spinner_register_phone, stringArray)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mCountryCodeSpinner.adapter = adapter

        mCountryCodeSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The code is everything after the first " - ". Example: "Canada - 1" gives idx at
                // the separator and code "1".
                val seltext = stringArray[position]!!
                val idx = seltext.indexOf(" - ")
                val code = seltext.substring(idx + 3) // remove the country name and the following " - "

                mCountryCode = code
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // do nothing
            }
        }
    }

    // BP registration begins
    private fun initBPRegister(v: View) {
        // Binds the three page blocks, the step dots and the next button. It creates mRegisterUser
        // before the page init methods attach listeners that write into it.
        mPageOneBlock = v.findViewById(R.id.register_first_block)
        mPageTwoBlock = v.findViewById(R.id.register_second_block)
        mPageThreeBlock = v.findViewById(R.id.register_third_block)
        mStepdot1 = v.findViewById(R.id.step1_dot)
        mStepdot2 = v.findViewById(R.id.step2_dot)
        mStepdot3 = v.findViewById(R.id.step3_dot)
        mStepdot4 = v.findViewById(R.id.step4_dot)

        // Both animations are loaded once and reused on every forward step.
        val hideToLeft: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_left)
        val showFromRight: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_right)

        mNextButton = v.findViewById(R.id.next_button)
        mNextButton.setOnClickListener {
            // Page one does not change pages in this handler. If the local checks pass, it only
            // sends the user-id check request.
            if (mPagePosition == TAG_PAGEONE) {
                if (doCheckPageOneEditText()) {
                    doCheckUserID()
                }
            } else if (mPagePosition == TAG_PAGETWO) {
                // Page two has no field checks here. It slides to page three, relabels the button
                // as submit and updates the fourth step dot.
                mPageTwoBlock.startAnimation(hideToLeft)
                mPageThreeBlock.startAnimation(showFromRight)
                mPageTwoBlock.visibility = View.GONE
                mPageThreeBlock.visibility = View.VISIBLE
                mNextButton.setText(R.string.v2_submit)
                mStepdot4.setImageResource(R.drawable.icon_step_1)
                mPagePosition = TAG_PAGETHREE
            } else if (mPagePosition == TAG_PAGETHREE) {
                // On page three, registration is sent only if the MAC fields and panel name pass.
                if (doCheckPageThreeEditText())
                    doRegisterPanel()
            }
        }


        // Must exist before initPageOne and initPageThree, whose listeners write into it with !!.
        mRegisterUser = RegisterUser()
        initPageOne(v)
        initPageTwo(v)
        initPageThree(v)
    }

    /**
     * Binds page one's account and contact fields and their error labels, and fills the country
     * spinner from a sorted list.
     */
    private fun initPageOne(v: View) {
        mUsernameEditText = v.findViewById(R.id.userid_editText)
        mPasswordEditText = v.findViewById(R.id.password_editText)
        mConfirmPasswordEditText = v.findViewById(R.id.password_confirm_editText)
        mEmailEditText = v.findViewById(R.id.email_editText)
        mCountryCodeSpinner = v.findViewById(R.id.countrycode_spinner)
        mCountryCodeSpinnerPrompt = v.findViewById(R.id.countrycode_spinner_prompt)
        mMobilePhoneEditText = v.findViewById(R.id.mobilephone_editText)
        mLandlineEditText = v.findViewById(R.id.landline_editText)

        mWrongUserIDTextView = v.findViewById(R.id.userid_error_text)
        mWrongPasswordTextView = v.findViewById(R.id.password_error_text)
        mWrongConfirmPWTextView = v.findViewById(R.id.password_confirm_error_text)
        mWrongEmailTextView = v.findViewById(R.id.email_error_text)
        mWrongMobileTextView = v.findViewById(R.id.mobilephone_error_text)

        // Each page-one field gets a watcher built with the fragment. The username field is not in
        // this list.
        arrayOf(mPasswordEditText, mConfirmPasswordEditText, mEmailEditText, mMobilePhoneEditText, mLandlineEditText).forEach {
            it.addTextChangedListener(PageOneFieldWatcher(it, this))
        }

        val arr = resources.getStringArray(R.array.bp_country_code_array)
        // Sorts the names by natural String order, which is case-sensitive. The adapter and the
        // selection listener both index the same sorted array, so positions line up.
        val array = arr.toList().sortedWith(Comparator { first, second -> first.compareTo(second) }).toTypedArray()
        val stringArray = arrayOfNulls<String>(array.size)
        for (index in stringArray.indices) { // entries like "<country> - <code>"
            // Spaces are removed from each name and the result must equal a CountryCode constant
            // name. Example: "United Kingdom" is looked up as "UnitedKingdom", and a missing
            // constant makes valueOf throw while the view is being built.
            stringArray[index] = "${array[index]} - ${CountryCode.valueOf(array[index].replace(" ", "")).code}"
        }
        val adapter = ArrayAdapter<String>(context as Context, R.layout.spinner_text_left_aligned, stringArray)
        mCountryCodeSpinner.adapter = adapter

        mCountryCodeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Stores the numeric code, not the display text, on mRegisterUser for
                // doRegisterPanel.
                mRegisterUser!!.mCountryCode = CountryCode.valueOf(array[position].replace(" ", "")).code
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // A tap on the prompt label hides the label and opens the spinner in its place.
        mCountryCodeSpinnerPrompt.setOnClickListener {
            it.visibility = View.GONE
            mCountryCodeSpinner.performClick()
        }
    }

    /**
     * Binds page two's name and address fields and attaches a watcher built with the fragment to
     * each one.
     */
    private fun initPageTwo(v: View) {
        mFirstNameEditText = v.findViewById(R.id.firstname_editText)
        mLastNameEditText = v.findViewById(R.id.lastname_editText)
        mStreetAddressEditText = v.findViewById(R.id.address_editText)
        mStateEditText = v.findViewById(R.id.state_editText)
        mZIPcodeEditText = v.findViewById(R.id.zip_editText)

        arrayOf(mFirstNameEditText, mLastNameEditText, mStreetAddressEditText, mStateEditText, mZIPcodeEditText).forEach {
            it.addTextChangedListener(RegisterUserFragment2InitPageTwoWatcher(it, this))
        }
    }

    /**
     * Binds page three's MAC, panel name, language and consent controls, and rebuilds both policy
     * links whenever the language changes.
     */
    private fun initPageThree(v: View) {
        mMac4 = v.findViewById(R.id.mac_address_4)
        mMac5 = v.findViewById(R.id.mac_address_5)
        mMac6 = v.findViewById(R.id.mac_address_6)
        mDeviceNameEditText = v.findViewById(R.id.panelname_editText)
        mLanguageSpinner = v.findViewById(R.id.language_spinner)

        mWrongMacTextView = v.findViewById(R.id.mac_error_text)
        mWrongPanelNameTextView = v.findViewById(R.id.panelname_error_text)
        mAgreesTerms = v.findViewById(R.id.agree_terms_checkBox)
        mAllowNotice = v.findViewById(R.id.bp_agree_terms_checkBox)
        mToS = v.findViewById(R.id.tos_label)
        mPrivacyLink = v.findViewById(R.id.bptos_label)


        // Watchers are attached to the panel name and to all three MAC fields shown on this page.
        arrayOf(mDeviceNameEditText, mMac4, mMac5, mMac6).forEach {
            it.addTextChangedListener(PageThreeFieldWatcher(it, this))
        }

        val arr = resources.getStringArray(R.array.bp_language_array)
        val array = arr.toList().toTypedArray()
        val adapter = ArrayAdapter<String>(context as Context, R.layout.spinner_text_left_aligned, array)
        mLanguageSpinner.adapter = adapter
        // The spinner position indexes Language.values() directly, so bp_language_array must list
        // languages in the same order as the Language enum.
        val langarray = Language.values()
        var termsLink: String? = null
        var privacyLink: String? = null

        if (array != null) {
            // Starts on the entry that matches the English label resource.
            mLanguageSpinner.setSelection(array.indexOf(resources.getString(R.string.v2_lang_en)))
        }

        mLanguageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Picking a language also chooses which terms and privacy URLs are linked. The
                // HTML is rebuilt and reapplied on every change.
                mRegisterUser!!.mLanguage = langarray[position]

                termsLink = "<a href=${getBasicTosLink(mRegisterUser!!.mLanguage)}>${getString(R.string.v2_terms_and_conditions)}</a>"

                privacyLink = "<a href=${getPrivacyLink(mRegisterUser!!.mLanguage)}>${getString(R.string.v2_privacy_notice)}</a>"

                mToS.movementMethod = LinkMovementMethod.getInstance()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    @Suppress("DEPRECATION")
                    mToS.text = Html.fromHtml(termsLink, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    mToS.text = Html.fromHtml(termsLink)
                }

                mPrivacyLink.movementMethod = LinkMovementMethod.getInstance()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    @Suppress("DEPRECATION")
                    mPrivacyLink.text = Html.fromHtml(privacyLink, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    mPrivacyLink.text = Html.fromHtml(privacyLink)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // Terms gating goes through checkInfoForEnablingSubmitButton, which in this flow acts only
        // once the next button reads as submit.
        mAgreesTerms.setOnCheckedChangeListener { _, _ -> checkInfoForEnablingSubmitButton() }
        // The notice flag is written only when the box changes. Until then mNotice keeps whatever
        // value RegisterUser starts with.
        mAllowNotice.setOnCheckedChangeListener { _, _ ->
            if (mAllowNotice.isChecked) {
                mRegisterUser!!.mNotice = "1"
            } else {
                mRegisterUser!!.mNotice = "0"
            }
        }


    }


    /**
     * Validates page one and sets every error label. Each check sets its own label's visibility,
     * so a retry also clears errors that have since been fixed.
     */
    private fun doCheckPageOneEditText(): Boolean {
        val userId = mUsernameEditText.text
        val password = mPasswordEditText.text

        val mUserResult: Boolean
        if (userId.isEmpty()) {
            mWrongUserIDTextView.visibility = View.VISIBLE
            mWrongUserIDTextView.setText(R.string.v2_mg_required_userid)
            mUserResult = false
        } else if (userId.length < 8) {
            mWrongUserIDTextView.visibility = View.VISIBLE
            mWrongUserIDTextView.setText(R.string.v2_mg_account_username_too_short)
            mUserResult = false
        } else {
            mWrongUserIDTextView.visibility = View.GONE
            mUserResult = true
        }

        val mPasswordLengthResult: Boolean
        if (password.isEmpty()) {
            mWrongPasswordTextView.visibility = View.VISIBLE
            mWrongPasswordTextView.setText(R.string.v2_mg_required_pw)
            mPasswordLengthResult = false
        } else if (password.length < 8) {
            mWrongPasswordTextView.visibility = View.VISIBLE
            mWrongPasswordTextView.setText(R.string.v2_mg_account_pw_too_short)
            mPasswordLengthResult = false
        } else {
            mWrongPasswordTextView.visibility = View.GONE
            mPasswordLengthResult = true
        }

        val mPasswordResult: Boolean
        // Compares the plain text of both password fields. Two empty fields count as a match here,
        // while the password check still fails.
        if (mConfirmPasswordEditText.text.toString() != password.toString()) {
            mWrongConfirmPWTextView.visibility = View.VISIBLE
            mPasswordResult = false
        } else {
            mWrongConfirmPWTextView.visibility = View.GONE
            mPasswordResult = true
        }

        // An empty email gets the required message. A non-empty email that fails
        // Helper.isEmailValid gets the format message.
        val mEmailResult = if (mEmailEditText.text.isEmpty()) {
            mWrongEmailTextView.visibility = View.VISIBLE
            mWrongEmailTextView.setText(R.string.v2_mg_required_email)
            false
        } else {
            if (!Helper.isEmailValid(mEmailEditText.text.toString())) {
                mWrongEmailTextView.visibility = View.VISIBLE
                mWrongEmailTextView.setText(R.string.v2_mg_invalid_format_email)
                false
            } else {
                mWrongEmailTextView.visibility = View.GONE
                true
            }
        }

        val mMobileResult: Boolean
        if (mMobilePhoneEditText.text.isEmpty()) {
            mWrongMobileTextView.visibility = View.VISIBLE
            mMobileResult = false
        } else {
            mWrongMobileTextView.visibility = View.GONE
            mMobileResult = true
        }

        // Every check has already run, so all labels update at once. Example: a 7-character user
        // ID and an empty email both show errors, and the result is false. A user ID of exactly 8
        // characters passes.
        return mUserResult and mPasswordLengthResult and mPasswordResult and mEmailResult and mMobileResult
    }

    /**
     * Page three is valid only if all three MAC parts and the panel name are non-empty. Both
     * labels are updated on each call.
     */
    private fun doCheckPageThreeEditText(): Boolean {
        val mac4 = mMac4.text
        val mac5 = mMac5.text
        val mac6 = mMac6.text
        val panelname = mDeviceNameEditText.text

        val mMacResult: Boolean
        if(mac4.isEmpty() || mac5.isEmpty() || mac6.isEmpty()) {
            mWrongMacTextView.visibility = View.VISIBLE
            mMacResult = false
        } else {
            mWrongMacTextView.visibility = View.GONE
            mMacResult = true
        }

        val mPanelNameResult: Boolean
        if(panelname.isEmpty()) {
            mWrongPanelNameTextView.visibility = View.VISIBLE
            mPanelNameResult = false
        } else {
            mWrongPanelNameTextView.visibility = View.GONE
            mPanelNameResult = true
        }

        // Both checks have already been computed, so both labels reflect the current input.
        return mMacResult and mPanelNameResult
    }

    /**
     * Steps the paged flow back one page with reverse animations. Page one does nothing here, and
     * the next button's text is not changed.
     */
    fun registerKeyDown(keycode: Int) {
        val hideToRight: Animation = AnimationUtils.loadAnimation(context, R.anim.exit_to_right)
        val showFromLeft: Animation = AnimationUtils.loadAnimation(context, R.anim.enter_from_left)
        // On page one there is no earlier page in this flow.
        if (mPagePosition == TAG_PAGEONE) {
            // do nothing
        } else if (mPagePosition == TAG_PAGETWO) {
            mPageOneBlock.startAnimation(showFromLeft)
            mPageTwoBlock.startAnimation(hideToRight)
            mPageOneBlock.visibility = View.VISIBLE
            mPageTwoBlock.visibility = View.GONE
            mStepdot3.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGEONE
        } else if (mPagePosition == TAG_PAGETHREE) {
            mPageTwoBlock.startAnimation(showFromLeft)
            mPageThreeBlock.startAnimation(hideToRight)
            mPageTwoBlock.visibility = View.VISIBLE
            mPageThreeBlock.visibility = View.GONE
            mStepdot4.setImageResource(R.drawable.icon_step_2)
            mPagePosition = TAG_PAGETWO
        }
    }
    // BP registration ends

    private fun doRegisterIPCAM() {
        val obj = JSONObject()
        // In default-prefix mode the first three MAC octets come from this fixed string, and the
        // user types only the last three.
        val gw_new_user_mac_address = "00:1d:94:"
        var encodPW = mPasswordEditText.text.toString()
        var encodcPW = mConfirmPasswordEditText.text.toString()

        // Base64 sends the encode type's own string as pw_encrypted, MD5 sends "hashed", and any
        // other type sends the passwords unchanged with no pw_encrypted key. A null encoding
        // result becomes an empty string.
        val encode: EncodeType = FlavorFactory.flavorInstance.encodeType
        try {
            obj.put("id", mUsernameEditText.text.toString())
            obj.put("mail", mEmailEditText.text.toString())

            // Password and confirmation are encoded the same way, so equal inputs stay equal after
            // encoding.
            when (encode) {
                EncodeType.Base64 -> {
                    obj.put("pw_encrypted", encode.type)
                    encodPW = encodPW.base64Encoded() ?: ""
                    encodcPW = encodcPW.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    obj.put("pw_encrypted", "hashed")
                    encodPW = encodPW.md5Hashed() ?: ""
                    encodcPW = encodcPW.md5Hashed() ?: ""
                }
                else -> {}
            }
            obj.put("passwd", encodPW)
            obj.put("passwd_confirm", encodcPW)

            // Example in default-prefix mode: mac4 "ab", mac5 "cd", mac6 "ef" give the fixed
            // prefix followed by "ab:cd:ef". With a custom prefix all six fields are joined by
            // colons.
            if (!FlavorFactory.flavorInstance.isUsingDefaultMacPrefix) {
                obj.put("mac", "${mMac1.text}:${mMac2.text}:${mMac3.text}:${mMac4.text}:${mMac5.text}:${mMac6.text}")
            } else {
                obj.put("mac", gw_new_user_mac_address + "${mMac4.text}:${mMac5.text}:${mMac6.text}")
            }

            // An empty device name falls back to the VDP type label resource.
            val panelName = if (mDeviceNameEditText.text.toString().isEmpty()) requireActivity().resources.getString(R.string.v2_de_type_vdp) else mDeviceNameEditText.text.toString()
            obj.put("panel_name", panelName)
            obj.put("dealer", "Acme")
            obj.put("panel_type", "security")

        } catch (e: JSONException) {
            // A JSONException is only logged. The request below is still sent with whatever keys
            // were put before the failure.
            Helper.logExecptionStackTrace(e)
        }
        // Sends the camera registration. Success and error handling live in the listener objects,
        // which are given this fragment.
        sendRESTCommand(HomePortalCommands.REGISTER_IPCAM, null, obj,
                DoRegisterIpcamSuccessListener(this, true, this, true), IpcamRegisterErrorListener(this, true, this, true, HomePortalCommands.REGISTER_IPCAM),
                true, null)
    }

    /**
     * GX non-panel request. It always joins all six MAC fields, which initEditTextFields binds on
     * this path, and sends no panel_name, phone or location.
     */
    private fun doRegisterBRPD() {
        val obj = JSONObject()
        var encodPW = mPasswordEditText.text.toString()
        var encodcPW = mConfirmPasswordEditText.text.toString()

        val encode: EncodeType = FlavorFactory.flavorInstance.encodeType
        try {
            obj.put("id", mUsernameEditText.text.toString())
            obj.put("mail", mEmailEditText.text.toString())

            when (encode) {
                EncodeType.Base64 -> {
                    obj.put("pw_encrypted", encode.type)
                    encodPW = encodPW.base64Encoded() ?: ""
                    encodcPW = encodcPW.base64Encoded() ?: ""
                }
                EncodeType.MD5 -> {
                    obj.put("pw_encrypted", "hashed")
                    encodPW = encodPW.md5Hashed() ?: ""
                    encodcPW = encodcPW.md5Hashed() ?: ""
                }
                else -> {}
            }
            obj.put("passwd", encodPW)
            obj.put("passwd_confirm", encodcPW)

            // Uses mMac1 to mMac3 directly. These are bound here because this method is reached
            // only in the GX app with sRegisterNewPanelUser false.
            obj.put("mac", "${mMac1.text}:${mMac2.text}:${mMac3.text}:${mMac4.text}:${mMac5.text}:${mMac6.text}")

            obj.put("dealer", "Acme")
            obj.put("panel_type", "security")

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // Uses the panel register command but its own BRPD success and error listeners.
        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, obj,
            DoRegisterBrpdSuccessListener(this, true, this, true), DoRegisterBrpdErrorListener(this, true, this, true, HomePortalCommands.REGISTER_PANEL),
            true, null)
    }

    /**
     * Builds the panel registration from the single-page fields, or in the paged flow from
     * mRegisterUser, then sends it with the panel listeners.
     */
    private fun doRegisterPanel() {
        val obj = JSONObject()
        val gw_new_user_mac_address = "00:1d:94:"

        if (!FlavorFactory.flavorInstance.isShowBlaupunktFirstTimeRegistration) {
            var encodPW = mPasswordEditText.text.toString()
            var encodcPW = mConfirmPasswordEditText.text.toString()

            val encode: EncodeType = FlavorFactory.flavorInstance.encodeType
            try {
                obj.put("id", mUsernameEditText.text.toString())
                obj.put("mail", mEmailEditText.text.toString())

                when (encode) {
                    EncodeType.Base64 -> {
                        obj.put("pw_encrypted", encode.type)
                        encodPW = encodPW.base64Encoded() ?: ""
                        encodcPW = encodcPW.base64Encoded() ?: ""
                    }
                    EncodeType.MD5 -> {
                        obj.put("pw_encrypted", "hashed")
                        encodPW = encodPW.md5Hashed() ?: ""
                        encodcPW = encodcPW.md5Hashed() ?: ""
                    }
                    else -> {}
                }
                obj.put("passwd", encodPW)
                obj.put("passwd_confirm", encodcPW)

                if (!FlavorFactory.flavorInstance.isUsingDefaultMacPrefix) {
                    obj.put("mac", "${mMac1.text}:${mMac2.text}:${mMac3.text}:${mMac4.text}:${mMac5.text}:${mMac6.text}")
                } else {
                    obj.put("mac", gw_new_user_mac_address + "${mMac4.text}:${mMac5.text}:${mMac6.text}")
                }

                obj.put("panel_name", mDeviceNameEditText.text.toString())
                obj.put("panel_type", "security")
                // Flavors with the locked phone block send the locked code's code, or an empty
                // string when none is locked, with the dedicated phone field. Others send
                // mCountryCode and the generic phone field.
                if (FlavorFactory.flavorInstance.isShowPhoneNumber_ntact) {
                    obj.put("country_code", FlavorFactory.flavorInstance.lockCountryCode?.code ?: "")
                    obj.put("phone", mPhoneNumberEditText.text.toString())
                } else {
                    obj.put("country_code", mCountryCode)
                    obj.put("phone", mPhoneEditText.text.toString())
                }

                if (FlavorFactory.flavorInstance.isShowTimeZone)
                    // Sent only when the spinner is shown. The selected display text is mapped to
                    // a raw value by TimeZoneHelper.
                    obj.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))
                if (FlavorFactory.flavorInstance.isShowFullName) {
                    obj.put("first_name", mFirstNameEditText.text.toString())
                    obj.put("last_name", mLastNameEditText.text.toString())
                }
                if (FlavorFactory.flavorInstance.isShowPanelLocation) {
                    obj.put("address", mPanelStreetAddressEditText.text.toString())
                    obj.put("address2", mPanelStreetAddressSecondEditText.text.toString())
                    obj.put("city", mPanelCityEditText.text.toString())
                    obj.put("state", StateHelper.mapStateToShortForm(mPanelStateSpinner.selectedItem.toString()))
                    obj.put("zipcode", mPanelZipCodeEditText.text.toString())
                }
                // Only one flavor class adds syncPanelAddrTZ set to "1".
                if (FlavorFactory.flavorInstance is FlavorNTactFlavor) {
                    obj.put("syncPanelAddrTZ", "1")
                }

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        } else {
            // Paged flow: every value comes from mRegisterUser instead of the views. That object
            // gets its country code, language and notice from listeners in this file, and its
            // other fields from outside this file.
            var encodPW = mRegisterUser!!.mUserPW
            var encodcPW = mRegisterUser!!.mUserConfirmPW

            val encode: EncodeType = FlavorFactory.flavorInstance.encodeType
            try {
                obj.put("id", mRegisterUser!!.mUserID)

                when (encode) {
                    EncodeType.Base64 -> {
                        obj.put("pw_encrypted", encode.type)
                        encodPW = encodPW.base64Encoded() ?: ""
                        encodcPW = encodcPW.base64Encoded() ?: ""
                    }
                    EncodeType.MD5 -> {
                        obj.put("pw_encrypted", "hashed")
                        encodPW = encodPW.md5Hashed() ?: ""
                        encodcPW = encodcPW.md5Hashed() ?: ""
                    }
                    else -> {}
                }
                obj.put("passwd", encodPW)
                obj.put("passwd_confirm", encodcPW)

                obj.put("mail", mRegisterUser!!.mEmail)
                obj.put("country_code", mRegisterUser!!.mCountryCode)
                obj.put("phone", mRegisterUser!!.mMobile)
                obj.put("landline", mRegisterUser!!.mLandline)
                obj.put("first_name", mRegisterUser!!.mFirstName)
                obj.put("last_name", mRegisterUser!!.mLastName)
                obj.put("address", mRegisterUser!!.mStreetAddress)
                obj.put("state", mRegisterUser!!.mState)
                obj.put("zipcode", mRegisterUser!!.mZipCode)

                // This flow always uses the fixed prefix plus the three MAC parts stored on
                // mRegisterUser.
                obj.put("mac", gw_new_user_mac_address + "${mRegisterUser!!.mMac4}:${mRegisterUser!!.mMac5}:${mRegisterUser!!.mMac6}")

                obj.put("panel_name", mRegisterUser!!.mPanelName)
                obj.put("language", mRegisterUser!!.mLanguage.value)
                // Sends "1" or "0" only if the notice box was toggled. Otherwise it sends
                // RegisterUser's starting value.
                obj.put("allow_receive_message", mRegisterUser!!.mNotice)
                obj.put("panel_type", "security")

            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        // Both flows send the same command with the same listener types.
        sendRESTCommand(HomePortalCommands.REGISTER_PANEL, null, obj,
                PanelRegisterResponseListener(this, true, this, true), PanelRegisterErrorListener(this, true, this, true, HomePortalCommands.REGISTER_PANEL), true, null)
    }

    /**
     * Sends only the typed user ID. The calls on this path pass false where the register calls
     * pass true.
     */
    private fun doCheckUserID() {
        val obj = JSONObject()
        try {
            obj.put("id", mUsernameEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(HomePortalCommands.REGISTER_CHECK_USER_ID, null, obj,
            DoCheckUserIdSuccessListener(this, false, this, false), DoCheckUserIdErrorListener(this, false, this, false, HomePortalCommands.REGISTER_CHECK_USER_ID),
            false, null)
    }

    /**
     * Kept so the cancel item can be found again after the menu is inflated.
     */
    private var mMenuItemCancelButton: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_cancel_button, menu)
        // The cancel item id comes from the com.garlenex.homeportal.us R class, so
        // menu_cancel_button must use that same id.
        mMenuItemCancelButton = menu!!.findItem(com.garlenex.homeportal.us.R.id.cancel_button)
        mMenuItemCancelButton?.let {
            it.isVisible = true
        }
    }

    /**
     * Handles only the cancel item, which opens the exit dialog. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            com.garlenex.homeportal.us.R.id.cancel_button -> {
                showExitWizardDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Asks whether to leave the wizard. Yes finishes the host activity. There is no negative
     * button, so the dialog closes only by dismissal.
     */
    private fun showExitWizardDialog() {
        AlertDialog.Builder(context).run {
            setTitle("")
            setMessage(R.string.v2_wifi_wizard_exit_alert)
            setPositiveButton(R.string.v2_yes) { _, _ -> requireActivity().finish()
            }
            create()
        }.also {
            // The created dialog is added to mDialogs, which comes from CommandFragment.
            mDialogs.add(it)
        }.show()
    }

    companion object {
        /**
         * Takes no arguments. All state is built in onCreateView.
         */
        fun newInstance(): RegisterUserFragment2 {
            return RegisterUserFragment2()
        }
    }
}
