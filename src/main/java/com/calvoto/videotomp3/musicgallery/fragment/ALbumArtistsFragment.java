/*
 * Lists albums or artists in a two-column grid from a cursor loader, narrowed by the search text,
 * and opens GalleryActivity for the tapped item. The type read from the arguments (1 albums, 2
 * artists) chooses the adapter, the searched column, the hint and the empty text. Typing,
 * expanding or collapsing search, pull-to-refresh and the first resume all set query and call
 * restartLoader. That call builds a loader through createLoader, and showCursor hands its results
 * to the adapter. The gallery's result returns under request code 10 and is forwarded to the
 * attached MediaSelectionListener. onCreate reads type before onCreateView builds the adapter.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import search.SearchTokenizer;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.GridSpacingItemDecoration;
import com.calvoto.videotomp3.musicgallery.activity.GalleryActivity;
import com.calvoto.videotomp3.musicgallery.adapter.AlbumAdapter;
import com.calvoto.videotomp3.musicgallery.adapter.ArtistAdapter;
import com.calvoto.videotomp3.musicgallery.adapter.CursorAdapter;
import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;
import java.util.List;

import gallery.MediaSelectionListener;
import gallery.MediaFragmentHost;

public class ALbumArtistsFragment extends BaseMusicFragment implements MediaFragmentHost
{
  /**
   * These three views are filled by ButterKnife.bind in onCreateView and stay null until then.
   */
  @BindView
  ProgressBar mSpinnerLoading;
  @BindView
  SwipeRefreshLayout mSwipeRefresh;
  @BindView
  RecyclerView mRecyclerView;

  /**
   * Built in onCreateView as an ArtistAdapter or AlbumAdapter according to type; the loader and
   * click callbacks use it.
   */
  private CursorAdapter adapter;
  /**
   * Set in onAttach only when the host implements MediaSelectionListener, and cleared in onDetach;
   * while it is null, gallery results are dropped.
   */
  private MediaSelectionListener listener;
  /**
   * Reassigned every time onPrepareOptionsMenu runs; it is null before the menu is first prepared,
   * which collapseSearchView and onStart check.
   */
  private MenuItem searchMenuItem;
  /**
   * Trimmed search text that createLoader tokenizes; it is also passed to the adapter with each
   * cursor.
   */
  private String query;
  /**
   * Set after opening the gallery, so onStart collapses the search view once when the fragment
   * returns.
   */
  private boolean collapseOnResult;
  private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
  {
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
      showCursor(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
      // The spinner appears only when nothing is shown yet, so a reload over existing results
      // keeps them on screen.
      if (adapter == null || adapter.getItemCount() == 0)
        mSpinnerLoading.setVisibility(View.VISIBLE);
      adapter.setLoading(true);
      return createLoader(query);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
      // Drops the adapter's cursor when the loader's data becomes invalid.
      adapter.updateCursor(null, query);
    }

    // Hides the spinner, shows the list, swaps in the new cursor and stops the pull-to-refresh
    // indicator.
    public void showCursor(Loader<Cursor> loader, Cursor data)
    {
      mSpinnerLoading.setVisibility(View.INVISIBLE);
      mRecyclerView.setVisibility(View.VISIBLE);
      adapter.updateCursor(data, query);
      adapter.setLoading(false);
      mSwipeRefresh.setRefreshing(false);
    }
  };
  private final CursorAdapter.OnItemClickListener itemClickListener = new CursorAdapter.OnItemClickListener()
  {
    @Override
    public boolean onItemLongClick(View view, int position)
    {
      // Returning false leaves long clicks unconsumed.
      return false;
    }

    @Override
    public void onItemClick(View view, int position)
    {
      Cursor cursor = adapter.getItem(position);
      // Nothing happens when the row has no cursor or the fragment is detached.
      if (cursor == null || activity == null)
        return;
      Intent activityIntent = activity.getIntent();

      // column 0 holds the id, column 1 the artist or album name
      long mediaId = cursor.getLong(0);
      String mediaTitle = cursor.getString(1);
      // An empty name or "<unknown>" is replaced with the localized unknown-artist or
      // unknown-album label, depending on type.
      if (TextUtils.isEmpty(mediaTitle) || "<unknown>".equalsIgnoreCase(mediaTitle))
        mediaTitle = activity.getString(type == 2 ? R.string.unknown_artist : R.string.unknown_album);

      // The target class, extra bundle and file limit (default 1) come from this activity's own
      // launch intent and are passed on unchanged.
      Intent intent = GalleryActivity.createIntent(activity,
              (Class) activityIntent.getSerializableExtra("ARG_TARGET_CLASS"),
              activityIntent.getBundleExtra("ARG_TARGET_EXTRA"),
              type, mediaId, mediaTitle,
              activityIntent.getIntExtra("ARG_MAX_FILES_TO_SELECT", 1));
      // Request code 10 is matched in onActivityResult. collapseOnResult makes onStart() close the
      // search view when the fragment comes back.
      startActivityForResult(intent, 10);
      collapseOnResult = true;
    }
  };
  /**
   * True only until the first restartLoader call; after that, onResume() no longer triggers a reload.
   */
  private boolean reloadOnResume = true;
  // 1 lists albums, 2 lists artists
  private int type = 1;

  public ALbumArtistsFragment()
  {
  }

  /**
   * The type is stored under "arg_type", and onCreate reads it back with 1 as the default.
   */
  public static ALbumArtistsFragment newInstance(int type)
  {
    Bundle args = new Bundle();
    args.putInt("arg_type", type);

    ALbumArtistsFragment fragment = new ALbumArtistsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static ALbumArtistsFragment newArtistsInstance()
  {
    return ALbumArtistsFragment.newInstance(2);
  }

  /**
   * Runs on every onPrepareOptionsMenu, so the search item and its listeners are refetched and
   * attached again each time. If there is no action view, the search item is hidden.
   */
  private void setupSearchMenu(final Menu menu)
  {
    searchMenuItem = menu.findItem(R.id.action_search);
    SearchView searchView = (SearchView) searchMenuItem.getActionView();
    if (searchView == null)
    {
      menu.findItem(R.id.action_search).setVisible(false);
      return;
    }

    searchView.setQueryHint(getString(type == 2 ?
            R.string.search_artists_edit_box_hint : R.string.search_albums_edit_box_hint));

    if (activity != null)
    {
      SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
      if (searchManager != null)
      {
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
      }
    }

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextChange(String newText)
      {
        // The comparison uses trimmed text, so typing "abba " after "abba" returns without
        // reloading.
        if (TextUtils.equals(query, newText.trim()))
          return true;
        query = newText.trim();
        restartLoader();
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query)
      {
        // Returning false leaves submit handling to SearchView; the list already follows each text
        // change.
        return false;
      }
    });

    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
    {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item)
      {
        // While search is open, pull-to-refresh is off and every menu item except search is
        // hidden. The query is reset so the full list loads.
        mSwipeRefresh.setRefreshing(false);
        mSwipeRefresh.setEnabled(false);
        for (int i = 0; i < menu.size(); i++)
        {
          MenuItem menuItem = menu.getItem(i);
          menuItem.setVisible(menuItem.getItemId() == R.id.action_search);
        }
        query = "";
        restartLoader();
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item)
      {
        // Collapsing restores the menu items and refresh and reloads with an empty query.
        // invalidateOptionsMenu makes onPrepareOptionsMenu run setupSearchMenu again.
        mSwipeRefresh.setRefreshing(false);
        mSwipeRefresh.setEnabled(true);
        for (int i = 0; i < menu.size(); i++)
          menu.getItem(i).setVisible(true);
        query = "";
        restartLoader();
        activity.invalidateOptionsMenu();
        return true;
      }
    });
  }

  private void setupRecyclerView()
  {
    // The decoration's span count of 2 must match the GridLayoutManager's span count for the
    // spacing to line up.
    final int gridSpacing = getResources().getDimensionPixelOffset(R.dimen.grid_space);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
    mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(activity, 2, gridSpacing, true));
  }

  public static ALbumArtistsFragment newAlbumsInstance()
  {
    return newInstance(1);
  }

  /**
   * Each search token adds one LIKE clause, and the clauses are joined with AND. For albums, "rock
   * live" gives "album||artist LIKE ? ESCAPE '\' AND album||artist LIKE ? ESCAPE '\'" with the
   * args "%rock%" and "%live%", so both words must appear somewhere in the album name plus artist.
   * No tokens give a null selection and null args. Results are sorted newest _id first.
   */
  private Loader<Cursor> createLoader(String query)
  {
    StringBuilder selectionBuilder = new StringBuilder("");
    final List<String> list = new ArrayList<>();
    String[] words = SearchTokenizer.tokenize(query);
    for (int j = 0; j < words.length; j++)
    {
      if (j > 0)
      {
        selectionBuilder.append(" AND ");
      }

      if (type == 2)
      {
        // ESCAPE '\' lets a backslash in a token mark a literal % or _ instead of a wildcard.
        selectionBuilder.append("artist LIKE ? ESCAPE '\\'");
      }
      else
      {
        selectionBuilder.append("album||artist LIKE ? ESCAPE '\\'");
      }

      list.add("%" + words[j] + "%");
    }

    return new CursorLoader(activity, type == 2 ? ArtistAdapter.PROJECTION : AlbumAdapter.PROJECTION,
            type == 2 ? ArtistAdapter.SELECTION : AlbumAdapter.SELECTION,
            selectionBuilder.toString().isEmpty() ? null : selectionBuilder.toString(),
            list.isEmpty() ? null : list.toArray(new String[0]),
            "_id desc");
  }

  /**
   * Restarting discards any load in progress under loaderId and builds a fresh one from the
   * current query. Without an activity it does nothing, and reloadOnResume stays unchanged.
   */
  private void restartLoader()
  {
    if (activity == null)
      return;
    LoaderManager.getInstance(this).restartLoader(loaderId, null, loaderCallbacks);
    reloadOnResume = false;
  }

  @Override
  public void collapseSearchView()
  {
    // Collapsing only when expanded avoids triggering the collapse listener, with its reload, when
    // search is already closed.
    if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
    {
      searchMenuItem.collapseActionView();
    }
  }

  @Override
  public void scrollToTop()
  {
    // Scrolling is skipped while a load is running or the list is empty.
    if (mRecyclerView != null && adapter != null)
    {
      if (!adapter.isLoading() && adapter.getItemCount() > 0)
      {
        mRecyclerView.smoothScrollToPosition(0);
      }
    }
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    if (context instanceof MediaSelectionListener)
    {
      listener = (MediaSelectionListener) context;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_music_media_template, null, false);
    ButterKnife.bind(this, view);

    TextView noData = view.findViewById(R.id.no_data);
    // The no_data view set here also becomes the adapter's empty view below.
    noData.setText(type == 2 ? R.string.no_artists : R.string.no_albums);

    mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent));

    setupRecyclerView();

    if (type == 2)
    {
      adapter = new ArtistAdapter(activity, null);
    }
    else
    {
      adapter = new AlbumAdapter(activity, null);
    }
    adapter.setOnItemClickListener(itemClickListener);
    adapter.setEmptyView(view.findViewById(R.id.no_data));
    mRecyclerView.setAdapter(adapter);
    // Pull-to-refresh reloads with the current query.
    mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        restartLoader();
      }
    });
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Only the menu is inflated here; the search wiring happens in onPrepareOptionsMenu.
    inflater.inflate(R.menu.music_gallery_menu, menu);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The search view is collapsed once after returning from the gallery; the collapse listener
    // resets the query and reloads.
    if (collapseOnResult && searchMenuItem != null)
    {
      searchMenuItem.collapseActionView();
      collapseOnResult = false;
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    setupSearchMenu(menu);
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 10 comes from onItemClick. The data is forwarded as it is, whatever the
    // resultCode and even when null.
    if (requestCode == 10)
    {
      if (listener != null)
        listener.onMediaSelected(data);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Only the first resume loads; once restartLoader has run, later resumes keep the current
    // results.
    if (reloadOnResume)
      restartLoader();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The type is read here, before onCreateView, because the view and adapter setup depend on it.
    setHasOptionsMenu(true);
    Bundle args = getArguments();
    if (args != null)
    {
      type = args.getInt("arg_type", 1);
    }
  }

}
