/*
 * Shows a scene-selection fragment for the WssSelect passed in the launch intent, then hands the
 * outcome back to the caller as an activity result. Both result paths send the chosen or empty
 * scene number under "sceneNO" and the item's mNo under "index".
 */
package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.WssSelect

class SceneSelectActivity : SingleFragmentActivity() {
    private lateinit var wssData: WssSelect


    override fun createFragment(): Fragment {
        wssData = (intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? WssSelect)!!
        return SceneSelectFragment.newInstance(wssData)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reading the extra before super.onCreate sets wssData before any fragment the superclass
        // creates. A missing or non-WssSelect extra throws here.
        wssData = (intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? WssSelect)!!
        super.onCreate(savedInstanceState)

    }

    override fun onBackPressed() {
        val intentSent = Intent()
        intentSent.putExtra("sceneNO", "")
        intentSent.putExtra("index", wssData.mNo
        )
        // Back cancels with an empty sceneNO but still reports index.
        setResult(Activity.RESULT_CANCELED, intentSent)

        finish()
    }

    fun returnActivity(sceneNo: String) {
        val intentSent = Intent()
        intentSent.putExtra("sceneNO", sceneNo)
        intentSent.putExtra("index", wssData.mNo)


        setResult(Activity.RESULT_OK, intentSent)
        finish()
    }

    companion object {

        val SCENE_DETAIL_EXTRA = "extraScene"

        /**
         * A null scene makes onCreate throw.
         */
        fun newIntent(packageContext: Context, scene: WssSelect?): Intent {
                return Intent(packageContext, SceneSelectActivity::class.java).apply {
                    putExtra(SCENE_DETAIL_EXTRA, scene)
                }
        }
    }
}
