package com.LanriTra.Adapter;

import android.support.v4.app.Fragment;

/**
 * TabPagerItem - создание страниц ViewPager
 * Вызывает listFragments со своим индексом
 * др. словами, возвращает нужный Fragment в ViewPager
 */
public class TabPagerItem {
    private final CharSequence mTitle;
    private final int position;
    private Fragment[] listFragments;

    public TabPagerItem(int position, CharSequence title, Fragment[] listFragments) {
        this.mTitle = title;
        this.position = position;
        this.listFragments = listFragments;
    }

    /**
     * Returns the fragment at this item's position in listFragments; the position must lie within
     * the array.
     */
    public Fragment createFragment() {
        return listFragments[position];
    }

    public CharSequence getTitle() {
        return mTitle;
    }
}
