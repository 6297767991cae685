/*
 * Plain mutable holder of five string fields. Unlike the other models, it is not Serializable.
 */
package com.garlenex.fourSecure.models

class Scaip(var mNo: String, var mDefaultPhoneNumber: String, var mActivate: String,
            var mServerIp: String, var mServerPort: String)
