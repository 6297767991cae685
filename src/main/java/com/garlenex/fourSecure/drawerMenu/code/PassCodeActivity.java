/*
 * Hosts PassCodeFragment and titles its toolbar from the same two flavor flags the fragment
 * checks. The toolbar therefore reads master code exactly when the fragment shows the master-code
 * editor, and otherwise shows the installation passcode title.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class PassCodeActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext){
        Intent intent = new Intent(packageContext,PassCodeActivity.class);

        return intent;
    }

    @Override
    protected Fragment createFragment() {
        return PassCodeFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        // If either flag is false, the installation passcode title is used. For example, a flavor
        // that replaces the passcode but does not enable the master code falls through to that
        // title.
        if(FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() &&
                FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode() ){
            tb.setTitle(R.string.v2_panel_master_code);
        } else {
            tb.setTitle(R.string.v2_setting_panel_passcode_installation);
        }
        setSupportActionBar(tb);
    }

}
