/*
 * Screen that hosts the fragment from StartupFragment.newInstance in the SingleFragmentActivity
 * frame and titles its toolbar with the startup page string; newIntent builds the intent that
 * opens it.
 */
package com.garlenex.fourSecure.drawerMenu.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class StartupActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext ) {
        Intent intent=new Intent(packageContext,StartupActivity.class);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return StartupFragment.Companion.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which must have set a layout containing R.id.toolbar, or tb
        // is null.
        final Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(R.string.v2_hd_startup_page);
        setSupportActionBar(tb);
    }

}
