/*
 * Hosts DoorLockBindingFragment in a single-fragment activity and sets the toolbar title.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class DoorLockBindingActivity extends SingleFragmentActivity {

    /**
     * Adds no extras; the fragment reads a "macID" extra from this activity's intent, so callers
     * put it there.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, DoorLockBindingActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return DoorLockBindingFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(R.string.v2_cm_doorlock_binding);
        setSupportActionBar(tb);
    }
}
