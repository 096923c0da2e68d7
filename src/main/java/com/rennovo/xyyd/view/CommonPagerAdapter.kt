/*
 * Supplies a ViewPager with a list of fragments through FragmentPagerAdapter, with optional page
 * titles set separately and matched by position.
 */
package com.rennovo.xyyd.view

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * fragmentManager 存储管理
 */
class CommonPagerAdapter(private val fragmentManager: FragmentManager, var fragmentList: List<Fragment>?) : FragmentPagerAdapter(fragmentManager) {
    var titleList = arrayOf<String>()//标题的集合

    override fun getItem(position: Int): Fragment {
        return fragmentList!![position]
    }

    override fun getCount(): Int {
        // A null list and an empty list both give 0 pages.
        return if (fragmentList != null && fragmentList!!.size > 0) fragmentList!!.size else 0
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The title array may be shorter than the fragment list, e.g. with 3 titles, position 4
        // falls back to the superclass title.
        return if (titleList.size > 0 && position < titleList.size) titleList[position] else super.getPageTitle(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
    }
}
