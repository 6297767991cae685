/*
 * Shows one scene's details, or a blank form for a new scene: newIntent stores an optional Scene
 * in the launch intent, and the activity reads it back to pick the toolbar title and to build the
 * fragment.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Scene

class SceneDetailActivity : SingleFragmentActivity() {

    private var mScene: Scene? = null

    override fun createFragment(): Fragment {
        val serializableExtra = intent.getSerializableExtra(SCENE_DETAIL_EXTRA)
        // as? gives null when the extra is missing or is not a Scene, and a null scene gets the
        // add-scene title.
        mScene = serializableExtra as? Scene
        return SceneDetailFragment.newInstance(mScene)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mScene = intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? Scene
        super.onCreate(savedInstanceState)
        // The nullable cast lets a layout without R.id.toolbar skip the title setup instead of
        // throwing.
        val tb = findViewById<View>(R.id.toolbar) as Toolbar?
        if (null != tb) {
            if (mScene == null) {
                tb.title = this.getString(R.string.v2_ha_scene_add)
            } else {
                tb.title = this.getString(R.string.v2_details)
            }
            setSupportActionBar(tb)
        }
        hideToolbarLogo(true)
    }

    companion object {
        val SCENE_DETAIL_EXTRA = "extraScene"

        fun newIntent(packageContext: Context, scene: Scene?): Intent {
            val intent = Intent(packageContext, SceneDetailActivity::class.java)
            // A null scene leaves the extra null, so the activity opens in add mode.
            intent.putExtra(SCENE_DETAIL_EXTRA, scene)
            return intent
        }
    }
}
