/*
 * Screen that hosts UserInfoFragment in the SingleFragmentActivity frame and handles its toolbar
 * according to the flavor; newIntent builds the intent that opens it.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class UserInfoActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext ) {
        Intent intent=new Intent(packageContext,UserInfoActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return UserInfoFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flavors with single-account multiple panels hide the toolbar. All others title it with
        // the user info string and make it the action bar. This runs after super.onCreate, so the
        // layout exists when findViewById is called.
        if(FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
            hideToolbar(true);
        } else {
            final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
            tb.setTitle(R.string.v2_info_user);
            setSupportActionBar(tb);
        }
    }

}
