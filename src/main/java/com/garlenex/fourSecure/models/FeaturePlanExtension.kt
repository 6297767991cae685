package com.garlenex.fourSecure.models

/**
 * tests one feature flag of GlobalInfo.sFeatureCombination (see FeaturePlan)
 */
object FeaturePlanExtension {

    @JvmStatic
    fun has(combination: Int, feature: Int): Boolean = (combination and feature) == feature
}
