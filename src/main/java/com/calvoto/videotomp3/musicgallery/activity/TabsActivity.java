/*
 * Hosts the music gallery's tabs in a ViewPager tied to a TabLayout: TITLES sets how many pages
 * there are and their titles, getItem builds each page's fragment, and instantiateItem records in
 * tabs, by position, the fragment the pager really uses. The tab listener reads that array to tell
 * a page that implements TabLifecycle when the user leaves it or taps it again. All of this is set
 * up in showLists, which runs only once the storage permission is granted.
 */
package com.calvoto.videotomp3.musicgallery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvoto.videotomp3.musicgallery.MusicGallery;
import com.calvoto.videotomp3.musicgallery.fragment.AlbumsFragment;
import com.calvoto.videotomp3.musicgallery.fragment.ArtistsFragment;
import com.calvoto.videotomp3.musicgallery.fragment.BrowseAudioFragment;
import com.calvoto.videotomp3.musicgallery.fragment.EmptySongsFragment;
import com.calvoto.videotomp3audioconverter.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Tabs of all songs, albums, artists and the file browser; the picked file goes to the target
 * screen.
 */
public class TabsActivity extends MusicGallery implements MusicGallery.PathPicker {

    private static final int[] TITLES = {R.string.songs, R.string.albums, R.string.artists, R.string.browse};
    /**
     * Filled by instantiateItem; an entry stays null until the pager has built that page.
     */
    private final Fragment[] tabs = new Fragment[TITLES.length];

    /** -1 as maxSelectFiles means no limit, 1 a single file. */
    public static Intent createIntent(Context context, Class<? extends Activity> target, Bundle targetExtra, int maxSelectFiles) {
        return putTarget(new Intent(context, TabsActivity.class), target, targetExtra, maxSelectFiles);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_tabs;
    }

    @Override
    protected void showLists(Bundle savedInstanceState) {
        ViewPager pager = findViewById(R.id.pager);
        // getItem's positions must follow the order of TITLES, since each page's title is read
        // from that array by the same position.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new EmptySongsFragment();
                    case 1:
                        return new AlbumsFragment();
                    case 2:
                        return new ArtistsFragment();
                    // Position 3, the last tab, is the file browser.
                    default:
                        return new BrowseAudioFragment();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super.instantiateItem returns the fragment the fragment manager already holds
                // for this position, calling getItem only when there is none, so the array points
                // at the fragment actually shown, also after a restore.
                tabs[position] = (Fragment) super.instantiateItem(container, position);
                return tabs[position];
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Builds one tab per page from getPageTitle and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // A page not built yet is null and fails instanceof, so it gets no call.
                if (tabs[tab.getPosition()] instanceof TabLifecycle) {
                    ((TabLifecycle) tabs[tab.getPosition()]).onDeselected();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tabs[tab.getPosition()] instanceof TabLifecycle) {
                    ((TabLifecycle) tabs[tab.getPosition()]).onReselected();
                }
            }
        });
    }
}
