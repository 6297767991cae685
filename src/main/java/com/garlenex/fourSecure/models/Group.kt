/*
 * Serializable mutable record of a group's id, name and type.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

class Group(var mId: String, var mName: String, var mType: String) : Serializable
