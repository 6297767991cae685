/*
 * Wraps another RecyclerView adapter and shows header rows, each with a title, before the base
 * items at which sections start. setSections stores every section under its position in the
 * combined list. All later position, view-type and id lookups go through that map to decide
 * whether a row is a header or a shifted base item. A data observer on the base adapter refreshes
 * the whole list on any change and shows no rows while the base adapter is empty.
 */
package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// Wraps an adapter and puts a section header row before each section's first item
class SimpleSectionedRecyclerViewAdapter(
    context: Context?,
    private val mSectionResourceId: Int,
    private val mTextResourceId: Int,
    baseAdapter: RecyclerView.Adapter<*>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast lets base view holders be created and bound through this adapter's own ViewHolder
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    private val mBaseAdapter = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * Keyed by sectionedPosition; SparseArray keeps its keys sorted, so valueAt(i) walks the
     * sections in list order, which the early breaks in the position conversions rely on.
     */
    private val mSections = SparseArray<Section>()
    /**
     * Turns false whenever the base adapter reports a change and has no items, which makes
     * getItemCount return 0 so that lone headers are not shown.
     */
    private var mValid = true

    /**
     * firstPosition is the base-adapter index the header goes before; sectionedPosition is filled
     * in by setSections.
     */
    class Section(var firstPosition: Int, var title: CharSequence) {
        var sectionedPosition: Int = 0
    }

    class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<View>(textResourceId) as TextView
    }

    init {
        // Every kind of base change, even a narrow range change, triggers a full
        // notifyDataSetChanged, because header offsets can shift every later row.
        mBaseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                mValid = mBaseAdapter.itemCount > 0
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyDataSetChanged()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyDataSetChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, typeView: Int): RecyclerView.ViewHolder {
        return if (typeView == SECTION_TYPE) {
            val view = mLayoutInflater.inflate(mSectionResourceId, parent, false)
            SectionViewHolder(view, mTextResourceId)
        } else {
            // Base view types are stored one higher in getItemViewType, so one is subtracted
            // before asking the base adapter.
            mBaseAdapter.onCreateViewHolder(parent, typeView - 1)
        }
    }

    override fun onBindViewHolder(sectionViewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast is valid because getItemViewType returns SECTION_TYPE for exactly these
        // positions, so the holder came from the header branch of onCreateViewHolder.
        if (isSectionHeaderPosition(position)) {
            (sectionViewHolder as SectionViewHolder).title.text = mSections.get(position).title
        } else {
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isSectionHeaderPosition(position))
            SECTION_TYPE
        else
            mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1
    }

    fun setSections(sections: Array<Section>) {
        mSections.clear()

        // Sorts the caller's array in place. For example, firstPositions 0 and 3 get
        // sectionedPositions 0 and 4, so base item 3 moves to row 5.
        sections.sortBy { it.firstPosition }

        // offset each section by the headers placed before it
        var offset = 0
        for (section in sections) {
            section.sectionedPosition = section.firstPosition + offset
            mSections.append(section.sectionedPosition, section)
            ++offset
        }

        notifyDataSetChanged()
    }

    /**
     * Counts the sections starting at or before the base position. With headers at base 0 and 3,
     * position 3 gives offset 2 and row 5.
     */
    fun positionToSectionedPosition(position: Int): Int {
        var offset = 0
        for (i in 0 until mSections.size()) {
            if (mSections.valueAt(i).firstPosition > position) {
                break
            }
            ++offset
        }
        return position + offset
    }

    /**
     * Inverse of positionToSectionedPosition: row 5 with headers at rows 0 and 4 subtracts 2 and
     * gives base item 3; header rows return NO_POSITION.
     */
    fun sectionedPositionToPosition(sectionedPosition: Int): Int {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION
        }

        var offset = 0
        for (i in 0 until mSections.size()) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break
            }
            --offset
        }
        return sectionedPosition + offset
    }

    fun isSectionHeaderPosition(position: Int): Boolean {
        return mSections.get(position) != null
    }

    override fun getItemId(position: Int): Long {
        return if (isSectionHeaderPosition(position))
            (Integer.MAX_VALUE - mSections.indexOfKey(position)).toLong()
        else
            mBaseAdapter.getItemId(sectionedPositionToPosition(position))
    }

    override fun getItemCount(): Int {
        // Total rows are the base items plus one per section, e.g. 10 items and 2 sections give
        // 12.
        return if (mValid) mBaseAdapter.itemCount + mSections.size() else 0
    }

    companion object {
        private const val SECTION_TYPE = 0
    }
}
