/*
 * Captures the generic type HashMap<String, String> so Gson can deserialize string-to-string maps.
 */
package com.garlenex.fourSecure

import com.google.gson.reflect.TypeToken

import java.util.HashMap

class SecomZ1ModeChangeFragmentGetBioAreaPincodeTypeTokenClosure :
    TypeToken<HashMap<String, String>>()
