/*
 * Orders strings alphabetically while ignoring letter case, so "abc" and "ABC" compare as equal.
 */
package com.garlenex.fourSecure.register

import java.util.Comparator

object CaseInsensitiveStringComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return o1.compareTo(o2, ignoreCase = true)
    }
}
