/*
 * Serializable scene record. ScenesCenter fills one from each HA_SCENES entry.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

class Scene(var mId: String, var mName: String, var mNo: String,
            var mType: String, var mAction: String, var mCond: String) : Serializable
