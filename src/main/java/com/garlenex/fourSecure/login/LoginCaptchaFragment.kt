/*
 * Runs a captcha check for the user id passed in the hosting activity's intent, fetching a captcha
 * image from the server and posting the typed answer back. The Set-Cookie header from the image
 * response is saved and sent as the Cookie header of the post, which ties the answer to the image
 * that was shown. onCreateView reads the intent extras, wires the buttons and loads the first
 * image, and each reload clears the cookie, image and input before fetching again. After a
 * successful post, the LOGIN entry shows a dialog leading to LoginActivity, while linked-panel and
 * linked-user entries close the activity. A false result, or HTTP 405 with code "019", shows the
 * captcha error message.
 */
package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject

class LoginCaptchaFragment : CommandFragment() {

    /**
     * Comes from the "captcha_entry" intent extra and decides both which header views stay visible
     * and what happens after a successful post.
     */
    private lateinit var mEntry: LoginCaptchaActivity.CaptchaEntry
    private lateinit var mUserId: String
    private lateinit var mSubmitButton: Button
    private lateinit var mCaptchaImage: ImageView
    private lateinit var mReloadButton: ImageView
    private lateinit var mCaptchaInputEditText: EditText
    private lateinit var mMessageTextView: TextView
    /**
     * Holds the Set-Cookie value from the latest image response and is sent back on the post. It
     * is reset to "" on every reload, so a post made before the new image arrives carries an empty
     * cookie.
     */
    var mCookie = ""


