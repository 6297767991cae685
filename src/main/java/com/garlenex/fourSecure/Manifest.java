package com.garlenex.fourSecure;

/**
 * Holds permission name strings so code can use them as constants.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to directly call any phone numbers\n
         * <p>Protection level: dangerous
         */
        public static final String CALL_PHONE="android.permission.CALL_PHONE";
    }
}
