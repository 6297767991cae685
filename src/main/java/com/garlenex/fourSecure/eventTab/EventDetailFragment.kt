package com.garlenex.fourSecure.eventTab

const val REQUEST_EXTERNAL_STORAGE = 0
