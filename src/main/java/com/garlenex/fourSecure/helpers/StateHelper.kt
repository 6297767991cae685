package com.garlenex.fourSecure.helpers

/**
 * US states for the panel location forms.
 * states[0] is the spinner hint; the server stores the two-letter short form.
 */
object StateHelper {
    private const val HINT = "State"

    private val sStateToShortFormMap: LinkedHashMap<String, String> = linkedMapOf(
            "Alabama" to "AL",
            "Alaska" to "AK",
            "Arizona" to "AZ",
            "Arkansas" to "AR",
            "California" to "CA",
            "Colorado" to "CO",
            "Connecticut" to "CT",
            "Delaware" to "DE",
            "District of Columbia" to "DC",
            "Florida" to "FL",
            "Georgia" to "GA",
            "Hawaii" to "HI",
            "Idaho" to "ID",
            "Illinois" to "IL",
            "Indiana" to "IN",
            "Iowa" to "IA",
            "Kansas" to "KS",
            "Kentucky" to "KY",
            "Louisiana" to "LA",
            "Maine" to "ME",
            "Maryland" to "MD",
            "Massachusetts" to "MA",
            "Michigan" to "MI",
            "Minnesota" to "MN",
            "Mississippi" to "MS",
            "Missouri" to "MO",
            "Montana" to "MT",
            "Nebraska" to "NE",
            "Nevada" to "NV",
            "New Hampshire" to "NH",
            "New Jersey" to "NJ",
            "New Mexico" to "NM",
            "New York" to "NY",
            "North Carolina" to "NC",
            "North Dakota" to "ND",
            "Ohio" to "OH",
            "Oklahoma" to "OK",
            "Oregon" to "OR",
            "Pennsylvania" to "PA",
            "Rhode Island" to "RI",
            "South Carolina" to "SC",
            "South Dakota" to "SD",
            "Tennessee" to "TN",
            "Texas" to "TX",
            "Utah" to "UT",
            "Vermont" to "VT",
            "Virginia" to "VA",
            "Washington" to "WA",
            "West Virginia" to "WV",
            "Wisconsin" to "WI",
            "Wyoming" to "WY"
    )

    val states: List<String>
        @JvmName("statesList") get() = getStates()

    fun getStates(): List<String> {
        val list = ArrayList<String>()
        list.add(HINT)
        list.addAll(sStateToShortFormMap.keys)
        return list
    }

    /**
     * @param state full state name (a short form is returned as is)
     * @return the two-letter short form, or "" for the hint or an unknown name
     */
    fun mapStateToShortForm(state: String): String {
        sStateToShortFormMap[state]?.let { return it }
        if (sStateToShortFormMap.containsValue(state)) {
            return state
        }
        return ""
    }

    /**
     * @param shortForm two-letter short form (a full name is returned as is)
     * @return the full state name, or the hint (index 0) for an unknown value
     */
    fun mapShortFormToState(shortForm: String): String {
        for ((state, short) in sStateToShortFormMap) {
            if (short.equals(shortForm, ignoreCase = true)) {
                return state
            }
        }
        if (sStateToShortFormMap.containsKey(shortForm)) {
            return shortForm
        }
        return HINT
    }
}
