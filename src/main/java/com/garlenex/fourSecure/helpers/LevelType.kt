/*
 * String values for user levels: manager, normal, other.
 */
package com.garlenex.fourSecure.helpers

enum class LevelType(val type : String){
    Manager("manager"),
    Normal("normal"),
    ManagerFromOther("other")
}
