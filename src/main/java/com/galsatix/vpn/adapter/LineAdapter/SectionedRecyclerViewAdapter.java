/*
 * Turns a list of sections into one flat list of rows for RecyclerView. getItemCount and locate
 * both walk the sections in order using getSectionCount, getItemCountForSection and
 * hasFooterInSection, so those three must report the same counts from one notify to the next.
 * getItemViewType and onBindViewHolder map a position to a row through locate, while
 * onCreateViewHolder picks the create hook from the view type alone.
 */
package com.galsatix.vpn.adapter.LineAdapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter of sections: each section is a header, its items, and a footer when
 * hasFooterInSection says so.
 *
 * @param <H>  the header holder
 * @param <VH> the item holder
 * @param <F>  the footer holder
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The row types are negative; onCreateViewHolder sends every type other than the header and
     * footer values to onCreateItemViewHolder.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            // Example: two sections with 2 and 0 items and a footer only on the first give
            // (1+2+1)+(1+0+0) = 5 rows.
            count += 1 + getItemCountForSection(section) + (hasFooterInSection(section) ? 1 : 0);
        }
        return count;
    }

    /**
     * Finds the row at an adapter position: {section, index of the item in it, row type}.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int items = getItemCountForSection(section);
            if (position == start) {
                return new int[]{section, -1, TYPE_SECTION_HEADER};
            }
            // A position equal to start was already taken by the header, so this covers start+1 to
            // start+items; with zero items nothing matches.
            if (position <= start + items) {
                return new int[]{section, position - start - 1, TYPE_ITEM};
            }
            int end = start + 1 + items;
            if (hasFooterInSection(section)) {
                if (position == end) {
                    return new int[]{section, -1, TYPE_SECTION_FOOTER};
                }
                end++;
            }
            // Example with the sections above: rows 1–2 are items 0–1, row 3 is the footer, and
            // start becomes 4, so row 4 is the second header.
            start = end;
        }
        // Positions past the last row end up here.
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[2];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    /**
     * The casts depend on each create hook returning the holder type that goes with its row type,
     * because RecyclerView binds a holder created for getItemViewType at that position.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // locate walks again from section 0 on every bind, so the cost grows with the number of
        // sections.
        int[] row = locate(position);
        if (row[2] == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, row[0]);
        } else if (row[2] == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, row[0]);
        } else {
            onBindItemViewHolder((VH) holder, row[0], row[1]);
        }
    }
}
