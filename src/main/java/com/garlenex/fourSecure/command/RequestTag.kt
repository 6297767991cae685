package com.garlenex.fourSecure.command

/**
 * Request tag.
 *
 * @property mDescription description
 * @constructor Request tag
 *
 */
class RequestTag(private val mDescription: String) {
    /**
     * Returns the description verbatim, so logs and string templates show it as given. The class
     * does not override equals, so two tags with the same description are still different objects
     * and compare unequal.
     */
    override fun toString() = mDescription
}
