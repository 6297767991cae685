/*
 * Serializable room record. RoomManager shows mName and posts mId.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

class Room(var mId: String, var mName: String, var mImg_url: String) : Serializable
