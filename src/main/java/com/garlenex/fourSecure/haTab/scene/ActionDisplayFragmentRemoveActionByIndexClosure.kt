package com.garlenex.fourSecure.haTab.scene

// Keeps every index except the one being removed.
internal class ActionDisplayFragmentRemoveActionByIndexClosure(private val indexInActionString: Int) : (Int) -> Boolean {
    /**
     * Plain equality, so an index that matches no entry removes nothing.
     */
    override fun invoke(it: Int) = it != indexInActionString
}
