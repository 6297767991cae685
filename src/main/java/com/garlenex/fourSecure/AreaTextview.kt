/*
 * Holds an area number paired with a TextView; both fields are reassignable.
 */
package com.garlenex.fourSecure

import android.widget.TextView

data class AreaTextview(var mArea: Int, var mTextview: TextView)
