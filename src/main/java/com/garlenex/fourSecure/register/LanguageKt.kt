/*
 * Turns a language tag string into a Language, and turns each Language into the vendor page links
 * for the basic terms, premium terms and privacy policy. Callers use getLanguage first and then
 * pass its result to a link function. Because getLanguage falls back to English, every input
 * string ends up with a link. JvmName sets the Java class name for these top-level functions.
 */
@file:JvmName("LanguageKt")

package com.garlenex.fourSecure.register

/**
 * The tag must match exactly and case-sensitively. So "en-US" gives English, while "en-us", "fr"
 * or an empty string fall back to English.
 */
fun getLanguage(data: String): Language {
    return when (data) {
        Language.English.value -> Language.English
        Language.French.value -> Language.French
        Language.German.value -> Language.German
        Language.Spanish.value -> Language.Spanish
        Language.Italian.value -> Language.Italian
        Language.Danish.value -> Language.Danish
        Language.Finnish.value -> Language.Finnish
        Language.Polish.value -> Language.Polish
        Language.Dutch.value -> Language.Dutch
        else -> Language.English
    }

}

/**
 * Each when is exhaustive over Language, so adding a language fails compilation until a link is
 * added here. German uses the page without an L parameter. Danish uses a different page id instead
 * of another L value.
 */
fun getBasicTosLink(language: Language): String {
    return when (language) {
        Language.English -> "https://vendor.example/index.php?id=2147&L=1"
        Language.French -> "https://vendor.example/index.php?id=2147&L=7"
        Language.German -> "https://vendor.example/index.php?id=2147"
        Language.Spanish -> "https://vendor.example/index.php?id=2147&L=4"
        Language.Italian -> "https://vendor.example/index.php?id=2147&L=15"
        Language.Danish -> "https://vendor.example/index.php?id=2148&L=1"
        Language.Finnish -> "https://vendor.example/index.php?id=2147&L=12"
        Language.Polish -> "https://vendor.example/index.php?id=2147&L=3"
        Language.Dutch -> "https://vendor.example/index.php?id=2147&L=11"
    }
}

/**
 * This follows the getBasicTosLink layout for the premium page: German omits L, and Danish has its
 * own page id.
 */
fun getPremiumTosLink(language: Language): String {
    return when (language) {
        Language.English -> "https://vendor.example/index.php?id=2153&L=1"
        Language.French -> "https://vendor.example/index.php?id=2153&L=7"
        Language.German -> "https://vendor.example/index.php?id=2153"
        Language.Spanish -> "https://vendor.example/index.php?id=2153&L=4"
        Language.Italian -> "https://vendor.example/index.php?id=2153&L=15"
        Language.Danish -> "https://vendor.example/index.php?id=2157&L=1"
        Language.Finnish -> "https://vendor.example/index.php?id=2153&L=12"
        Language.Polish -> "https://vendor.example/index.php?id=2153&L=3"
        Language.Dutch -> "https://vendor.example/index.php?id=2153&L=11"
    }
}

/**
 * The privacy page uses the same layout again: German omits L, and Danish is on a separate page
 * id.
 */
fun getPrivacyLink(language: Language): String {
    return when (language) {
        Language.English -> "https://vendor.example/index.php?id=2140&L=1"
        Language.French -> "https://vendor.example/index.php?id=2140&L=7"
        Language.German -> "https://vendor.example/index.php?id=2140"
        Language.Spanish -> "https://vendor.example/index.php?id=2140&L=4"
        Language.Italian -> "https://vendor.example/index.php?id=2140&L=15"
        Language.Danish -> "https://vendor.example/index.php?id=2146&L=1"
        Language.Finnish -> "https://vendor.example/index.php?id=2140&L=12"
        Language.Polish -> "https://vendor.example/index.php?id=2140&L=3"
        Language.Dutch -> "https://vendor.example/index.php?id=2140&L=11"
    }
}
