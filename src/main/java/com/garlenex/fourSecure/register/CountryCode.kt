/*
 * Enumerates the supported countries. Each one carries its international dialling code as plain
 * digits, with no plus sign.
 */
package com.garlenex.fourSecure.register

/**
 * The codes run from one to three digits, for example USA "1" and Dubai "971".
 */
enum class CountryCode(val code: String) {
    Dubai("971"),
    Finland("358"),
    France("33"),
    Germany("49"),
    Italy("39"),
    Netherlands("31"),
    Poland("48"),
    Spain("34"),
    Sweden("46"),
    USA("1"),
    Belgium("32"),
    Switzerland("41"),
    Luxembourg("352"),
    Austria("43"),
    UnitedKingdom("44"),
    Liechtenstein("423"),
    Denmark("45"),
    CzechRepublic("420"),
    Iceland("354"),
    Morocco("212"),
}
