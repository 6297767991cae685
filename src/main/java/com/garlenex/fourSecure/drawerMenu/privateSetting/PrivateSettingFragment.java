/*
 * Fragment that only inflates its layout. It derives from CommandFragment but sends no commands
 * itself, and newInstance builds it without arguments.
 */
package com.garlenex.fourSecure.drawerMenu.privateSetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;

public class PrivateSettingFragment extends CommandFragment {

    public static PrivateSettingFragment newInstance() {
        return new PrivateSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_private_setting, container, false);
        return v;
    }
}
