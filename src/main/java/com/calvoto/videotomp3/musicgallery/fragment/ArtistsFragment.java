/*
 * Lists the media store's artists in a two-column grid, with a search box that filters by artist
 * name and pull-to-refresh that reloads. Every reload goes through restartLoader, which starts or
 * restarts the loader keyed by fragmentId. loaderCallbacks then show the spinner, pass the cursor
 * and current query to the adapter, and stop the refresh animation. Tapping an artist opens
 * GalleryActivity for that artist and forwards the target class, target extras and selection limit
 * from this activity's launch intent. needsReload makes onResume load once, and searchItem and
 * collapseSearchOnPause let the search box be collapsed when leaving for an artist or switching
 * tabs.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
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

import androidx.annotation.Nullable;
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
import com.calvoto.videotomp3.musicgallery.adapter.ArtistAdapter;
import com.calvoto.videotomp3.widget.recyclerfastscroll.RecyclerFastScroller;
import com.calvoto.videotomp3audioconverter.R;

public class ArtistsFragment extends IdentifiedFragment implements MusicGallery.TabLifecycle {

	private static final Uri artistsUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

	/**
	 * The column order matters: itemListener reads column 0 as the artist id and column 1 as the
	 * name.
	 */
	private static final String[] projection = new String[]{
			BaseColumns._ID,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS
	};

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The spinner appears only when nothing is listed yet, so refreshing or searching a
			// filled grid keeps the old rows visible until new data arrives.
			if (adapter == null || adapter.getItemCount() == 0)
				mSpinnerLoading.setVisibility(View.VISIBLE);
			adapter.setLoading(true);
			return createLoader(searchQuery);

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mSpinnerLoading.setVisibility(View.INVISIBLE);
			mRecyclerView.setVisibility(View.VISIBLE);
			adapter.changeCursorWithFilter(data, searchQuery);
			adapter.setLoading(false);
			// This also ends the pull-to-refresh animation that the swipe gesture started.
			mSwipeRefresh.setRefreshing(false);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Under the loader contract the old cursor is about to be closed, so the adapter must
			// stop holding it.
			adapter.changeCursorWithFilter(null, searchQuery);
		}
	};

	private ArtistAdapter.ArtistItemListener itemListener = new ArtistAdapter.ArtistItemListener() {
		@Override
		public void onItemClick(View view, int position) {
			Cursor cursor = adapter.getItem(position);
			if (cursor != null && getActivity() != null) {
				Intent launchIntent = getActivity().getIntent();
				long artistId = cursor.getLong(0);
				String artistName = cursor.getString(1);
				// Blank names and the media store's "<unknown>" placeholder both show as the
				// localized unknown-artist label.
				if (TextUtils.isEmpty(artistName) || "<unknown>".equalsIgnoreCase(artistName)) {
					artistName = getActivity().getString(R.string.unknown_artist);
				}
				// The target class, target extras and max select count are copied from this
				// activity's own launch intent, so the artist screen ends the pick the same way. A
				// missing limit falls back to -1.
				Intent intent = GalleryActivity.createIntent(getActivity(),
						(Class<? extends Activity>) launchIntent.getSerializableExtra(MusicGallery.ARG_TARGET_CLASS),
						launchIntent.getBundleExtra(MusicGallery.ARG_TARGET_EXTRA), 2,
						artistId, artistName, launchIntent.getIntExtra(MusicGallery.ARG_MAX_SELECT_FILES, -1));
				startActivity(intent);
				// This asks onPause to collapse the search box while the artist screen opens, so
				// coming back shows the full list.
				collapseSearchOnPause = true;
			}
		}

		@Override
		public boolean onItemLongClick(View view, int position) {
			return false;
		}
	};

	@BindView(R.id.recycler_view)
	RecyclerView mRecyclerView;
	@BindView(R.id.spinner_loading)
	ProgressBar mSpinnerLoading;
	@BindView(R.id.refresh_layout)
	SwipeRefreshLayout mSwipeRefresh;

	private String searchQuery;
	private ArtistAdapter adapter;
	private boolean collapseSearchOnPause;

	/**
	 * It starts true so the first onResume loads. restartLoader clears it, so later resumes do not
	 * requery.
	 */
	private boolean needsReload = true;

	/**
	 * With an empty query, both the selection and its args are null and every artist is returned.
	 * Otherwise LIKE matches the name anywhere, for example "bea" becomes the arg "%bea%". Rows
	 * come newest id first.
	 */
	private Loader<Cursor> createLoader(final String searchQuery) {
		String selection = "";
		String[] args = null;
		if (!TextUtils.isEmpty(searchQuery)) {
			selection = MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?";
			args = new String[]{"%" + this.searchQuery + "%"};
		}
		return new CursorLoader(
				getActivity(),
				artistsUri, projection,
				TextUtils.isEmpty(searchQuery) ? null : selection,
				TextUtils.isEmpty(searchQuery) ? null : args,
				BaseColumns._ID + " desc"
		);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_music_media_template, null, false);
		ButterKnife.bind(this, root);

		((TextView) root.findViewById(R.id.no_data)).setText(R.string.no_artists);
		mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));
		setupRecyclerView();

		// The adapter starts without a cursor, and rows arrive only in onLoadFinished.
		adapter = new ArtistAdapter(getActivity(), null);
		adapter.setItemListener(itemListener);
		adapter.setEmptyView(root.findViewById(R.id.no_data));
		mRecyclerView.setAdapter(adapter);

		RecyclerFastScroller scroller = root.findViewById(R.id.fastscroller);
		scroller.attachRecyclerView(mRecyclerView);
		// While the fast-scroll handle is held, pull-to-refresh is switched off so dragging cannot
		// start a refresh, and lifting or a cancel turns it back on. Returning false lets the
		// touch continue to the scroller.
		scroller.setOnHandleTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
						event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					mSwipeRefresh.setRefreshing(false);
					mSwipeRefresh.setEnabled(false);
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
						event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					mSwipeRefresh.setEnabled(true);
				}
				return false;
			}
		});
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				restartLoader();
			}
		});
		return root;
	}

	private void setupRecyclerView() {
		// One spanCount feeds both the layout manager and the spacing decoration, so the gaps line
		// up with the two columns.
		final int spaceDividerLength = getResources().getDimensionPixelOffset(R.dimen.grid_space);
		final int spanCount = 2;
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(getActivity(), spanCount, spaceDividerLength, false));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The options menu is enabled here. onCreateOptionsMenu inflates it, and
		// onPrepareOptionsMenu wires the search view each time the menu is prepared.
		setHasOptionsMenu(true);
	}

	/**
	 * The first call inits the loader and later calls restart it, so a new query takes effect.
	 * When detached it returns early and needsReload is left as it was.
	 */
	private void restartLoader() {
		if (getActivity() == null) {
			return;
		}
		LoaderManager lm = getActivity().getSupportLoaderManager();
		// The loader manager belongs to the activity and is shared by the gallery's tabs, so each
		// fragment keys its loader by its own fragmentId.
		Loader loader = lm.getLoader(fragmentId);
		if (loader == null) {
			lm.initLoader(fragmentId, null, loaderCallbacks);
		} else {
			lm.restartLoader(fragmentId, null, loaderCallbacks);
		}
		needsReload = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag is cleared after collapsing, so only the pause caused by an artist click
		// collapses the search.
		if (collapseSearchOnPause && searchItem != null) {
			searchItem.collapseActionView();
			collapseSearchOnPause = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		setupSearchView(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.music_gallery_menu, menu);
	}

	private MenuItem searchItem;

	/**
	 * searchItem is reassigned on every prepare so onPause and onDeselected act on the current
	 * menu's item.
	 */
	private void setupSearchView(final Menu menu) {
		searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		// With no action view there is nothing to search with, so the search item is hidden.
		if (searchView == null) {
			menu.findItem(R.id.action_search).setVisible(false);
			return;
		}
		searchView.setQueryHint(getString(R.string.search_artists_edit_box_hint));
		if (getActivity() != null) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			}
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// If the trimmed text equals the current query, no reload happens, so typing
				// trailing spaces does not requery.
				if (TextUtils.equals(searchQuery, newText.trim())) {
					return true;
				}
				searchQuery = newText.trim();
				restartLoader();
				return true;
			}
		});
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// While searching, pull-to-refresh is off, all other menu items are hidden, and
				// the query is cleared so the list reloads in full.
				mSwipeRefresh.setRefreshing(false);
				mSwipeRefresh.setEnabled(false);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					item.setVisible(item.getItemId() == R.id.action_search);
				}
				searchQuery = "";
				restartLoader();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				mSwipeRefresh.setRefreshing(false);
				mSwipeRefresh.setEnabled(true);
				for (int i = 0; i < menu.size(); i++) {
					menu.getItem(i).setVisible(true);
				}
				// Collapsing clears the query and reloads the full list. Invalidating the options
				// menu makes it be prepared again, which rewires the search view.
				searchQuery = "";
				restartLoader();
				getActivity().invalidateOptionsMenu();
				return true;
			}
		});
	}

	@Override
	public void onDeselected() {
		// Collapsing here also fires onMenuItemActionCollapse, so leaving the tab drops the filter
		// and reloads the full list.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
	}

	@Override
	public void onReselected() {
		// It scrolls to the top only once loading has finished and there is at least one row.
		if (mRecyclerView != null && adapter != null && !adapter.isLoading() && adapter.getItemCount() > 0) {
			mRecyclerView.smoothScrollToPosition(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This loads once on the first resume. If restartLoader ran while detached and returned
		// early, needsReload stays true and the next resume tries again.
		if (needsReload) {
			restartLoader();
		}
	}
}
