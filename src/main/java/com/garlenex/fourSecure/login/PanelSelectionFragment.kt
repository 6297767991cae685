/*
 * Shows the signed-in user's panels in a two-column grid and logs the user into the panel they
 * tap. onResume fetches user info and the panel list over REST. doLogin posts the chosen panel's
 * mac, and the response listener copies the returned token and panel settings into GlobalInfo
 * before startMainActivity opens the main screen, either directly or after a provisioning request.
 * The inner PanelListAdapter draws each panel and offers per-panel dialogs for favorite, custom
 * image, rename and delete. Camera or gallery results return to onActivityResult, which saves a
 * scaled image under FILE_PATH; getStateDrawables later reads it back under the same user-and-mac
 * file name.
 */
package com.garlenex.fourSecure.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.http.AndroidHttpClient
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.BackPressedFragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingData
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB.GeoFencingDatabaseHandler
import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfoActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.BitmapUtils
import com.garlenex.fourSecure.helpers.CircleTransform
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LevelType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.register.RegisterUserActivity
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as a back-press handler and a token-expiration listener, so both the back key and an
 * expired token lead out of this screen.
 */
class PanelSelectionFragment : CommandFragment(),BackPressedFragment, CommandFragment.TokenExpirationListener {
    /**
     * These view references are assigned in onCreateView through initUi, except
     * mPanelRecyclerView, which is assigned only when initPanelRecyclerView runs.
     */
    private lateinit var mPanelRecyclerView: RecyclerView
    private lateinit var mRootView: View
    private lateinit var mUserAvatarImageView: ImageView
    private lateinit var mNameTextView: TextView
    private lateinit var mLogoutImageView: ImageView
    private lateinit var mAddPanelImageView: ImageView
    private lateinit var mUserHeader:View

    /**
     * Stays null until initPanelRecyclerView creates it; onActivityResult and
     * showDeleteConfirmDialog dereference it with !!, so they require that method to have run
     * first.
     */
    internal var mPanelsAdapter: PanelListAdapter? = null

    /**
     * The adapter is built on this same list instance, so changes made here are what the grid
     * displays once the adapter is notified.
     */
    internal val mPanelsInfo = arrayListOf<PanelInfo>()

    /**
     * Starts empty and is handed to UserInfoActivity as the "avatar_url" extra when the user
     * header is tapped.
     */
    internal var mAvatarURL: String = ""


    /**
     * Registers this fragment for token-expiration callbacks before building the views; the panel
     * grid itself is not set up here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        addUniqueTokenExpirationListener(this)

        mRootView = inflater.inflate(R.layout.fragment_panel_selection, container, false)

        initUi()

        return mRootView
    }

    /**
     * Both requests run on every resume, so the user info and panel list are fetched again after
     * returning from registration or the user info screen; neither request waits for the other.
     */
    override fun onResume() {
        super.onResume()

        doGetUserInfo()
        doGetPanelsPanels()
    }

