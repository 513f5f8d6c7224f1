/*
 * Creates the two tab fragments on demand and keeps the live instance of each in an array indexed
 * by page. MainActivity can then reach a tab by position or by the pager's current item. The array
 * fills only as the pager instantiates pages, so a lookup returns null for a page not yet created.
 * Only the current fragment is resumed.
 */
package app.core.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browser.BrowserBase;
import app.browser.BrowserFragment;
import app.browser.UrlDownloaderFragment;
import cysania.android.R;
import cysania.android.activities.MainActivity;

/**
 * The main screen's tabs: index 0 the URL downloader, index 1 the browser. Each tab gets its
 * index as the "index" argument, which MainActivity matches against the incoming intent's type.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final MainActivity activity;
    /**
     * Its length of 2 also fixes the page count returned by getCount.
     */
    private final BrowserBase[] fragments = new BrowserBase[2];

    public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 yields the downloader tab and every other position the browser tab.
        BrowserBase fragment = position == 0 ? new UrlDownloaderFragment() : new BrowserFragment();
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also returns a fragment restored by the FragmentManager, so keep whichever is live.
        fragments[position] = (BrowserBase) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.tab_downloader : R.string.tab_browser);
    }

    public BrowserBase getFragmentAt(int position) {
        return fragments[position];
    }

    /**
     * Returns null if the current page has not been instantiated yet.
     */
    public BrowserBase getCurrentFragment(ViewPager viewPager) {
        return fragments[viewPager.getCurrentItem()];
    }
}
