/*
 * Lists the supported languages, each tied to a language-region tag such as "en-US".
 */
package com.garlenex.fourSecure.register

enum class Language(val value: String) {
    English("en-US"),
    French("fr-FR"),
    German("de-DE"),
    Spanish("es-ES"),
    Italian("it-IT"),
    Danish("da-DK"),
    Finnish("fi-FI"),
    Polish("pl-PL"),
    Dutch("nl-NL")
}
