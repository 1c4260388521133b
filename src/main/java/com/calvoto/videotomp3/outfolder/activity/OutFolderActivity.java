/*
 * Shows the output files as three tabbed list pages in a ViewPager and passes sort-menu choices on
 * to them. The pager adapter stores each page fragment in pages when the fragment is created or
 * restored. The page-change listener uses that array and currentPage to find the page being left.
 * The menu handler uses it to give the new sortType to every page that exists, and
 * onCreateOptionsMenu reads sortType to check the matching item.
 */
package com.calvoto.videotomp3.outfolder.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvoto.videotomp3.activity.ToolbarActivity;
import com.calvoto.videotomp3.outfolder.fragment.AudioConvertOutFragment;
import com.calvoto.videotomp3.outfolder.fragment.AudioCutOutFragment;
import com.calvoto.videotomp3.outfolder.fragment.BaseOutMediaFragment;
import com.calvoto.videotomp3.outfolder.fragment.VideoCutOutFragment;
import com.calvoto.videotomp3audioconverter.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import butterknife.ButterKnife;

/**
 * The output files in three tabs: video cuts, videos converted to audio, audio cuts. The sort
 * menu sets sortType (see SortComparatorFactory), which the lists read when they load.
 */
public class OutFolderActivity extends ToolbarActivity {

    /** The sort menu's items, at the index of the sort type each one sets. */
    private static final int[] SORT_ITEMS = {R.id.sort_date_desc, R.id.sort_date_asc,
            R.id.sort_name_desc, R.id.sort_name_asc, R.id.sort_size_desc, R.id.sort_size_asc};
    /**
     * Its length sets the page count, the size of pages and the offscreen limit, and its order
     * must match the fragments that getItem returns for positions 0, 1 and 2.
     */
    private static final int[] TITLES = {R.string.out_folder_tab_video_cuts,
            R.string.out_folder_tab_video_to_audio, R.string.out_folder_tab_audio_cuts};

    AppBarLayout appBarLayout;
    /**
     * This is an index into SORT_ITEMS, so it must stay within 0 to 5; 0 sorts newest first.
     */
    public int sortType = 0;

    /**
     * Indexed by pager position; an entry stays null until the pager instantiates that page.
     */
    private final BaseOutMediaFragment[] pages = new BaseOutMediaFragment[TITLES.length];
    /**
     * The page that was showing before the next selection; 0 matches the pager's first page.
     */
    private int currentPage;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_out_folder);
        ButterKnife.bind(this);
        setTitle(R.string.out_folder_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = findViewById(R.id.pager);
        // TITLES.length - 1 is 2, so from any of the three pages the other two are kept.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        // All three lists stay resumed, so each one loads and hears of new files.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 or 1 gives the audio cut list, and getCount keeps
                // positions within 0 to 2.
                return position == 0 ? new VideoCutOutFragment()
                        : position == 1 ? new AudioConvertOutFragment() : new AudioCutOutFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also catches the fragments the manager brings back after a restart.
                pages[position] = (BaseOutMediaFragment) super.instantiateItem(container, position);
                return pages[position];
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
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page left behind closes its selection.
                if (pages[currentPage] != null) {
                    pages[currentPage].reloadItems();
                }
                currentPage = position;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.out_folder_sort_menu, menu);
        menu.findItem(SORT_ITEMS[sortType]).setChecked(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's index in SORT_ITEMS is the sort type, so tapping sort_name_asc gives 3, which
        // sorts by name ascending; ids not in the array, such as the up button, go to super.
        for (int type = 0; type < SORT_ITEMS.length; type++) {
            if (SORT_ITEMS[type] == item.getItemId()) {
                sortType = type;
                item.setChecked(true);
                for (BaseOutMediaFragment page : pages) {
                    if (page != null) {
                        page.onSortTypeChanged(sortType);
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
