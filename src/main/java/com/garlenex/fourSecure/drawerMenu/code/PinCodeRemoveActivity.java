/*
 * Hosts PinCodeRemoveFragment as its single fragment and titles the toolbar with the panel PIN
 * code string.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class PinCodeRemoveActivity extends SingleFragmentActivity {

    /**
     * A plain explicit intent; the caller must add the "array" and "area" extras that the fragment
     * reads.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, PinCodeRemoveActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return PinCodeRemoveFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is found and titled after super.onCreate, then installed as the action bar.
        String titlepincode = getResources().getString(R.string.v2_panel_pin_code);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(titlepincode);
        setSupportActionBar(tb);

    }
}
