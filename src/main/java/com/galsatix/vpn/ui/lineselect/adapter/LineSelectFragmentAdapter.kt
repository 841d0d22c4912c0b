/*
 * Supplies a ViewPager with pages taken from the given fragment list by index. The list is kept by
 * reference, so its current size is the page count.
 */
package com.galsatix.vpn.ui.lineselect.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class LineSelectFragmentAdapter(private val fm: FragmentManager, private val fragment_list: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
        return fragment_list.size
    }

    override fun getItem(position: Int): Fragment {
        return fragment_list[position]
    }
}