    companion object {
        fun newInstance(): LoginCaptchaFragment {
            return LoginCaptchaFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both extras are read with !!, so the hosting activity must supply them; the cast fails
        // if "captcha_entry" is absent.
        mEntry =  requireActivity().intent!!.getSerializableExtra("captcha_entry") as LoginCaptchaActivity.CaptchaEntry
        mUserId =  requireActivity().intent!!.getStringExtra("user_id")
        val v =  inflater.inflate(R.layout.fragment_login_captcha, container, false)
        // Only the LOGIN entry keeps the logo image and app name visible.
        if (mEntry != LoginCaptchaActivity.CaptchaEntry.LOGIN) {
            val loginImageView = v.findViewById<ImageView>(R.id.imageView4)
            loginImageView.visibility = View.GONE
            val appNameTextView = v.findViewById<TextView>(R.id.app_name_textview)
            appNameTextView.visibility = View.GONE
        }
        mSubmitButton = v.findViewById(R.id.submit_button)
        val cancelButton = v.findViewById<Button>(R.id.cancel_button)
        mCaptchaImage = v.findViewById(R.id.captcha_image)
        mReloadButton = v.findViewById(R.id.reload_button)
        mCaptchaInputEditText = v.findViewById(R.id.captcha_input)
        mMessageTextView = v.findViewById(R.id.message_text)
        mSubmitButton.setOnClickListener { doUserPostCaptcha() }
        mReloadButton.setOnClickListener { doGetCaptchaImage() }
        cancelButton.setOnClickListener { finishCurrentActivity() }

        // The watcher is installed before the first load, so the setText("") inside
        // doGetCaptchaImage passes through it and leaves submit disabled until the user types.
        initEditTextFields()
        doGetCaptchaImage()

        return v
    }

    private fun initEditTextFields() {
        mCaptchaInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                resetLoginButtonEnabledState()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    /**
     * Submit is enabled only while the input holds at least one character.
     */
    private fun resetLoginButtonEnabledState() {
        mSubmitButton.isEnabled =
            mCaptchaInputEditText.text.isNotEmpty()
    }

    private fun doGetCaptchaImage() {
        // Clearing the cookie, image and input first means a stale image or answer is never paired
        // with the cookie of the next response.
        mCookie = ""
        mCaptchaImage.setImageBitmap(null)
        mCaptchaInputEditText.setText("")

        // Creates a URL to send the Command
        val url = UIHelper.getResString(R.string.base_url) + "user/captcha?userid=" + mUserId
        // Max width and height of 0 ask Volley to decode the image at its full size. The empty
        // error listener leaves the image blank if the fetch fails.
        val request = object : ImageRequest(
            url,
            Response.Listener { bitmap ->
                if (bitmap != null) {
                    mCaptchaImage.setImageBitmap(bitmap)
                }
            }, 0, 0, null, null, Response.ErrorListener {
            }
        ) {
            // Runs on Volley's worker thread before the bitmap is delivered, so mCookie is already
            // set by the time the image appears.
            override fun parseNetworkResponse(response: NetworkResponse): Response<Bitmap> {
                val headers: MutableMap<String, String> = response.headers!!
                mCookie = headers["Set-Cookie"] as String
                return super.parseNetworkResponse(response)
            }
        }

        request.tag = mTagString
        // Caching is off so that each reload reaches the server and returns a fresh image and
        // cookie instead of a cached pair.
        request.setShouldCache(false)
        VolleySingleton.getInstance(context).addToRequestQueue(request)
        LogUtils.d("climax.4secure", "Command sendCommand " + request.url)

    }

    private fun doUserPostCaptcha() {
        val params = JSONObject()
        try {
            params.put("captcha_text", mCaptchaInputEditText.text.toString())
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // Creates a URL to send the Command
        val url = UIHelper.getResString(R.string.base_url) + "user/captcha"
        val request: JsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, params,
            object :
                VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    LogUtils.d("climax.4secure", "Command response: " + responseJsonObject.toString())
                    val fragment = referencedFragment as LoginCaptchaFragment
                    try {
                        // Success needs result true and a code of "000" or "0". Result true with
                        // any other code changes nothing here, and a missing key throws a
                        // JSONException that is swallowed.
                        val result = responseJsonObject.getBoolean("result")
                        if (result) {
                            if (responseJsonObject.getString("code") == "000" || responseJsonObject.getString(
                                    "code"
                                ) == "0"
                            ) {
                                // For example, with entry LOGIN and code "000", the user sees the
                                // restored-account dialog; with ADD_LINKED_USER, the activity
                                // simply finishes.
                                when (mEntry) {
                                    LoginCaptchaActivity.CaptchaEntry.LOGIN -> {
                                        val builder: AlertDialog.Builder =
                                            AlertDialog.Builder(context)
                                        builder.setMessage(R.string.v2_mg_login_account_restored_ok)
                                        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                                            val activity = requireActivity()
                                            val intent = LoginActivity.newIntent(activity)
                                            fragment.startNewActivity(true, intent)
                                        }
                                        val dialog: AlertDialog = builder.create()
                                        // Because the dialog cannot be cancelled or dismissed by
                                        // an outside touch, OK is the only way on to
                                        // LoginActivity.
                                        dialog.setCancelable(false)
                                        dialog.setCanceledOnTouchOutside(false)
                                        // The dialog is stored in the fragment's mDialogs list
                                        // before it is shown.
                                        fragment.mDialogs.add(dialog)
                                        dialog.show()
                                        return
                                    }
                                    LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_PANEL, LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER ->
                                        finishCurrentActivity()
                                }
                            }
                        } else {
                            updateCaptchaErrorUI()
                        }
                    } catch (ignore: JSONException) {
                    }
                }
            },
            object : VolleyErrorListener(this@LoginCaptchaFragment, true, url) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // Only an error with a network response and a body is inspected here. The body
                    // is parsed with Gson into a generic map.
                    if (volleyError.networkResponse != null) {
                        val statusCode = volleyError.networkResponse.statusCode
                        if (volleyError.networkResponse.data != null) {
                            val responseBody = volleyError.networkResponse.data
                            try {
                                val data = String(responseBody!!)
                                val gson = Gson()
                                val rMap: Map<*, *>? =
                                    gson.fromJson(data, Map::class.java)
                                if (rMap != null) {
                                    if (rMap.containsKey("code")) {
                                        val code = rMap["code"] as String
                                        val message = rMap["message"] as String
                                        // Only status 405 with code "019" updates the UI. For
                                        // instance, a 405 with code "020", or a 401 with code
                                        // "019", leaves the screen as it is.
                                        when (statusCode) {
                                            405 -> {
                                                if (code == "019") {// Incorrect captcha error.
                                                    updateCaptchaErrorUI()
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }) {
            // Replaces the default headers with just the Cookie header, so the saved captcha
            // cookie is the only header this request adds.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Cookie"] = mCookie
                return headers
            }
        }

        // Uses the same fragment tag as the image request.
        request.tag = mTagString
        VolleySingleton.getInstance(context).addToRequestQueue(request)
        // The sent dialog is shown after the request is queued, so the response can arrive while
        // that dialog is up.
        showCommandSentDialog()
        LogUtils.d(
            "climax.4secure",
            "Command sendCommand " + request.url + params.toString()
        )
    }

     /**
      * The message keeps its text and colour across reloads, because doGetCaptchaImage does not
      * reset mMessageTextView.
      */
     fun updateCaptchaErrorUI() {
        mMessageTextView.setText(R.string.v2_mg_login_captcha_error)
        mMessageTextView.setTextColor(ContextCompat.getColor(context, R.color.wrongPW))
    }


}
