/*
 * Hosts the fragment that edits one scene action, which comes in through the intent built by
 * newIntent. createFragment gives the fragment the action and whether to show the apply-scene
 * option. onCreate then titles the toolbar and hides its logo.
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
import com.garlenex.fourSecure.models.SceneAction

class EditActionActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // The non-null cast throws if the intent carries no SceneAction, so start this screen
        // through newIntent.
        val sceneAction = intent.getSerializableExtra(SCENE_ACTION_EXTRA) as SceneAction
        val fragment = EditActionFragment.newInstance()
        fragment.mSceneAction = sceneAction
        // A missing flag counts as true, the same as the default in newIntent.
        fragment.mShowApplyScene = intent.getBooleanExtra(SHOW_APPLY_SCENE, true)
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tb = findViewById<View>(R.id.toolbar) as Toolbar
        tb.title = getString(R.string.v2_action)
        setSupportActionBar(tb)
        hideToolbarLogo(true)
    }

    companion object {
        val SCENE_ACTION_EXTRA = "sceneActionExtra"
        val SHOW_APPLY_SCENE = "showApplySceneExtra"

        fun newIntent(packageContext: Context, action: SceneAction, showApplyScene: Boolean = true): Intent {
            val intent = Intent(packageContext, EditActionActivity::class.java)
            intent.putExtra(SCENE_ACTION_EXTRA, action)
            intent.putExtra(SHOW_APPLY_SCENE,showApplyScene)
            return intent
        }
    }
}
