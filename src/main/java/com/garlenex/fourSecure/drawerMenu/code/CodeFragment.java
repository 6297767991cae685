/*
 * Shows a menu with two entries, PIN code and installer passcode, and each entry opens its own
 * settings activity through startNewActivity from CommandFragment. Flavor flags decide whether the
 * passcode entry is shown at all and whether its title reads as master code.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;

public class CodeFragment extends CommandFragment{

    public static CodeFragment newInstance(){
        return new CodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_code, container, false);

        RelativeLayout mPinCodeButton = (RelativeLayout)v.findViewById(R.id.pin_code_button);
        RelativeLayout mPassCodeButton = (RelativeLayout)v.findViewById(R.id.passcode_button);

        // With the flag off, the row is GONE, so the click listener set on it below can never
        // fire.
        if(!FlavorFactory.getFlavorInstance().isShowInstallerPasscode()){
            mPassCodeButton.setVisibility(View.GONE);
        }
        TextView mPasscodeTitle = (TextView) v.findViewById(R.id.passcode_title);

        // Both flags must be true for the master-code title. PassCodeActivity and PassCodeFragment
        // test the same pair, so the three screens agree on the label.
        if(FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() &&
                FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode() ){
            mPasscodeTitle.setText(R.string.v2_panel_master_code);
        }

        //init setOnClickListener
        mPinCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewActivity(false, PinCodeSettingActivity.newIntent(getContext()));
            }
        });
        mPassCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewActivity(false, PassCodeActivity.newIntent(getContext()));
            }
        });
        return v;
    }
}
