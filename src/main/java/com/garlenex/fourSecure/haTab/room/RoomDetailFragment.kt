/*
 * Shows one room's devices in a list under a header image, and lets the user replace that image
 * with a camera shot or a gallery pick, which is scaled and uploaded for the room. The room
 * arrives through newInstance, which stores it in the arguments, and onCreateView restores it from
 * there. onCreateView builds the device adapter from DevicesCenter and registers a listener that
 * refreshes the list whenever the polled data updates. dispatchTakePictureIntent and
 * sendGalleryIntent launch the capture or pick. onActivityResult then decodes the bitmap, scales
 * it, shows it and uploads it in a multipart Volley request whose listeners hold the fragment only
 * weakly. mCurrentPhotoPath is shared between createImageFile, onActivityResult and the delete
 * helpers, and tracks the single pending camera file.
 */
package com.garlenex.fourSecure.haTab.room

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.DataPart
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyMultipartRequest
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class RoomDetailFragment : PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: DeviceListAdapter? = null
    private lateinit var mListEmptyView: View
    private lateinit var mAddDeviceImageView: View
    private lateinit var mDeleteDeviceImageView: View

    private lateinit var mHeaderImageView: ImageView
    private lateinit var mCameraImageView: ImageView

    private lateinit var mRoomNameTV: TextView

    private lateinit var mRoom: Room

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera capture.
     */
    val GALLERY_PICTURE = 1
    val CAMERA_REQUEST = 0

    /**
     * Absolute path of the temp file the camera writes into; an empty string means no temp photo
     * is pending.
     */
    private var mCurrentPhotoPath = ""
    /**
     * Content URI for the temp file handed to the camera app; it is kept so the same URI can be
     * revoked after the result arrives.
     */
    private var mFileProviderCameraImageURI: Uri? = null

    companion object {
        fun newInstance(room: Room): RoomDetailFragment {
            val fragment = RoomDetailFragment()

            // The room is set directly and also serialized into the arguments, so onCreateView can
            // recover it after the fragment is recreated.
            fragment.mRoom = room
            fragment.arguments = Bundle().apply { putSerializable("room", room) }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The argument copy wins; the directly set field is only a fallback, so the fragment must
        // come from newInstance or carry a Room under "room", or reading the lateinit field
        // throws.
        mRoom = arguments?.getSerializable("room") as? Room ?: mRoom
        val rootView = inflater.inflate(R.layout.fragment_room_detail, container, false)
        mListEmptyView = rootView.findViewById(R.id.list_empty)

        mAddDeviceImageView = rootView.findViewById(R.id.add_image_view)
        mAddDeviceImageView.setOnClickListener {
            addDevice()
        }

        mDeleteDeviceImageView = rootView.findViewById(R.id.delete_image_view)
        mDeleteDeviceImageView.setOnClickListener {
            deleteDevice()
        }

        mCameraImageView = rootView.findViewById(R.id.camera_image_view)
        setupCameraButton()

        mHeaderImageView = rootView.findViewById(R.id.room_image_view)

        mRoomNameTV = rootView.findViewById(R.id.room_name_text_view)

        // A cached drawable for this image URL is shown at once, and the Picasso load further down
        // replaces it when it finishes.
        val drawableMemoryCache = RoomsCenter.getInstace().drawableMemoryCache
        if (drawableMemoryCache.containsKey(mRoom.mImg_url)) {
            mHeaderImageView.setImageDrawable(RoomsCenter.getInstace().drawableMemoryCache[mRoom.mImg_url])
        }

        mCurrentPhotoPath = ""

        // On each successful update the empty view, the adapter contents and the room name are
        // refreshed; the room name is copied from the first device in the room, or becomes empty
        // if that device has none.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                val devicesList = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)

                mAdapter!!.setDevices(devicesList)

                mAdapter!!.notifyDataSetChanged()

                if (devicesList.size > 0) {
                    val device = devicesList[0]
                    mRoom.mName = device.roomName ?: ""
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        // The listener above is assigned before polling starts.
        startPollingDevicesCenterPeriodically(null)

        val devicesList = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)

        // Second argument is true only when the current app type is _4Control; the initial list
        // comes from the same per-room query the listener repeats.
        mAdapter = DeviceListAdapter(devicesList, AppType.current == AppType._4Control, true, false, this)

        mRecyclerView = rootView.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)

        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        val picasso = Picasso.with(context)
        // The icon_group_no_pic drawable is shown while loading and also if the URL fails to load.
        picasso.load(mRoom.mImg_url).placeholder(R.drawable.icon_group_no_pic).error(R.drawable.icon_group_no_pic).into(mHeaderImageView)

        return rootView
    }

    private fun addDevice() {
        startNewActivity(false, RoomAddDeviceActivity.newIntent(context, mRoom))
    }

    private fun deleteDevice() {
        startNewActivity(false, RoomDeleteDeviceActivity.newIntent(context, mRoom))
    }

    private fun setupCameraButton() {
        mCameraImageView.setOnClickListener(RoomDetailFragmentSetupCameraButtonClosure(this))
    }

    internal fun sendGalleryIntent() {
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(
            Intent.createChooser(
                galleryIntent,
                ""
            ), GALLERY_PICTURE
        )
    }

    /**
     * Deletes every plain file in the app's external Pictures directory, not just the current temp
     * file, so leftover capture files from earlier runs are removed too; subdirectories are left
     * alone.
     */
    override fun onDestroy() {
        super.onDestroy()

        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val files = storageDir.listFiles()

        LogUtils.d("climax.4secure", "temp photo files in " + storageDir.absolutePath + " count = " + files.size)

        for (file in files) {
            if (!file.isDirectory) {
                file.delete()

                LogUtils.d(
                    "climax.4secure",
                    "clean temp photo file " + file.absolutePath
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws rows with the data already held, then requests fresh data so changes made in the
        // add and delete screens appear on return.
        mAdapter!!.notifyDataSetChanged()

        if (mDevicesCenterListener != null) {
            // Get an update
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        }
    }

    /**
     * Either branch may yield a bitmap; a cancelled result or an unknown request code leaves it
     * null, which is only logged, and the temp file is still removed at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var bitmap: Bitmap? = null

        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // On these API levels dispatchTakePictureIntent granted the URI to camera packages
            // explicitly, so the same flags are revoked here.
            if (Build.VERSION.SDK_INT <= 20) {
                context.revokeUriPermission(
                    mFileProviderCameraImageURI,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            try {
                // Reads the full-resolution file the camera wrote through EXTRA_OUTPUT; decodeFile
                // returns null rather than throwing when the file is missing or unreadable.
                bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath)
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
            }
        } else if (requestCode == GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                val uri = data.data ?: null

                try {
                    // Loads the picked image through the content resolver; failures are logged and
                    // leave bitmap null.
                    bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                } catch (e: IOException) {
                    Helper.logExecptionStackTrace(e)
                }

            } else {
                LogUtils.d("climax.4secure", "camera onActivityResult gallery data is null")
            }
        }

        if (bitmap != null) {
            // The scaled copy is both displayed and uploaded, so the header shows exactly what was
            // sent.
            val scaledBitmap = scaleBitmap(bitmap)
            mHeaderImageView.setImageBitmap(scaledBitmap)
            uploadImage(scaledBitmap)
        } else {
            LogUtils.d("climax.4secure", "camera onActivityResult bitmap is null")
        }

        // Runs after decoding, so the bitmap is already in memory when its source file goes away.
        deleteTempPhotoFile()
    }

    /**
     * Fits the longer side to 1080 pixels and keeps the aspect ratio, so smaller images are
     * enlarged as well.
     */
    private fun scaleBitmap(original: Bitmap): Bitmap {
        val MAX_ROOM_IMAGE_WIDTH_PIXEL = 1080
        val MAX_ROOM_IMAGE_HEIGHT_PIXEL = 1080
        val scaled: Bitmap

        // Portrait example: 3000x4000 gives width 3000*1080/4000 = 810, so 810x1080. Landscape and
        // square images take the else branch: 4000x3000 becomes 1080x810, and 500x500 becomes
        // 1080x1080.
        if (original.width < original.height) {
            scaled = Bitmap.createScaledBitmap(
                original,
                (original.width.toFloat() * MAX_ROOM_IMAGE_HEIGHT_PIXEL / original.height).toInt(),
                MAX_ROOM_IMAGE_HEIGHT_PIXEL,
                true
            )
        } else {
            scaled = Bitmap.createScaledBitmap(
                original,
                MAX_ROOM_IMAGE_WIDTH_PIXEL,
                (original.height.toFloat() * MAX_ROOM_IMAGE_WIDTH_PIXEL / original.width).toInt(),
                true
            )
        }

        LogUtils.d(
            "climax.4secure",
            "bitmap scaled from " + original.width + "x" + original.height + " to " + scaled.width + "x" + scaled.height
        )

        return scaled
    }

    /**
     * Proceeds only when some app can handle the capture intent and the temp file plus its
     * FileProvider URI were both created; otherwise nothing is launched and no result arrives.
     */
    internal fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()

            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    UIHelper.getResString(R.string.file_provider)
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws and the URI stays null.
                    mFileProviderCameraImageURI = FileProvider.getUriForFile(
                        context,
                        UIHelper.getResString(R.string.file_provider),
                        photoFile
                    )
                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                }

                if (mFileProviderCameraImageURI != null) {
                    // On these older API levels the write and read grant is given explicitly to
                    // every package that can handle the capture intent, so the camera can write to
                    // the content URI.
                    if (Build.VERSION.SDK_INT <= 20) {
                        val resInfoList =
                            context.packageManager
                                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)

                        val packageNames = resInfoList.map { it.activityInfo.packageName }

                        for (packageName in packageNames) {
                            (context.grantUriPermission(
                                packageName,
                                mFileProviderCameraImageURI,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            ))
                        }
                    }

                    // With EXTRA_OUTPUT set, the camera saves the full image to the URI instead of
                    // returning a thumbnail in the result data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileProviderCameraImageURI)
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST)
                }
            }
        }
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state, so read-only or absent storage counts as not
     * writable.
     */
    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * Returns null when external storage is not writable; createTempFile adds a unique part
     * between the JPEG_<timestamp>_ prefix and .jpg, so names never collide.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // Create an image file name
        var image: File? = null

        if (isExternalStorageWritable()) {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName = "JPEG_" + timeStamp + "_"
            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
            )

            // Must come before the path is stored, because deleteTempPhotoFile clears
            // mCurrentPhotoPath; this removes any earlier pending photo and keeps a single tracked
            // file.
            deleteTempPhotoFile()

            mCurrentPhotoPath = image.absolutePath

            LogUtils.d(
                "climax.4secure",
                "create image temp file = " + mCurrentPhotoPath
            )
        }

        return image
    }

    /**
     * No-op when no path is recorded; resetting the path to empty makes a repeated call harmless.
     */
    private fun deleteTempPhotoFile() {
        if (mCurrentPhotoPath != "") {
            val previousTempPhoto = File(mCurrentPhotoPath)
            previousTempPhoto.delete()
            mCurrentPhotoPath = ""
            LogUtils.d(
                "climax.4secure",
                "delete previous temp photo :" + previousTempPhoto.absolutePath
            )
        }
    }

    /**
     * Posts to the ROOM_IMAGE command URL followed by "/" and the room id, with the session token
     * sent as a header.
     */
    private fun uploadImage(bitmap: Bitmap) {
        val headers = HashMap<String, String>()
        headers["token"] = GlobalInfo.sToken

        val UPLOAD_URL =
            HomePortalCommands.commandPrefix + HomePortalCommands.ROOM_IMAGE + "/" + mRoom.mId

        val multipartRequest = UploadImageRequest(
            UPLOAD_URL, headers,
            RoomImageResponseListener(this),
            RoomImageErrorListener(this),
            bitmap
        )

        // The dialog shown here is cleared by whichever of the two listeners fires.
        showCommandSentDialog()

        // Tagging lets the shared Volley queue cancel this request together with the fragment's
        // other tagged commands.
        multipartRequest.setTag(mTagString)

        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest)
    }

    /**
     * Shows the list when the room has at least one device and the empty view when it has none.
     */
    private fun checkEmptyList() {
        val deviceList = DevicesCenter.getInstace().getDevicesByRoomID(this.mRoom.mId)

        if (deviceList.size > 0) {
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        } else {
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Multipart request that carries a single JPEG part built from the bitmap passed in.
     */
    private class UploadImageRequest
        (
        url: String,
        headers: Map<String, String>,
        listener: Response.Listener<NetworkResponse>,
        errorListener: Response.ErrorListener,
        private val mBitmap: Bitmap
    ) :
        VolleyMultipartRequest(url, headers, listener, errorListener) {

        private fun getFileDataFromBitmap(bitmap: Bitmap): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Compresses at JPEG quality 80 into memory; the bytes are produced each time byteData
            // is read.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            return byteArrayOutputStream.toByteArray()
        }

        override val byteData: Map<String, DataPart>
            get() {
                val params = HashMap<String, DataPart>()
                val imageName = "file_avatar.jpg"
                // The server-side field name is room_img and the filename is fixed, whatever the
                // image source was.
                params["room_img"] =
                        DataPart(imageName, getFileDataFromBitmap(mBitmap), "image/jpeg")

                return params
            }
    }

    /**
     * The weak reference keeps a pending upload from holding a destroyed fragment in memory;
     * isAdded guards against touching a detached one.
     */
    private class RoomImageResponseListener(fragment: RoomDetailFragment) : Response.Listener<NetworkResponse> {
        private val mFragmentWeakReference: WeakReference<RoomDetailFragment> = WeakReference(fragment)

        override fun onResponse(response: NetworkResponse) {
            // The body is decoded with the platform default charset and only logged; the dialog is
            // cleared for any response that reaches this listener.
            val resultResponse = String(response.data)

            LogUtils.d("climax.4secure", resultResponse)

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
            }
        }
    }

    private class RoomImageErrorListener(fragment: RoomDetailFragment) : Response.ErrorListener {
        private val mFragmentWeakReference: WeakReference<RoomDetailFragment> = WeakReference(fragment)

        /**
         * Clears the dialog and hands the error to the shared handler labelled with the command;
         * nothing happens if the fragment is gone.
         */
        override fun onErrorResponse(error: VolleyError) {
            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment.clearCommandSentDialog()
                VolleyClient.handleVolleyClientError(
                    HomePortalCommands.ROOM_IMAGE,
                    error
                )
            }
        }
    }
}
