/*
 * Serves pager pages from an ordered fragment list filled by addFrag, so a page's position is its
 * insertion order; titles sit in a separate list that only the two-argument addFrag fills.
 */
package org.selsaro.appv4.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the resumed
 * state.
 */
class ViewPagerAdapter (fm: FragmentManager) : FragmentPagerAdapter (fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
   private val mFragmentList: MutableList<Fragment> = ArrayList ()
   private val mFragmentTitleList: MutableList<String> = ArrayList ()

   fun addFrag(fragment: Fragment) {
      mFragmentList.add (fragment)

   }
   fun addFrag(fragment: Fragment, title: String) {
      mFragmentList.add (fragment)
      mFragmentTitleList.add (title)
   }

   override fun getItem(position: Int): Fragment {
      return mFragmentList[position]
   }

   override fun getCount(): Int {
      return mFragmentList.size
   }

   override fun getPageTitle(position: Int): CharSequence? {
      // Returns null instead of throwing when there are fewer titles than pages.
      return mFragmentTitleList.getOrNull (position)
   }
}
