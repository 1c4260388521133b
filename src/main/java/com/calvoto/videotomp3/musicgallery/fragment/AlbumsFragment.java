/*
 * Shows the device's albums from the media store in a two-column grid that can be filtered by
 * album name. A CursorLoader keyed by the fragment's id queries the albums and hands the cursor to
 * AlbumAdapter. restartLoader starts or reruns it on first resume, on pull-to-refresh and on every
 * search change. The search item in the options menu sets searchQuery, which both the loader
 * selection and the adapter filter read. Tapping an album opens GalleryActivity for it, passing on
 * the target class, extras and selection limit from the host activity's intent.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Albums;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.GridSpacingItemDecoration;
import com.calvoto.videotomp3.musicgallery.MusicGallery;
import com.calvoto.videotomp3.musicgallery.activity.GalleryActivity;
import com.calvoto.videotomp3.musicgallery.adapter.AlbumAdapter;
import com.calvoto.videotomp3.widget.recyclerfastscroll.RecyclerFastScroller;
import com.calvoto.videotomp3audioconverter.R;

public class AlbumsFragment extends IdentifiedFragment implements MusicGallery.TabLifecycle {
    private static final Uri albumUri = Albums.EXTERNAL_CONTENT_URI;
    /**
     * The order matters: onItemClick reads the album id from column 0 and the album name from
     * column 1.
     */
    private static final String[] albumProjection = new String[]{Albums._ID, Albums.ALBUM, Albums.ALBUM_ART, Albums.ARTIST, Albums.NUMBER_OF_SONGS};
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.spinner_loading)
    ProgressBar mSpinnerLoading;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefresh;
    AlbumAdapter adapter;
    /**
     * Starts true so the first onResume loads; restartLoader clears it, so later resumes keep the
     * current data.
     */
    private boolean needsLoad = true;
    private String searchQuery;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Public Method

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The spinner only shows when there is nothing on screen yet, so a reload over
            // existing albums keeps them visible.
            if (AlbumsFragment.this.adapter == null || AlbumsFragment.this.adapter.getItemCount() == 0) {
                AlbumsFragment.this.mSpinnerLoading.setVisibility(View.VISIBLE);
            }
            AlbumsFragment.this.adapter.setLoading(true);
            return buildAlbumLoader(AlbumsFragment.this.searchQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            AlbumsFragment.this.mSpinnerLoading.setVisibility(View.INVISIBLE);
            AlbumsFragment.this.mRecyclerView.setVisibility(View.VISIBLE);
            // The adapter gets the current searchQuery together with the new cursor, so it filters
            // with the same text the query used.
            AlbumsFragment.this.adapter.changeCursorWithFilter(data, AlbumsFragment.this.searchQuery);
            AlbumsFragment.this.adapter.setLoading(false);
            AlbumsFragment.this.mSwipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Passing null makes the adapter let go of the old cursor, which the loader no longer
            // keeps valid.
            AlbumsFragment.this.adapter.changeCursorWithFilter(null, AlbumsFragment.this.searchQuery);
        }

        // Private Method
        private Loader<Cursor> buildAlbumLoader(String query) {
            // With an empty or null query, selection and args stay null and every album is
            // returned, newest id first.
            String selection = null;
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(query)) {
                // For example the query rock gives the argument %rock%, so album LIKE ? matches
                // any album name containing rock; the text goes in as a bound argument, not into
                // the SQL.
                selectionArgs = new String[]{"%" + AlbumsFragment.this.searchQuery + "%"};
                selection = "album LIKE ?";
            }
            return new CursorLoader(AlbumsFragment.this.getActivity(), AlbumsFragment.albumUri, AlbumsFragment.albumProjection, selection, selectionArgs, "_id desc");
        }
    };

    private boolean pendingSearchCollapse;
    private MenuItem searchMenuItem;
    private AlbumAdapter.AlbumItemListener itemClickListener = new AlbumAdapter.AlbumItemListener() {
        // Public Method
        @Override
        public void onItemClick(View view, int position) {
            // The position is checked against the current item count, since the cursor may have
            // changed after the click was dispatched.
            if (position >= 0 && position < AlbumsFragment.this.adapter.getItemCount()) {
                Cursor album = AlbumsFragment.this.adapter.getItem(position);
                if (album != null && AlbumsFragment.this.getActivity() != null) {
                    Intent intent = AlbumsFragment.this.getActivity().getIntent();
                    long albumId = album.getLong(0);
                    String albumName = album.getString(1);
                    // Albums with no name, or named <unknown> in any letter case, show the
                    // localized unknown album text instead.
                    if (TextUtils.isEmpty(albumName) || "<unknown>".equalsIgnoreCase(albumName)) {
                        albumName = AlbumsFragment.this.getActivity().getString(R.string.unknown_album);
                    }
                    // The target class, extra bundle and maximum selection come from the host
                    // activity's own intent, with -1 when no limit was given.
                    Intent galleryIntent = GalleryActivity.createIntent(AlbumsFragment.this.getActivity(),
                            (Class) intent.getSerializableExtra(MusicGallery.ARG_TARGET_CLASS),
                            intent.getBundleExtra(MusicGallery.ARG_TARGET_EXTRA),
                            1,
                            albumId,
                            albumName,
                            intent.getIntExtra(MusicGallery.ARG_MAX_SELECT_FILES, -1));

                    startActivity(galleryIntent);

                    // This flag is consumed in onPause, which collapses the search item once and then
                    // clears the flag.
                    AlbumsFragment.this.pendingSearchCollapse = true;
                }
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            return false;
        }
    };

    // Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three bound views must be set by ButterKnife.bind before setupRecyclerView and the
        // listeners below use them.
        View root = inflater.inflate(R.layout.fragment_music_media_template, null, false);
        ButterKnife.bind(this, root);
        ((TextView) root.findViewById(R.id.no_data)).setText(R.string.no_albums);
        this.mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        setupRecyclerView();
        // The adapter starts without a cursor; data arrives in onLoadFinished once the loader runs
        // on resume.
        this.adapter = new AlbumAdapter(getActivity(), null);
        this.adapter.setItemListener(this.itemClickListener);
        this.adapter.setEmptyView(root.findViewById(R.id.no_data));
        this.mRecyclerView.setAdapter(this.adapter);
        RecyclerFastScroller scroller = root.findViewById(R.id.fastscroller);
        scroller.attachRecyclerView(this.mRecyclerView);
        scroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pull-to-refresh is disabled on down (0) and move (2) on the fast-scroll handle,
                // so dragging never triggers a reload. It is re-enabled on up (1) and cancel (3).
                // Returning false leaves the event to the scroller.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    AlbumsFragment.this.mSwipeRefresh.setRefreshing(false);
                    AlbumsFragment.this.mSwipeRefresh.setEnabled(false);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    AlbumsFragment.this.mSwipeRefresh.setEnabled(true);
                }
                return false;
            }
        });
        this.mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlbumsFragment.this.restartLoader();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment gets onCreateOptionsMenu and onPrepareOptionsMenu and can add its
        // search item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.needsLoad) {
            restartLoader();
        }
    }

    // from MusicGallery.TabLifecycle
    @Override
    public void onDeselected() {
        // Collapsing here fires onMenuItemActionCollapse, which clears the query and reloads the
        // full album list before the tab is shown again.
        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onReselected() {
        // Scrolls to the top only when a finished, non-empty list is shown.
        if (this.mRecyclerView != null && this.adapter != null && !this.adapter.isLoading() && this.adapter.getItemCount() > 0) {
            this.mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.pendingSearchCollapse && this.searchMenuItem != null) {
            this.searchMenuItem.collapseActionView();
            this.pendingSearchCollapse = false;
        }
    }

    // Private Method
    private void setupRecyclerView() {
        final int gridMargin = getResources().getDimensionPixelOffset(R.dimen.grid_space);
        this.mRecyclerView.setHasFixedSize(true);
        // Two columns; the same count is given to the spacing decoration, which spaces items by
        // the grid_space dimension.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(getActivity(), 2, gridMargin, false));
    }

    private void restartLoader() {
        // Without a host nothing is loaded and needsLoad stays true, so the next onResume tries again.
        if (getActivity() == null) {
            return;
        }
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // The first call creates the loader with initLoader. Later calls use restartLoader,
        // because initLoader on an existing id would only redeliver the old result and not run the
        // query again with the new searchQuery.
        if (loaderManager.getLoader(this.fragmentId) == null) {
            loaderManager.initLoader(this.fragmentId, null, this.loaderCallbacks);
        } else {
            loaderManager.restartLoader(this.fragmentId, null, this.loaderCallbacks);
        }
        this.needsLoad = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu, so
        // searchMenuItem and its listeners are set again on each new menu.
        setupSearchView(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_gallery_menu, menu);
    }

    private void setupSearchView(final Menu menu) {
        this.searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
        // Without a SearchView the search item is hidden, and none of the listeners below are
        // attached.
        if (searchView == null) {
            menu.findItem(R.id.action_search).setVisible(false);
            return;
        }
        searchView.setQueryHint(getString(R.string.search_albums_edit_box_hint));
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Public Method
            @Override
            public boolean onQueryTextChange(String query) {
                // Compares the trimmed text, so typing a trailing space after rock does not
                // reload. The first change from null to an empty string does count as a change.
                if (TextUtils.equals(AlbumsFragment.this.searchQuery, query.trim())) {
                    return true;
                }
                AlbumsFragment.this.searchQuery = query.trim();
                AlbumsFragment.this.restartLoader();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling;
                // filtering already happens on each change.
                return false;
            }
        });
        this.searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Public Method
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AlbumsFragment.this.mSwipeRefresh.setRefreshing(false);
                // Pull-to-refresh is off while searching. All menu items but search are hidden,
                // and the query is reset so the expanded search starts from the full list.
                AlbumsFragment.this.mSwipeRefresh.setEnabled(false);
                int i = 0;
                while (i < menu.size()) {
                    boolean visible;
                    MenuItem menuItem = menu.getItem(i);
                    if (menuItem.getItemId() == R.id.action_search) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    menuItem.setVisible(visible);
                    i++;
                }
                AlbumsFragment.this.searchQuery = "";
                AlbumsFragment.this.restartLoader();
                return true;
            }

            @Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
                AlbumsFragment.this.mSwipeRefresh.setRefreshing(false);
                AlbumsFragment.this.mSwipeRefresh.setEnabled(true);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                AlbumsFragment.this.searchQuery = "";
                AlbumsFragment.this.restartLoader();
                // Rebuilds the options menu, which calls onPrepareOptionsMenu and so
                // setupSearchView again.
                AlbumsFragment.this.getActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }
}
