package com.garlenex.fourSecure.allDevicesTab

import android.app.Activity
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory

/** Selects the main screen's tab [index] (negative: from the end). */
fun selectTab(main: Activity, index: Int) {
    val tabs = main.findViewById<TabLayout>(R.id.tabs)
    // A negative index counts from the end: with 5 tabs, -1 selects tab 4.
    tabs.getTabAt(if (index < 0) tabs.tabCount + index else index)!!.select()
}

/** Lays [v] out on a tall screen (Robolectric draws nothing by itself) and returns it. */
fun <T : View> laidOut(v: T): T {
    // An exact 1080×6000 size is tall enough for a list to bind all its rows at once. Rows past
    // the height would not exist.
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 1080, 6000)
    return v
}

/** The texts [v] shows, in order. */
fun texts(v: View): List<String> = when {
    // Hidden views add nothing, so a row matched by text is one that shows that text.
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The child of [list] (laid out) that shows [text]. */
fun row(list: ViewGroup, text: String): View? =
        (0 until laidOut(list).childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }

/** Runs the app under [flavor] instead of the build's ("us"), for switches no shipped flavor turns on; returns the one it replaced. */
fun useFlavor(flavor: FlavorBase): FlavorBase {
    // The Kotlin lazy behind sFlavorInstance holds its value in the `_value` field. Overwriting
    // that field changes what getFlavorInstance() returns.
    val lazy = FlavorFactory::class.java.getDeclaredField("sFlavorInstance\$delegate").apply { isAccessible = true }.get(FlavorFactory)
    val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
    // Read before the set. Read after it, it would return the new flavor.
    val old = FlavorFactory.getFlavorInstance()
    value.set(lazy, flavor)
    return old
}

/** The tabs' tests: their seed, the flavor put back after a test that swapped it, no stale logout from earlier tests. */
abstract class TabsTest : com.garlenex.fourSecure.AppTest() {
    override val seed = "src/test/resources/tabs/seed.json"
    private var flavor: FlavorBase? = null

    /** See [useFlavor]; undone after the test. */
    fun swapFlavor(f: FlavorBase) { flavor = flavor ?: useFlavor(f) }

    // screens of earlier tests keep polling with their expired tokens; their 401s must not log this test's session out
    @org.junit.Before
    fun forgetEarlierSessions() = com.garlenex.fourSecure.command.CommandFragment.clearTokenExpirationListener()

    @org.junit.After
    fun restoreFlavor() { flavor?.let { useFlavor(it) } }
}

/** The list on [main]'s screen that has a row showing [text], if any. */
fun listShowing(main: Activity, text: String): android.support.v7.widget.RecyclerView? {
    // Depth first. It returns the outermost list with a matching row, and does not look inside a
    // list once that list matches.
    fun find(v: View): android.support.v7.widget.RecyclerView? = when {
        v is android.support.v7.widget.RecyclerView && row(v, text) != null -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    return find(main.window.decorView)
}
