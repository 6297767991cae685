/*
 * Maps the integer nType to a drawable resource for a setup item, working the image out again on
 * each read.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.R

class wifi_setup_item {

    var nType = 0
    val image: Int
        get() {
            // Any nType outside 0 to 5 falls back to the same drawable as 0.
            var image = R.drawable.btn_newuser_h
            when (nType) {
                0 -> image = R.drawable.btn_newuser_h
                1 -> image = R.drawable.btn_newuser_z_1
                2 -> image = R.drawable.btn_newuser_vdp
                3 -> image = R.drawable.btn_newuser_r_1
                4 -> image = R.drawable.btn_newuser_r_3
                5 -> image = R.drawable.btn_newuser_vcp
            }
            return image
        }

}
