/*
 * Differs from FlavorBase only in the main page, which is a new GspMainFragment on each call.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.GspMainFragment.GspMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;

public class FlavorGspFlavor extends FlavorBase {

    @Override
    public MainFragment getMainFragment() {
        return GspMainFragment.Companion.newInstance();
    }
}
