/*
 * Groups a tab's title, index and icon values with its CommandFragment.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.command.CommandFragment

data class TabIndex(var title: Int, var index: Int, var icon: Int, var icon_on: Int, var fragment: CommandFragment)
