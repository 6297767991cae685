/*
 * Asks a subclass for the next page when a linear list is scrolled close to its end. It keeps
 * three values: the page number, the item count seen when the last load finished, and whether a
 * load is pending. A load counts as done once the adapter's count grows, and a smaller count
 * restarts paging. resetState sets all three back for a new list.
 */
package com.garlenex.fourSecure.eventTab

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

// Calls onLoadMore when the list is scrolled near its end
abstract class EndlessRecyclerViewScrollListener(private val mLayoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    // items left below the screen before more are loaded
    private val mVisibleThreshold = 5
    private var mCurrentPage = 0
    private var mPreviousTotalItemCount = 0
    private var mLoading = true
    private val mStartingPageIndex = 0

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
        val totalItemCount = mLayoutManager.itemCount

        // A smaller count means the data was replaced, so paging restarts; the next request waits
        // until the count grows again.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = mStartingPageIndex
            mPreviousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                mLoading = true
            }
        }

        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false
            mPreviousTotalItemCount = totalItemCount
        }

        // With 20 items, last visible position 16 gives 21 > 20, so page 1 is requested with 20
        // items; position 15 gives 20 and nothing is requested yet.
        if (!mLoading && lastVisibleItemPosition + mVisibleThreshold > totalItemCount) {
            mCurrentPage++
            onLoadMore(mCurrentPage, totalItemCount)
            mLoading = true
        }
    }

    fun resetState() {
        mCurrentPage = mStartingPageIndex
        mPreviousTotalItemCount = 0
        mLoading = true
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
