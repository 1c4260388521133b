/*
 * Lists audio files from a cursor loader and lets the user search, sort, pick one or several
 * files, browse folders or record voice, then hands the chosen paths to a subclass. restartLoader
 * drives loaderCallbacks, which build the loader through createLoader and, when it finishes, swap
 * the cursor into AudioGalleryAdapter together with the current searchQuery. Taps and long presses
 * reach itemListener: in selection action mode they toggle selections, otherwise they pass a path
 * to onFilesSelected. onFilesSelected asks canSelectFiles and, on acceptance, flags search
 * collapse and action mode finish for onPause and onStop. searchQuery and sortMode are read only
 * when a loader is created, so every change to them is followed by restartLoader.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.cursor.MediaCursorLoader;
import com.calvoto.videotomp3.dialog.SongOptionsDialog;
import com.calvoto.videotomp3.helper.AppPreferences;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.LinearLayoutManagerWithSmoothScroller;
import com.calvoto.videotomp3.mediabrowse.BrowseMediaActivity;
import com.calvoto.videotomp3.musicgallery.MusicGallery;
import com.calvoto.videotomp3.musicgallery.activity.TabsActivity;
import com.calvoto.videotomp3.musicgallery.adapter.AudioGalleryAdapter;
import com.calvoto.videotomp3.widget.compound.RadioGroup2;
import com.calvoto.videotomp3.widget.recyclerfastscroll.RecyclerFastScroller;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsSongsFragment extends IdentifiedFragment implements MusicGallery.TabLifecycle {

    /**
     * Set in onActivityCreated; a long press starts multi-selection only while this is true.
     */
    private boolean multiSelectEnabled = false;
    /**
     * Read from the launching intent, defaulting to -1. The limit check compares the selected
     * count for equality with this value, so with -1 the count never matches and no cap applies;
     * with 3, a fourth new selection is refused.
     */
    private int maxSelectFiles = -1;

    /**
     * True only until the first restartLoader, so the first onResume loads the list and later
     * resumes reload only when the stored sort changed.
     */
    private boolean reloadOnResume = true;
    /**
     * Non-null while the selection action mode is shown; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * Set by onFilesSelected and consumed in onStop, so the selection bar closes once the screen
     * is left rather than while it is still visible.
     */
    private boolean finishActionModePending;
    /**
     * Set by onFilesSelected and consumed in onPause, once the search menu item is known.
     */
    private boolean collapseSearchPending;
    /**
     * These three views are filled by ButterKnife.bind in onCreateView and are null before it
     * runs.
     */
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.spinner_loading)
    ProgressBar mSpinnerLoading;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefresh;
    private MenuItem searchMenuItem;
    private AudioGalleryAdapter audioAdapter;
    /**
     * Null until the search view is first expanded, then the trimmed search text; it goes to both
     * the loader and the adapter.
     */
    private String searchQuery;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The spinner appears only when there is nothing to show yet, so a reload over an
            // existing list does not hide it.
            if (audioAdapter == null || audioAdapter.getItemCount() == 0) {
                mSpinnerLoading.setVisibility(View.VISIBLE);
            }
            audioAdapter.setLoading(true);

            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mSpinnerLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // The adapter receives the query together with the new cursor.
            audioAdapter.swapCursor(data, searchQuery);
            audioAdapter.setLoading(false);
            mSwipeRefresh.setRefreshing(false);
            // The adapter is attached only after the first load, so an empty list is never shown
            // before data arrives.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(audioAdapter);
            }
            // After a reload the action mode title is re-synced with the adapter's selected count,
            // and a count of zero closes the mode.
            if (actionMode != null) {
                int selectedCount = audioAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(String.valueOf(selectedCount));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter drops its cursor when the loader resets, keeping the current query.
            audioAdapter.swapCursor(null, searchQuery);
        }
    };
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false stops the action mode from starting when the fragment has no
            // activity.
            if (getActivity() == null) {
                return false;
            }
            getActivity().getMenuInflater().inflate(R.menu.gallery_music_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Done hands every selected path to onFilesSelected in one call.
            if (item.getItemId() == R.id.action_done) {
                List<String> list = audioAdapter.getSelectedPaths();
                onFilesSelected(list.toArray(new String[0]));
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes the status bar color that startActionMode set.
            restoreStatusBarColor();
            if (audioAdapter != null) {
                audioAdapter.clearSelection();
            }
            actionMode = null;
        }
    };
    // Sort modes: 0/1 date, 2/3 name, 4/5 duration, 6/7 size; even values are descending.
    private int sortMode = 0;
    /**
     * Routes row taps, long presses and option-button taps; each reads the row's cursor, and any
     * exception from those reads is swallowed.
     */
    private AudioGalleryAdapter.ItemListener itemListener = new AudioGalleryAdapter.ItemListener() {
        @Override
        public void onItemClick(View view, final int position) {

            // View type 2 is the entry that opens the file browser
            if (audioAdapter.getItemViewType(position) == 2) {
                browseFiles();
            } else {
                Cursor cursor = audioAdapter.getCursorAtPosition(position);
                if (cursor == null) return;

                try {
                    // Column 10 is read as the id that keys selections and column 1 as the file
                    // path.
                    long id = cursor.getLong(10);
                    String path = cursor.getString(1);
                    // While the action mode is open a tap toggles selection instead of picking the
                    // file.
                    if (actionMode != null) {
                        // The limit only blocks adding a row; a row that is already selected can
                        // still be deselected. With maxSelectFiles 3 and three rows selected,
                        // tapping a fourth row shows the toast and returns.
                        if (!audioAdapter.isSelected(id) && audioAdapter.getSelectedCount() == maxSelectFiles) {
                            CommonUtils.showToast(getActivity().getApplicationContext(),
                                    getString(R.string.select_files_limit_msg,
                                            maxSelectFiles), false);
                            return;
                        }

                        // The overlay views on the tapped row are updated directly; a true result
                        // shows them, otherwise they are hidden.
                        if (audioAdapter.toggleSelection(id)) {
                            view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                        }
                        // Deselecting the last row finishes the action mode, whose destroy
                        // callback clears the selection.
                        if (audioAdapter.getSelectedCount() == 0) {
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(Integer.toString(audioAdapter.getSelectedCount()));
                        }
                    } else {
                        onFilesSelected(path);
                    }
                } catch (Exception ignore) {

                }


            }

        }

        @Override
        public boolean onItemLongClick(View view, final int position) {
            if (audioAdapter.getItemViewType(position) == 2) {
                return false;
            }
            // Returning false leaves the long press unconsumed when only a single file may be
            // picked.
            if (!multiSelectEnabled) {
                return false;
            }

            Cursor cursor = audioAdapter.getCursorAtPosition(position);
            if (cursor == null) return false;

            try {
                long id = cursor.getLong(10);

                // Returning true consumes the long press even though the selection is unchanged.
                if (!audioAdapter.isSelected(id) && audioAdapter.getSelectedCount() == maxSelectFiles) {
                    CommonUtils.showToast(getActivity().getApplicationContext(),
                            getString(R.string.select_files_limit_msg,
                                    maxSelectFiles), false);
                    return true;
                }

                if (audioAdapter.toggleSelection(id)) {
                    view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                }
                // The first selection starts the action mode. startActionMode returns null without
                // an activity, in which case the title update is skipped.
                if (audioAdapter.getSelectedCount() == 0 && actionMode != null) {
                    actionMode.finish();
                } else {
                    if (actionMode == null && audioAdapter.getSelectedCount() > 0) {
                        actionMode = startActionMode(actionModeCallback);
                    }
                    if (actionMode != null) {
                        actionMode.setTitle(Integer.toString(audioAdapter.getSelectedCount()));
                    }

                }
                return true;
            } catch (Exception ignore) {
                return false;
            }

        }

        @Override
        public boolean onItemOptionsClick(View view, int position) {
            // The browse row has no options, so the tap is consumed with nothing done.
            if (audioAdapter.getItemViewType(position) == 2) {
                return true;
            }
            // Options are not offered while rows are being selected.
            if (actionMode != null) {
                return false;
            }
            Cursor cursor = audioAdapter.getCursorAtPosition(position);
            if (cursor == null) return true;

            try {

                long id = cursor.getLong(10);
                String path = cursor.getString(1);

                if (isAdded() && getActivity() != null) {
                    SongOptionsDialog.show((AppCompatActivity) getActivity(),
                            path, id, 0);
                }
                return true;
            } catch (Exception ignore) {
                return false;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without a parent; ButterKnife then binds the fields above from
        // it.
        View rootView = layoutInflater.inflate(R.layout.fragment_music_media_template, null, false);
        ButterKnife.bind(this, rootView);

        if (getActivity() != null) {
            // The layout manager is set only when an activity exists.
            mRecyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(
                    getActivity().getApplicationContext()));
        }
        mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(),
                R.color.colorAccent));

        // The adapter starts with no cursor; data arrives in onLoadFinished.
        audioAdapter = new AudioGalleryAdapter(getActivity(), null);
        audioAdapter.setHeaderView(null);
        audioAdapter.setItemListener(itemListener);

        RecyclerFastScroller fastScroller = rootView.findViewById(R.id.fastscroller);
        fastScroller.attachRecyclerView(mRecyclerView);

        // While the fast-scroll handle is dragged, pull-to-refresh is turned off so the drag
        // cannot start a reload. It is turned back on when the finger lifts or the touch is
        // cancelled.
        fastScroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mSwipeRefresh.setRefreshing(false);
                        mSwipeRefresh.setEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mSwipeRefresh.setEnabled(true);
                        break;
                }
                return false;
            }
        });

        // Pull-to-refresh reloads with the current query and sort.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                restartLoader();
            }
        });


        // The stored sort is read with the current value, 0 at first, as the default.
        sortMode = AppPreferences.getSongsSortBy(getActivity(), sortMode);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            ImageButton fabButton = getActivity().findViewById(R.id.fab_record);
            if (fabButton != null) {

                // Extra bottom padding lets the last rows scroll clear of the record button.
                mRecyclerView.setPadding(
                        mRecyclerView.getPaddingLeft(),
                        mRecyclerView.getPaddingTop(),
                        mRecyclerView.getPaddingRight(),
                        getResources().getDimensionPixelOffset(
                                R.dimen.media_list_padding_bottom_with_fab));
                fabButton.setVisibility(View.VISIBLE);
                fabButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        startVoiceRecorder();
                    }
                });
            }
        }

        // A missing extra gives -1, meaning no selection limit.
        maxSelectFiles = getActivity().getIntent().getIntExtra(
                MusicGallery.ARG_MAX_SELECT_FILES, -1);
        // With 1 only single picks by tap are possible; with -1 or 5, long press starts
        // multi-selection.
        multiSelectEnabled = maxSelectFiles != 1;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after creation loads unconditionally.
        if (reloadOnResume) {
            restartLoader();
        }
        // The stored sort can differ from this fragment's copy when another screen changed it.
        // Only a real change triggers a reload.
        int sort = AppPreferences.getSongsSortBy(getActivity(), sortMode);
        if (sortMode != sort) {
            sortMode = sort;
            restartLoader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Uses fragmentId as the loader id. The first call creates the loader, and later calls restart
     * it so a new searchQuery or sortMode is used. Without an activity nothing happens and
     * reloadOnResume stays set.
     */
    private void restartLoader() {
        if (getActivity() == null) {
            return;
        }
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader<Cursor> loader = loaderManager.getLoader(fragmentId);
        if (loader == null) {
            loaderManager.initLoader(fragmentId, null, loaderCallbacks);
        } else {
            loaderManager.restartLoader(fragmentId, null, loaderCallbacks);
        }
        reloadOnResume = false;
    }

    // Falls back to the default songs loader when the subclass provides none
    private Loader<Cursor> createLoader() {
        // The subclass may return null, which selects the default audio loader with the same query
        // and sort.
        Loader<Cursor> loader = onCreateLoader(searchQuery, sortMode);
        return loader == null ? MediaCursorLoader.createAudioLoader(getActivity(), searchQuery, sortMode) : loader;
    }

    private void startVoiceRecorder() {
        if (getActivity() == null) {
            return;
        }
        // The recorder is launched only when some activity handles the intent; if none does,
        // nothing happens, and a launch failure shows a toast.
        Intent voice = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (voice.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                startActivityForResult(voice,
                        RECORD_VOICE_REQUESTED);
            } catch (Exception e) {
                CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                        R.string.unable_start_voice_recoder, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag stays set until a pause happens while the search menu item exists.
        if (collapseSearchPending) {
            if (searchMenuItem != null) {
                searchMenuItem.collapseActionView();
                collapseSearchPending = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is cleared even when no action mode is open.
        if (finishActionModePending) {
            if (actionMode != null) {
                actionMode.finish();
            }
            finishActionModePending = false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The search view is set up again each time the menu is prepared, including after
        // invalidateOptionsMenu.
        setupSearchView(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.music_gallery_menu, menu);

        // The plain ids 3 and 2 are matched in onOptionsItemSelected; order 101 places sort after
        // the inflated items.
        MenuItem sortItem = menu.add(Menu.NONE, 3, 101, R.string.sort_by);
        sortItem.setIcon(R.drawable.ic_sort_24_white);
        sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem pickFiles = menu.add(Menu.NONE, 2, Menu.NONE, R.string.directories);
        pickFiles.setIcon(R.drawable.ic_pick_file_white_24);
        pickFiles.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The directories item is shown only inside TabsActivity.
        pickFiles.setVisible(getActivity() instanceof TabsActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            showSortDialog();
            return true;
        }
        if (item.getItemId() == 2) {
            browseFiles();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        View viewInflated = LayoutInflater.from(
                getActivity()).inflate(R.layout.sort_dialog, null);
        RadioGroup2 rgSort = viewInflated.findViewById(R.id.rg_sort);
        RadioGroup2 rgOrder = viewInflated.findViewById(R.id.rg_order);

        // Maps the current mode onto one sort button and one order button; a mode outside 0 to 7
        // leaves both groups unchecked.
        switch (sortMode) {
            case 0:
                rgSort.check(R.id.sort_date);
                rgOrder.check(R.id.descending);
                break;
            case 1:
                rgSort.check(R.id.sort_date);
                rgOrder.check(R.id.ascending);
                break;
            case 2:
                rgSort.check(R.id.sort_name);
                rgOrder.check(R.id.descending);
                break;
            case 3:
                rgSort.check(R.id.sort_name);
                rgOrder.check(R.id.ascending);
                break;
            case 4:
                rgSort.check(R.id.sort_duration);
                rgOrder.check(R.id.descending);
                break;
            case 5:
                rgSort.check(R.id.sort_duration);
                rgOrder.check(R.id.ascending);
                break;
            case 6:
                rgSort.check(R.id.sort_size);
                rgOrder.check(R.id.descending);
                break;
            case 7:
                rgSort.check(R.id.sort_size);
                rgOrder.check(R.id.ascending);
                break;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setView(viewInflated)
                .create();


        viewInflated.findViewById(R.id.btn_ok).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                dialog.dismiss();
                // The mode is rebuilt from the two groups, for example name with ascending gives 3
                // and size with descending gives 6. If no sort button is checked the old mode is
                // kept, and only a real change is saved and triggers a reload.
                int choosedSortId = rgSort.getCheckedRadioButtonId();
                boolean descending = rgOrder.getCheckedRadioButtonId() == R.id.descending;
                int newSortMode = sortMode;
                switch (choosedSortId) {
                    case R.id.sort_date:
                        newSortMode = descending ? 0 : 1;
                        break;
                    case R.id.sort_name:
                        newSortMode = descending ? 2 : 3;
                        break;
                    case R.id.sort_duration:
                        newSortMode = descending ? 4 : 5;
                        break;
                    case R.id.sort_size:
                        newSortMode = descending ? 6 : 7;
                        break;
                }
                if (newSortMode != sortMode) {
                    sortMode = newSortMode;
                    AppPreferences.setSongsSortBy(getActivity(), sortMode);
                    restartLoader();
                }
            }

        });
        viewInflated.findViewById(R.id.btn_cancel).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                dialog.dismiss();
            }

        });
        // Reset only sets the buttons to date descending, mode 0; nothing is saved until OK is
        // pressed.
        viewInflated.findViewById(R.id.btn_reset).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                rgOrder.check(R.id.descending);
                rgSort.check(R.id.sort_date);
            }

        });
        // The dialog is shown only while the fragment is attached.
        if (isAdded()) {
            dialog.show();
        }

    }

    private void setupSearchView(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);

        // Without an action view the search item is hidden and no listeners are set.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView == null) {
            menu.findItem(R.id.action_search).setVisible(false);
            return;
        }
        // EmptySongsFragment gets its own search hint; other subclasses get the general one.
        searchView.setQueryHint(getString(this instanceof EmptySongsFragment ? R.string.search_songs_edit_box_hint : R.string.search));

        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Comparing trimmed text means edits that add or remove only outer spaces do not
                // reload; "rock" and "rock " count as the same query.
                if (TextUtils.equals(searchQuery, newText.trim())) {
                    return true;
                }
                searchQuery = newText.trim();
                restartLoader();
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSwipeRefresh.setRefreshing(false);
                mSwipeRefresh.setEnabled(false);

                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_search);
                }
                searchQuery = "";
                restartLoader();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSwipeRefresh.setRefreshing(false);
                mSwipeRefresh.setEnabled(true);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
                searchQuery = "";
                restartLoader();
                // Rebuilding the menu runs onPrepareOptionsMenu again, so the search view is set
                // up afresh.
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public void onDeselected() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        if (actionMode != null) {
            actionMode.finish();
            finishActionModePending = false;
        }
    }

    @Override
    public void onReselected() {
        // Scrolls to the top only when loading is done and the list has rows.
        if (mRecyclerView != null && audioAdapter != null && !audioAdapter.isLoading() &&
                audioAdapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Subclasses supply the cursor loader for the given query and sort mode; returning null
     * selects the default audio loader.
     */
    protected abstract Loader<Cursor> onCreateLoader(String searchQuery,
                                                     int sortMode);

    /**
     * Decides whether the chosen paths are accepted; true makes onFilesSelected schedule the
     * search collapse and action mode finish.
     */
    protected abstract boolean canSelectFiles(String... paths);

    private void onFilesSelected(String... paths) {
        if (canSelectFiles(paths)) {
            collapseSearchPending = true;
            finishActionModePending = true;
        }
    }

    /**
     * With storage permission this opens the audio browser with the same selection limit.
     * Otherwise it requests permission with two messages, and a positive result under
     * PICK_FILE_REQUESTED calls this method again.
     */
    private void browseFiles() {
        if (PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
            Intent intent = BrowseMediaActivity.createIntent(getActivity(),
                    BrowseMediaActivity.MediaType.AUDIO, null, maxSelectFiles);
            startActivityForResult(intent, BROWSE_FILES_REQUESTED);
        } else {
            PermissionsRequestActivity.requestStoragePermissions(this,
                    new String[]{getString(R.string.permission_storage_need_pick_file),
                            getString(R.string.permission_storage_need_pick_file_settings)},
                    PICK_FILE_REQUESTED);
        }
    }

    /**
     * Returns null without an activity or when the activity does not start a mode.
     */
    private ActionMode startActionMode(ActionMode.Callback callback) {
        if (getActivity() == null) {
            return null;
        }
        ActionMode mode =
                ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
        // The status bar is recolored only on Lollipop and later, and only when a mode actually
        // started.
        if (mode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(getActivity(),
                        R.color.actionModePrimaryDark));
            }

        }
        return mode;

    }

    private void restoreStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() == null) {
                return;
            }
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setStatusBarColor(ContextCompat.getColor(getActivity(),
                        R.color.colorPrimaryDark));
            }
        }

    }

    /**
     * Request codes that let onActivityResult tell the three launched screens apart.
     */
    private static final int PICK_FILE_REQUESTED = 102;
    private static final int BROWSE_FILES_REQUESTED = 101;
    private static final int RECORD_VOICE_REQUESTED = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Browse results are read from "extra_files" whatever the result code; missing data or a
        // missing list is ignored.
        if (requestCode == BROWSE_FILES_REQUESTED) {
            if (data != null) {
                ArrayList<String> paths = data.getStringArrayListExtra(
                        "extra_files");
                if (paths == null) {
                    return;
                }
                onFilesSelected(paths.toArray(new String[0]));
            }
        } else if (requestCode == RECORD_VOICE_REQUESTED) {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                // The recording's URI is turned into a file path, and an empty path is ignored.
                String path = FileUtils.getPathFromUri(getActivity(), data.getData());
                if (!TextUtils.isEmpty(path)) {
                    onFilesSelected(path);
                }
            }
        }
        // This check runs separately from the chain above, so a permission result retries browsing
        // on success or shows a toast otherwise.
        if (requestCode == PICK_FILE_REQUESTED) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                browseFiles();
            } else {
                if (getActivity() != null) {
                    CommonUtils.showToast(getActivity().getApplicationContext(),
                            getString(R.string.permission_storage_not_granted), true);
                }
            }
        }
    }
}