    /**
     * Finds the header views and attaches the click handlers for the user header, logout and
     * add-panel buttons.
     */
    private fun initUi() {
        mUserHeader= mRootView.findViewById(R.id.user_header)

        mUserHeader.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // The avatar URL is read at click time, so the extra carries whatever value
                // mAvatarURL holds when the header is tapped.
                var intent= UserInfoActivity.newIntent(context)
                intent.putExtra("avatar_url",mAvatarURL)

                startNewActivity(false, intent)
            }
        })

        mUserAvatarImageView = mRootView.findViewById(R.id.avatar_imageView)
        mNameTextView = mRootView.findViewById(R.id.name_text_view)
        mLogoutImageView = mRootView.findViewById(R.id.logout_image_view)
        mLogoutImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Logout asks for confirmation through the same exit dialog used by the back key.
                UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
            }
        })

        mAddPanelImageView = mRootView.findViewById(R.id.add_panel_image_view)
        mAddPanelImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens registration in panel mode; once it returns, onResume fetches the panel
                // list again.
                startNewActivity(
                        false,
                        RegisterUserActivity.newIntent(context,
                                RegisterUserActivity.RegisterUserEntry.PANEL_SELECTION,
                                RegisterUserActivity.RegisterType.PANEL
                        )
                )
            }
        })
    }

    /**
     * An expired token logs the user out through UIHelper with no further arguments.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    /**
     * The back key does not leave directly; it shows the confirm-exit dialog first.
     */
    override fun onBackKeyPressed() {
        UIHelper.showConfirmExitDialog(activity as SingleFragmentActivity)
    }

    /**
     * Gets a bitmap either from the camera's "data" extra or by loading the gallery URI through
     * MediaStore, then applies it to the panel whose mac the adapter has selected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bitmap = AtomicReference<Bitmap?>(null)

        // A cancelled capture, or one with no extras, leaves the bitmap null, and nothing further
        // happens.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            data?.extras?.let {
                bitmap.set(it.get("data") as Bitmap)
            }

        } else if (requestCode == REQUEST_GALLERY_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                try {
                    // If the URI cannot be read, the IOException is logged and the bitmap stays
                    // null, so nothing is saved.
                    bitmap.set(MediaStore.Images.Media.getBitmap(context.contentResolver, uri))
                } catch (e: IOException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
        }

        if (bitmap.get() != null) {
            // selectedPanelPosition is -1 when no item matches the selected mac;
            // findViewByPosition then returns null, as it also does for an item scrolled off
            // screen, and the image is dropped.
            val panelItemView = mPanelRecyclerView.layoutManager!!.findViewByPosition(mPanelsAdapter!!.selectedPanelPosition)
            val iconImageView = panelItemView?.findViewById<ImageView>(R.id.panel_icon_image_view)

            if(iconImageView!=null) {
                // The bitmap is scaled to the icon view's current on-screen size, so the saved
                // file matches the tile it replaces.
                val bitmapClone = BitmapUtils.getScaleBitmap(bitmap.get()!!, iconImageView.width, iconImageView.height)

                // The file name comes from FILE_NAME_FORMAT, so user "u1" and mac "AA" give
                // "u1_AA.jpg" under FILE_PATH, the same path getStateDrawables checks.
                BitmapUtils.saveToStorage(bitmapClone, FILE_PATH, String.format(FILE_NAME_FORMAT, GlobalInfo.sUserID, mPanelsAdapter!!.selectedPanelMac),
                        PanelSelectionFragmentOnActivityResultInlinedLetLambda1(bitmapClone, iconImageView, this, bitmap))
            }
        }
    }

    /**
     * Sets up a vertical grid with two columns whose adapter wraps mPanelsInfo by reference.
     */
    internal fun initPanelRecyclerView() {
        mPanelRecyclerView = mRootView.findViewById(R.id.panel_list)
        mPanelRecyclerView.setHasFixedSize(true)

        mPanelRecyclerView.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)

        mPanelsAdapter = PanelListAdapter(mPanelsInfo)
        mPanelRecyclerView.adapter = mPanelsAdapter
    }

    /**
     * Requests the panel list with the current token and an empty JSON body; the response and
     * error objects passed here handle the result.
     */
    internal fun doGetPanelsPanels() {
        val command = HomePortalCommands.PANELS_PANELS_GET
        val param = JSONObject()
        sendRESTCommand(command, GlobalInfo.sToken, param, PanelSelectionFragmentDoGetPanelsPanelsClosure(this, true, this, true),
                PanelSelectionFragmentDoGetPanelsPanelsClosure2(this, true, command, this, true, command), true, null)
    }

    /**
     * Requests the user's own info with the current token and an empty body; the response and
     * error objects passed here handle the result.
     */
    private fun doGetUserInfo() {
        val command = HomePortalCommands.USER_INFO
        val param = JSONObject()
        sendRESTCommand(command, GlobalInfo.sToken, param, PanelSelectionFragmentDoGetUserInfoClosure(this, true, this, true),
                PanelSelectionFragmentDoGetUserInfoClosure2(this, true, command, this, true, command), true, null)
    }

    /**
     * The name shown comes from GlobalInfo.sUserInfo rather than from the argument, which supplies
     * only the avatar URL.
     */
    internal fun updateUserInfoViews(avatarURL: String) {
        mNameTextView.text = GlobalInfo.sUserInfo.mUserID

        // A blank URL becomes null, so Picasso makes no request and the placeholder stays; a
        // failed load shows the same no-picture icon.
        val creator=Picasso.with(context).load(avatarURL.takeIf { it.isNotBlank() })
                .placeholder(R.drawable.icon_group_no_pic)
                .error(R.drawable.icon_group_no_pic)
                .centerCrop()
                .transform(CircleTransform())

        // The avatar is resized to the image view's current measured width and height before it is
        // cropped into a circle.
        creator.resize(mUserAvatarImageView.width,mUserAvatarImageView.height)
                .into(mUserAvatarImageView)
    }

    /**
     * Stores the panel's name and type globally before posting its mac; after a successful login
     * sPanelType is replaced by the response's "type" value, or by an empty string when that field
     * is absent.
     */
    internal fun doLogin(panelInfo: PanelInfo) {
        GlobalInfo.sPanelName = panelInfo.name
        GlobalInfo.sPanelType = panelInfo.type
        val command = HomePortalCommands.PANELS_PANEL_POST
        val param = JSONObject()
        param.put("mac", panelInfo.mac)
        sendRESTCommand(command, GlobalInfo.sToken, param, AUTH_LOGINResponseListener(this, true),
                AUTH_LOGINErrorListener(this, true, command), true, null)
    }

    /**
     * Handles a successful panel login: stores the returned token and panel attributes in
     * GlobalInfo, syncs local geofencing data, then continues to startMainActivity.
     */
    private inner class AUTH_LOGINResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        private val LEVEL_NORMAL = "9"
        private val LEVEL_MANAGER = "0"


        /**
         * Nothing happens unless the server check passes and the body carries a "token" field; no
         * error is shown for a missing token.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (responseJsonObject.has("token")) {
                    try {
                        // The new token replaces the one in GlobalInfo, so later requests such as
                        // doGetPanelProvision send it.
                        GlobalInfo.sToken = responseJsonObject.getString("token")

                        // getJSONObject and getString throw JSONException when a key is missing;
                        // the catch at the end then skips every later step, including
                        // startMainActivity.
                        val dataJSONObject = responseJsonObject.getJSONObject("data")

                        val isMasterString = dataJSONObject.getString("master")
                        // Only the exact string "1" makes the user a master; any other value sets
                        // the flag to false.
                        GlobalInfo.sIsMasterUser = isMasterString == "1"
                        GlobalInfo.sXML_Version = dataJSONObject.getString("xml_version").toInt()
                        GlobalInfo.sUserID = dataJSONObject.getString("id")
                        GlobalInfo.sMacID = dataJSONObject.getString("mac")
                        // The master mac is set to the same mac that was just logged into.
                        GlobalInfo.sMasterMacID = GlobalInfo.sMacID
                        GlobalInfo.sId = dataJSONObject.getString("user_id")

                        if (dataJSONObject.has("ipcam_view_time"))
                            GlobalInfo.sIpcamViewTime = dataJSONObject.getString("ipcam_view_time")

                        // Only level "9" changes the global level, setting it to Normal; other
                        // values leave the previous setting untouched.
                        if (!dataJSONObject.isNull("level")) {
                            val level = dataJSONObject.getString("level")
                            if (level == LEVEL_NORMAL) {
                                GlobalInfo.sSecomUserLevel = LevelType.Normal
                            }
                        }

                        if (dataJSONObject.has("temperature_format"))
                            GlobalInfo.sTempertureFormat = dataJSONObject.getString("temperature_format")

                        if (dataJSONObject.has("weight_format"))
                            GlobalInfo.sWeightFormat = dataJSONObject.getString("weight_format")

                        // The websocket receiver's topic is taken from this login, so this key is
                        // required for the login to finish.
                        val wsTopic = dataJSONObject.getString("ws_topic")
                        WebsocketReceiver.getInstance().setTopic(wsTopic)


                        val sharedPreferencesHelper = SharedPreferencesHelper(context)
                        // Stores the logged-in panel's mac in shared preferences under the user's
                        // ID.
                        sharedPreferencesHelper.putPanelMacByUserID(GlobalInfo.sUserID, dataJSONObject.getString("mac"))
                        val fwVersionString = dataJSONObject.getString("fw_version")


                        if (dataJSONObject.has("security")) {
                            GlobalInfo.sSecurity = dataJSONObject.getString("security")
                        }
                        if (dataJSONObject.has("pers")) {
                            GlobalInfo.sPers = dataJSONObject.getString("pers")
                        }
                        if (dataJSONObject.has("medical")) {
                            GlobalInfo.sMedical = dataJSONObject.getString("medical")
                        }


                        // The geofencing block runs only for flavors that support it; it parses
                        // the method and the fence geometry, then syncs the local geofencing
                        // table.
                        if (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
                            var longitude: Float = 0f
                            var latitude: Float = 0f
                            var radius: Float = 0f
                            var device: Int = 1
                            var hasGeoData: Boolean = true

                            // The method defaults to 1 when "geo_fencing" is absent or empty; for
                            // example "2" gives 2.
                            if (dataJSONObject.has("geo_fencing") && dataJSONObject.getString("geo_fencing").length > 0) {
                                device = dataJSONObject.getString("geo_fencing").toInt()
                            }


                            // Each of longitude, latitude and radius must be present and
                            // non-empty; if one is missing, hasGeoData becomes false, but the
                            // others are still parsed and stored globally.
                            if (dataJSONObject.has("geo_fencing_info")) {
                                val geoFencingInfo = dataJSONObject.getJSONObject("geo_fencing_info")

                                if (geoFencingInfo.has("longitude") && geoFencingInfo.getString("longitude").length > 0) {
                                    longitude = geoFencingInfo.getString("longitude").toFloat()
                                    GlobalInfo.sGeoFencingLong = longitude
                                } else {
                                    hasGeoData = false
                                }

                                if (geoFencingInfo.has("latitude") && geoFencingInfo.getString("latitude").length > 0) {
                                    latitude = geoFencingInfo.getString("latitude").toFloat()
                                    GlobalInfo.sGeoFencingLat = latitude
                                } else {
                                    hasGeoData = false
                                }

                                if (geoFencingInfo.has("radius") && geoFencingInfo.getString("radius").length > 0) {
                                    radius = geoFencingInfo.getString("radius").toFloat()
                                    GlobalInfo.sGeoFencingRadius = radius
                                } else {
                                    hasGeoData = false
                                }

                            } else {
                                hasGeoData = false
                            }

                            // Values 1 to 3 pass through unchanged, and any other parsed number
                            // falls back to 1; for example "5" gives method 1.
                            when (device) {
                                1 -> GlobalInfo.sGeofencingMethod = 1

                                2 -> GlobalInfo.sGeofencingMethod = 2

                                3 -> GlobalInfo.sGeofencingMethod = 3

                                else -> {
                                    GlobalInfo.sGeofencingMethod = 1
                                }
                            }

                            GlobalInfo.sGeofencingDataReady = hasGeoData


                            // The local table is touched only when all three geometry values were
                            // present.
                            if(GlobalInfo.sGeofencingDataReady) {
                                val geoFencingDatabaseHandler = GeoFencingDatabaseHandler(context)
                                var geoFencingData=geoFencingDatabaseHandler.getGeoDatasByUserId(GlobalInfo.sUserID)

                                // When the user has no stored row, one is built from the values
                                // just parsed and added before its enable flag is read.
                                if(geoFencingData==null){
                                    geoFencingData=GeoFencingData(GlobalInfo.sUserID,
                                            GlobalInfo.sMacID,
                                            GlobalInfo.sUserID,
                                            latitude,
                                            longitude,
                                            radius,
                                            0,
                                            GlobalInfo.sGeofencingMethod,
                                            0)

                                    geoFencingDatabaseHandler.addGeofencing(geoFencingData)
                                }


                                // The enable flag comes from the stored row, so turning geofencing
                                // on or off is a local setting that this login does not overwrite.
                                GlobalInfo.sEnableGeoFencing=geoFencingData.isEnable==1

                                // For an enabled row, the stored method and geometry are replaced
                                // with the server's values and saved again through addGeofencing.
                                if(GlobalInfo.sEnableGeoFencing){
                                    geoFencingData.method = GlobalInfo.sGeofencingMethod
                                    geoFencingData.lat = latitude
                                    geoFencingData.long = longitude
                                    geoFencingData.radius = radius

                                    geoFencingDatabaseHandler.addGeofencing(geoFencingData)
                                }
                            }
                        }


                        // 該值可能沒有帶回來
                        GlobalInfo.sPanelType = dataJSONObject.optString("type", "")


                        // This line is reached only if every required key parsed, so a partial
                        // response never opens the main screen.
                        startMainActivity(fwVersionString)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
            }
        }
    }

    /**
     * Handles a failed panel login: offers to switch to LAN when there is no connection and the
     * flavor allows it, otherwise logs the server's error code and message.
     */
    internal inner class AUTH_LOGINErrorListener(private val outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val panelSelectionFragment = referencedFragment as PanelSelectionFragment

            // The LAN dialog cannot be cancelled, so the user must press OK; it is added to
            // mDialogs along with the fragment's other dialogs.
            if (volleyError is NoConnectionError && FlavorFactory.getFlavorInstance().shouldShowLanScanFragment()) {
                val builder = AlertDialog.Builder(panelSelectionFragment.context)
                builder.setTitle("")
                builder.setMessage(R.string.v2_mg_switch_to_lan_before_login)
                builder.setPositiveButton(R.string.v2_ok, PanelSelectionFragmentAUTHLOGINErrorListenerOnErrorExecuteClosure)


                val alertDialog = builder.create()

                alertDialog.setCancelable(false)

                panelSelectionFragment.mDialogs.add(alertDialog)

                alertDialog.show()
            } else if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        // The error bytes are decoded with the platform default charset and read
                        // by Gson as a generic map.
                        val json = String(volleyError.networkResponse.data)
                        val errorHashMap = Gson().fromJson(json, Map::class.java)
                        if (errorHashMap != null && errorHashMap.containsKey("code")) {
                            val errorCode = errorHashMap.get("code") as String
                            val errorMessage = errorHashMap.get("message") as String

                            // The code and message are only logged here; the user sees nothing
                            // beyond what the base listener does.
                            LogUtils.e("climax.4secure", "[PanelSelectionFragment] doLogin(), code = $errorCode, message = $errorMessage")
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        LogUtils.e("climax.4secure", "[PanelSelectionFragment] doLogin(), error = ${e.printStackTrace()}")
                    }

                }
            }
        }
    }


    /**
     * With the feature plan enabled, provisioning is fetched first; otherwise MainActivity opens
     * in a fresh task that clears this one, so back does not return here.
     */
    private fun startMainActivity(fwVersionString: String) {
        val enableFeaturePlan = FlavorFactory.getFlavorInstance().isEnableFeaturePlan
        if (enableFeaturePlan)
            doGetPanelProvision(fwVersionString)
        else if (!enableFeaturePlan) {
            val intent = MainActivity.newIntentForLogin(context, fwVersionString)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startNewActivity(true, intent)
        }
    }


    /**
     * Sends the provisioning request with the token set by the login; the firmware version string
     * goes to the response handler so the next screen can still receive it.
     */
    private fun doGetPanelProvision(fwVersionString: String) {
        val command = HomePortalCommands.PANEL_PROVISION_GET
        val param = JSONObject()
        sendRESTCommand(command, GlobalInfo.sToken, param, PanelSelectionFragmentDoGetPanelProvisionClosure(this, fwVersionString, true, this, true),
                PanelSelectionFragmentDoGetPanelProvisionClosure2(this, true, command, this, true, command), true, null)
    }

    /**
     * All fields are kept as strings; "1" in master or favorite means true, and type selects the
     * default icon.
     */
    data class PanelInfo(val mac: String, val name: String, val xmlVersion: String, val master:String, val favorite: String, val type: String)

    /**
     * Draws each panel as a tile with a pressed-state icon, a favorite marker and an options area,
     * and runs the favorite, image, rename and delete actions for it.
     */
    inner class PanelListAdapter(items: ArrayList<PanelInfo>) :
            RecyclerView.Adapter<PanelListAdapter.PanelViewHolder>() {
        internal val TEXT_MAXIMUM_LENGTH = 30
        /**
         * Any panel type that begins with this prefix gets the Z-series icon.
         */
        private val Z_SERIES_PREFIX = "Z"

        /**
         * The same list instance as the fragment's mPanelsInfo, not a copy.
         */
        private val items:ArrayList<PanelInfo>
        val fragment get() = this@PanelSelectionFragment

        /**
         * Stays null until assigned; selectedPanelMac and selectedPanelPosition both read it.
         */
        internal var mSelectedPanelMac: String? = null

        /**
         * The inflater is created on first use, not when the adapter is constructed.
         */
        private val mLayoutInflater: LayoutInflater by lazy(PanelSelectionFragmentPanelListAdapterMLayoutInflaterClosure2(this))

        val selectedPanelMac: String?
            get() = mSelectedPanelMac

        /**
         * Scans the list for the selected mac and returns its index; with items [A, B] and B
         * selected it returns 1, and with no match or a null selection it returns -1.
         */
        val selectedPanelPosition: Int
            get() {
                for ((i, item) in items.withIndex()) {
                    if (item.mac == mSelectedPanelMac)
                        return i
                }

                return -1
            }

        init {
            this.items = items
        }

        /**
         * Every tile uses the same item layout; viewType is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelViewHolder {
            val view = mLayoutInflater.inflate(R.layout.login_panel_item, parent, false)
            return PanelViewHolder(view)
        }

        /**
         * Binds the name and state icon, clips the icon to its outline, and attaches click
         * handlers that receive this panel's info.
         */
        override fun onBindViewHolder(holder: PanelViewHolder, position: Int) {
            val panelInfo = items[position]
            holder.mPanelNameTextView.text = panelInfo.name

            holder.mPanelIconImageView.clipToOutline = true
            holder.mPanelIconImageView.setImageDrawable(getStateDrawables(panelInfo))
            holder.mPanelIconImageView.setOnClickListener(PanelSelectionFragmentPanelListAdapterOnBindViewHolderInlinedLetLambda1(this, panelInfo))

            // The favorite marker is shown only when favorite is exactly "1".
            holder.mPanelFavoriteIconImageView.visibility = when (panelInfo.favorite) {
                "1" -> View.VISIBLE
                else -> View.GONE
            }

            holder.mPanelOptionsBlock.setOnClickListener(PanelSelectionFragmentPanelListAdapterOnBindViewHolderClosure2(this, panelInfo))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Prefers the user's saved image for this panel and otherwise falls back to a built-in
         * icon chosen by type, pairing each with a pressed variant.
         */
        private fun getStateDrawables(panelInfo: PanelInfo): StateListDrawable {
            val stateListDrawable = StateListDrawable()

            var stateDrawable: Drawable? = null
            var normalDrawable: Drawable? = null

            val file = File(FILE_PATH, String.format(FILE_NAME_FORMAT, GlobalInfo.sUserID, panelInfo.mac))
            // For a saved image, the pressed variant is the same bitmap at alpha 153 (255 × 0.6).
            if (file.exists()) {
                val bitmap = BitmapUtils.loadFromStorage(file)
                if (bitmap != null) {
                    normalDrawable = BitmapDrawable(context.getResources(), bitmap)

                    val stateBitmap = BitmapUtils.getTransparentBitmap(bitmap, (255 * 0.6).toInt())

                    if (stateBitmap != null)
                        stateDrawable = BitmapDrawable(context.getResources(), stateBitmap)
                }
            } else {
                // Types other than H, M, VDP, VL or a Z prefix keep the security gateway icons.
                var stateImageId = R.drawable.btn_security_gateway_pressed
                var imageId = R.drawable.btn_security_gateway
                if (panelInfo.type == "H") {
                    stateImageId = R.drawable.btn_new_panel_pressed
                    imageId = R.drawable.btn_new_panel
                } else if (panelInfo.type == "M") {
                    stateImageId = R.drawable.btn_new_panel_m_pressed
                    imageId = R.drawable.btn_new_panel_m
                } else if (panelInfo.type == "VDP") {
                    stateImageId = R.drawable.btn_new_vdp_pressed
                    imageId = R.drawable.btn_new_vdp
                } else if (panelInfo.type == "VL") {
                    stateImageId = R.drawable.btn_new_vl_pressed
                    imageId = R.drawable.btn_new_vl
                } else if (panelInfo.type.startsWith(Z_SERIES_PREFIX)) {
                    stateImageId = R.drawable.btn_new_z_1_pressed
                    imageId = R.drawable.btn_new_z_1
                }

                stateDrawable = ContextCompat.getDrawable(context, stateImageId)
                normalDrawable = ContextCompat.getDrawable(context, imageId)
            }

            // StateListDrawable uses the first state that matches, so the pressed entry must come
            // before the empty catch-all set or it would never show.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), stateDrawable)
            stateListDrawable.addState(IntArray(0), normalDrawable)

            return stateListDrawable
        }

        /**
         * Builds the option list in order: the favorite toggle, change image, rename only for
         * master panels, then delete; the delete entry is third when rename is absent and fourth
         * when it is present.
         */
        internal fun showPanelOptionsDialog(panelInfo: PanelInfo) {
            val options = arrayListOf<String>()

            val favoriteString = when (panelInfo.favorite) {
                "1" -> getString(R.string.v2_samp_reset_favorite)

                else -> getString(R.string.v2_samp_set_favorite)
            }
            options.add(favoriteString)

            options.add(getString(R.string.v2_setting_change_image))

            if (panelInfo.master == "1")
                options.add(getString(R.string.v2_rename))

            options.add(getString(R.string.v2_delete))

            val optionsArray = options.toTypedArray()

            val listOptionsDialog = AlertDialog.Builder(context)

            val dialogTitle = mLayoutInflater.inflate(R.layout.dialog_panel_options_title, null, false)
            val titleTextView = dialogTitle.findViewById<TextView>(R.id.alertTitle)
            titleTextView.text = panelInfo.name
            listOptionsDialog.setCustomTitle(dialogTitle)

            // The click handler receives both the panel and the options list that was offered.
            listOptionsDialog.setItems(optionsArray, PanelSelectionFragmentPanelListAdapterShowPanelOptionsDialogInlinedApplyLambda1(this, panelInfo, options))

            val optionsAlertDialog = listOptionsDialog.create()
            optionsAlertDialog.setCancelable(true)
            optionsAlertDialog.setCanceledOnTouchOutside(true)
            // The dialog can be dismissed by back or by an outside touch, and is kept in mDialogs
            // like the fragment's other dialogs.
            mDialogs.add(optionsAlertDialog)
            optionsAlertDialog.show()
        }


        /**
         * Posts the mac with value "1" to set a favorite or "0" to clear it.
         */
        internal fun doPostPanelsFavorite(panelMac: String, enable: Boolean) {
            val command = HomePortalCommands.PANELS_FAVORITE_POST
            val param = JSONObject()
            param.put("mac", panelMac)

            val value = if (enable) "1" else "0"

            param.put("value", value)
            this@PanelSelectionFragment.sendRESTCommand(command, GlobalInfo.sToken, param, PanelSelectionFragmentPanelListAdapterDoPostPanelsFavoriteClosure(this, true, this@PanelSelectionFragment, true),
                    PanelSelectionFragmentPanelListAdapterDoPostPanelsFavoriteClosure2(this, true, command, this@PanelSelectionFragment, true, command), true, null)
        }

        /**
         * Offers two choices, taking a photo or picking from the gallery; the handler gets the
         * builder, the options and this adapter.
         */
        internal fun showChangeImageOptionsDialog() {
            val changeImageDialog = AlertDialog.Builder(context)

            val options = arrayListOf<String>()
            options.add(UIHelper.getResString(R.string.v2_ha_room_take_a_photo))
            options.add(UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery))

            val optionsArray = options.toTypedArray()

            changeImageDialog.setItems(optionsArray, PanelSelectionFragmentPanelListAdapterShowChangeImageOptionsDialogInlinedApplyLambda1(changeImageDialog, options, this))

            val changeImageAlertDialog = changeImageDialog.create()
            changeImageAlertDialog.setCancelable(true)
            changeImageAlertDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(changeImageAlertDialog)
            changeImageAlertDialog.show()
        }

        /**
         * If no installed app handles image capture, nothing happens; otherwise the result returns
         * to this fragment's onActivityResult with REQUEST_CAMERA.
         */
        internal fun dispatchTakePictureIntent() {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(context.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }

        /**
         * Opens a chooser for any image type with an empty title; the result returns with
         * REQUEST_GALLERY_PICTURE.
         */
        internal fun sendGalleryIntent() {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, ""), REQUEST_GALLERY_PICTURE)
        }

        /**
         * The submit button is registered without a listener; the show listener is given the
         * dialog, its root view and the panel.
         */
        internal fun showEditPanelNameDialog(panelInfo: PanelInfo) {
            val rootView = mLayoutInflater.inflate(R.layout.dialog_edit_panel_name, null, false)

            val buildDialog = AlertDialog.Builder(context)
            buildDialog.setView(rootView)
            buildDialog.setPositiveButton(R.string.v2_submit, null)
            buildDialog.setNegativeButton(R.string.v2_cancel, PanelSelectionFragmentPanelListAdapterShowEditPanelNameDialogDialogClosure1x1)

            val addRoomDialog = buildDialog.create()
            addRoomDialog.setOnShowListener(PanelSelectionFragmentPanelListAdapterShowEditPanelNameDialogClosure(this, rootView, panelInfo, addRoomDialog))

            addRoomDialog.setCancelable(true)
            addRoomDialog.setCanceledOnTouchOutside(true)
            mDialogs.add(addRoomDialog)
            addRoomDialog.show()
        }

        /**
         * The body uses the mac itself as the key, so mac "AA" renamed to "Home" sends
         * {"AA":"Home"}.
         */
        internal fun doPutPanelsPanelNames(mac: String, panelName: String) {
            val command = HomePortalCommands.PANELS_PANEL_NAMES_PUT
            val param = JSONObject()
            try {
                param.put(mac, panelName)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            this@PanelSelectionFragment.sendRESTCommand(command, GlobalInfo.sToken, param, PanelSelectionFragmentPanelListAdapterDoPutPanelsPanelNamesClosure(this, panelName, this@PanelSelectionFragment, true),
                    PanelSelectionFragmentPanelListAdapterDoPutPanelsPanelNamesClosure2(this, command, this@PanelSelectionFragment, true, command), true, null)
        }

        /**
         * The warning depends on the list: a single panel gets the all-bindings warning, a master
         * panel the master-account warning, otherwise only the plain confirmation; the panel name
         * is always appended.
         */
        internal fun showDeleteConfirmDialog(panelInfo: PanelInfo) {
            val builder = AlertDialog.Builder(context)

            var msgStr: String


            msgStr = if(mPanelsAdapter!!.getItemCount()==1){
                getString(R.string.v2_mg_confirm_all_panel_binding_delete)+"\n\n"+getString(R.string.v2_mg_confirm_delete)
            }else{
                if (panelInfo.master == "1"){
                    getString(R.string.v2_mg_confirm_master_account_delete)+"\n\n"+getString(R.string.v2_mg_confirm_delete)
                }else{
                    getString(R.string.v2_mg_confirm_delete)
                }
            }

            msgStr += "\n" + getString(R.string.v2_panel) + ": " + panelInfo.name

            builder.setMessage(msgStr)
            builder.setPositiveButton(R.string.v2_delete, PanelSelectionFragmentPanelListAdapterShowDeleteConfirmDialogInlinedApplyLambda1(this, panelInfo))
            builder.setNegativeButton(R.string.v2_cancel, PanelSelectionFragmentPanelListAdapterShowDeleteConfirmDialogDialogClosure1x2)
            val deleteConfirmDialog = builder.create()
            // The dialog cannot be cancelled by back or an outside touch, so only the two buttons
            // close it.
            deleteConfirmDialog.setCancelable(false)
            deleteConfirmDialog.setCanceledOnTouchOutside(false)
            mDialogs.add(deleteConfirmDialog)
            deleteConfirmDialog.show()
        }

        /**
         * Sends DELETE through a request queue built for this call rather than through
         * sendRESTCommand, with a body like {"mac":["AA"]}.
         */
        internal fun doDeletePanelsPanels(panelInfo: PanelInfo) {
            var userAgent = "volley/0"
            try {
                val packageName = context.packageName
                val info = context.packageManager.getPackageInfo(packageName, 0)
                // The user agent is the package name and version code, for example "pkg/12"; if
                // the package lookup fails it stays "volley/0".
                userAgent = packageName + "/" + info.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
            }

            val stack = OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent))
            val queue = Volley.newRequestQueue(context, stack)

            val stringUrl = HomePortalCommands.commandPrefix + HomePortalCommands.PANELS_PANELS_DELETE
            val jsonBody = JSONObject()
            val jsonArray = JSONArray()
            jsonArray.put(panelInfo.mac)
            jsonBody.put("mac", jsonArray)

            val request = PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure(this, stringUrl, jsonBody, panelInfo, Request.Method.DELETE, stringUrl, jsonBody,
                    PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure2(this, panelInfo),
                    PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure3(this))

            // The command-sent dialog appears before the request is queued, so it is visible while
            // the delete is in progress.
            this@PanelSelectionFragment.showCommandSentDialog()

            queue.add(request)
        }

        /**
         * Clears the stored startup index and deletes this user's saved image for the panel; the
         * rest of the shared preferences stay as they are.
         */
        internal fun deleteLocalData(panelInfo: PanelInfo) {
            val sharedPreferencesHelper = SharedPreferencesHelper(requireContext())
            sharedPreferencesHelper.removeStartupIndex()


            val imagePath = String.format(FILE_NAME_FORMAT, GlobalInfo.sUserID, panelInfo.mac)

            BitmapUtils.deleteFromStorage(FILE_PATH, imagePath)
        }

        /**
         * Holds the four views of one tile, found once per created view.
         */
        inner class PanelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mPanelIconImageView: ImageView
            val mPanelFavoriteIconImageView: ImageView
            val mPanelNameTextView: TextView
            val mPanelOptionsBlock: View

            init {
                mPanelIconImageView = itemView.findViewById(R.id.panel_icon_image_view)

                mPanelFavoriteIconImageView = itemView.findViewById(R.id.panel_favorite_icon_image_view)

                mPanelNameTextView = itemView.findViewById(R.id.panel_name_text_view)

                mPanelOptionsBlock = itemView.findViewById(R.id.panel_options_block)
            }
        }
    }

    /**
     * FILE_NAME_FORMAT joins the user ID and the mac; the two request codes tell camera results
     * from gallery results in onActivityResult.
     */
    companion object {
        const val FILE_NAME_FORMAT = "%s_%s.jpg"

        private const val REQUEST_CAMERA = 0
        private const val REQUEST_GALLERY_PICTURE = 1

        /**
         * The storage directory is computed on first access and reused by the save, load and
         * delete paths.
         */
        val FILE_PATH: String by lazy(PanelSelectionFragmentCompanionFILEPATHClosure2)

        fun newInstance(): PanelSelectionFragment {

            return PanelSelectionFragment()
        }
    }
}
