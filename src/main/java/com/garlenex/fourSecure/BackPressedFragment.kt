/*
 * Declares a single callback for fragments to receive back-key presses.
 */
package com.garlenex.fourSecure

interface BackPressedFragment {
    fun onBackKeyPressed()
}
