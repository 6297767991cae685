/*
 * Shows a screen for adding devices to a Group that arrives as a serializable Intent extra.
 * newIntent stores the Group under GROUP_EXTRA. onCreate reads it back before calling super and
 * titles the toolbar with the group's name. createFragment passes the same Group on to
 * GroupAddDeviceFragment.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

/**
 * 用于向群组添加设备的界面
 */
class GroupAddDeviceActivity : SingleFragmentActivity() {

    private lateinit var mGroup:Group

    override fun createFragment(): Fragment {

        // 接收传递过来的Group，存放到临时变量中
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group

        return GroupAddDeviceFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA)as Group)
    }

    override  fun onCreate(savedInstanceState: Bundle?){

        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)

        val tb= findViewById(R.id.toolbar) as Toolbar
        tb.title = mGroup.mName
        setSupportActionBar(tb)

        hideToolbarLogo(true)

    }
    companion object {

        /**
         * Key shared by newIntent, createFragment and onCreate. If this extra is missing or holds
         * another type, the cast to Group throws.
         */
        val GROUP_EXTRA = "groupExtra"

        fun newIntent(packageContext: Context, group: Group): Intent {

            // 形成Intent
            val intent = Intent(packageContext, GroupAddDeviceActivity::class.java)

            // 将Group作为extra放入Intent
            intent.putExtra(GROUP_EXTRA, group)

            return intent

        }

    }


}
