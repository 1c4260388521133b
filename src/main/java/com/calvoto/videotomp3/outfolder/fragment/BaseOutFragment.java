/*
 * Shows output media files from folders chosen by a subclass in a swipe-to-refresh list, with
 * per-item popup actions and a multi-select action mode for sharing and deleting. Subclasses
 * supply the adapter, the loader, the source folders, the extensions and the media type. loadFiles
 * restarts the LoaderManager loader, OutFileLoader scans the folders in the background, and
 * onFilesLoaded sorts by the host activity's sort type before handing the list to the adapter. An
 * adapter observer drives updateActionMode, which toggles the empty view and starts, retitles or
 * finishes the action mode from the selected count. Rename and delete run through separate
 * activities whose result listeners update the adapter or reload.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import util.ShareUtils;

import androidx.loader.content.Loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import helper.InfoHelper;
import helper.PlayerHelper;

import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.activity.RenameFileActivity;
import com.calvoto.videotomp3.database.MediaFileDatabase;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.WrapContentLinearLayoutManager;
import com.calvoto.videotomp3.outfolder.activity.OutFolderActivity;
import com.calvoto.videotomp3.outfolder.adapter.OutFileAdapter;
import com.calvoto.videotomp3.outfolder.model.OutAudio;
import com.calvoto.videotomp3.outfolder.model.OutFile;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import fileutil.FileExtensions;

import listener.ItemClickListener;

import filelist.FileListLoader;
import filelist.FileSorter;

public abstract class BaseOutFragment<T extends OutFile> extends Fragment {
    /**
     * Guards requestCounter so that concurrent nextRequestId calls never return the same id.
     */
    private static final Object lock = new Object();
    private static final int generatedViewId = View.generateViewId();
    private static int requestCounter = 0;

    @BindView(R.id.recycler_view)
    RecyclerView mRecycler;
    @BindView(R.id.no_data)
    LinearLayout mNoTasks;
    @BindView(R.id.spinner_loading)
    ProgressBar mLoadingSpinner;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefresh;

    private ActionMode actionMode;
    private MediaFileDatabase database;
    /**
     * Set from loadRequested on every adapter change and cleared by loadFiles. When it is still
     * set at the next onResume, the list is loaded again.
     */
    private boolean reloadOnResume;
    private OutFileAdapter adapter;
    /**
     * Set when a share is launched from the action mode and consumed in onStop, so the selection
     * is dropped once the fragment stops.
     */
    private boolean selectionPending;
    private int loaderId;
    private String[] fileExtensions;
    /**
     * True once loadFiles has run with an attached activity. It stops onStart from loading again,
     * lets resortList act, and lets the receiver react.
     */
    private boolean loadRequested = false;
    private NewMediaReceiver newMediaReceiver;

    /**
     * Sorting provider for the loader.
     */
    private final FileListLoader.SortProvider sortProvider = new FileListLoader.SortProvider() {
        @Override
        public Comparator getComparator() {
            // Reads the activity's sortType at call time, so each sort uses the current choice. It
            // falls back to 0 while detached and assumes the host is an OutFolderActivity.
            return FileSorter.getComparator(getActivity() != null ?
                    ((OutFolderActivity) getActivity()).sortType : 0);
        }
    };

    /**
     * Loader callback object to handle the loader.
     */
    private final LoaderManager.LoaderCallbacks<List<T>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<T>>() {
        @Override
        public void onLoadFinished(Loader<List<T>> loader, List<T> files) {
            onFilesLoaded(loader, files);
        }

        @Override
        public Loader<List<T>> onCreateLoader(int id, Bundle args) {
            // Hides the empty view while a load is running, so it does not flash before results
            // arrive.
            mNoTasks.setVisibility(View.INVISIBLE);
            //noinspection unchecked
            return (Loader<List<T>>) createLoader(getActivity(), getSourceDirs(), fileExtensions, sortProvider);
        }

        @Override
        public void onLoaderReset(Loader<List<T>> loader) {
        }

        // Ends both loading indicators before the items change. A list with zero or one entry is
        // passed through unsorted.
        public void onFilesLoaded(Loader loader, List<T> files) {
            mLoadingSpinner.setVisibility(View.INVISIBLE);
            mSwipeRefresh.setRefreshing(false);

            if (files != null && files.size() > 1)
                Collections.sort(files, sortProvider.getComparator());
            //noinspection unchecked
            adapter.setItems(files);
        }
    };

    /**
     * Pre-increment makes ids start at 1: the first fragment created gets 1, the next gets 2, and
     * so on.
     */
    private static int nextRequestId() {
        synchronized (lock) {
            return ++requestCounter;
        }
    }

    private void updateActionMode() {
        // Returns before touching the action mode once state is saved or the fragment is detached,
        // because starting an action mode then is not allowed.
        if (isStateSaved() || !isAdded())
            return;
        reloadOnResume = loadRequested;
        mRecycler.setVisibility(adapter.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        mNoTasks.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        int checkedItemCount = adapter.getSelectedCount();
        // With nothing selected, finishing the mode runs onDestroyActionMode, which clears the
        // selection and nulls actionMode.
        if (checkedItemCount == 0) {
            if (actionMode != null)
                actionMode.finish();
            return;
        }

        if (checkedItemCount > 0) {
            // Starts the mode only once. Later changes just retitle it; for example, 3 selected
            // items give the title "3". invalidate reruns onPrepareActionMode so that Select all
            // hides once everything is selected.
            if (actionMode == null)
                actionMode = startActionMode(actionModeCallback);
            if (actionMode != null) {
                actionMode.setTitle(Integer.toString(checkedItemCount));
                actionMode.invalidate();
            }
        }
    }

    protected void playFile(String path, String title) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            PlayerHelper.play((AppCompatActivity) activity, path, title);
    }

    public void clearSelection() {
        if (adapter != null) adapter.clearSelection();
    }

    protected void shareFile(String shareType, String path) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            ShareUtils.share(activity, shareType, path);
    }

    protected void showFileInfo(String path) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            InfoHelper.showInfo((AppCompatActivity) activity, path, getString(R.string.more_info));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind fills the @BindView fields from this root, so none of the views below
        // may be used before it runs.
        View root = inflater.inflate(R.layout.output_fragment_template, container, false);
        ButterKnife.bind(this, root);
        database = new MediaFileDatabase(getActivity());

        adapter = createAdapter(getActivity());
        adapter.setItemClickListener(itemClickListener);

        // The list's look is set up only while attached. The adapter and the listeners are still
        // set up without an activity.
        if (getActivity() != null) {
            final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity().getApplicationContext());
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(layoutManager);
            DividerItemDecoration spacesItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
            Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.outfolder_inset_audio_divider);
            if (divider != null)
                spacesItemDecoration.setDrawable(divider);
            mRecycler.addItemDecoration(spacesItemDecoration);

            mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        }

        mLoadingSpinner.setVisibility(View.VISIBLE);
        // The observer posts to the RecyclerView's queue, so updateActionMode runs after the
        // adapter change has finished rather than inside the notify call.
        adapter.registerAdapterDataObserver(new SimpleAdapterObserver() {
            @Override
            public void onChanged() {
                if (mRecycler != null)
                    mRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateActionMode();
                        }
                    });
            }
        });
        mRecycler.setAdapter(adapter);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFiles();
            }
        });
        // The start-new-task button is hidden when a subclass returns no intent, so the click
        // handler below is not reached in that case.
        mNoTasks.findViewById(R.id.start_new_task).setVisibility(getStartTaskIntent() == null ? View.GONE : View.VISIBLE);
        mNoTasks.findViewById(R.id.start_new_task).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                startActivity(getStartTaskIntent());
            }
        });
        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver created in onStart is unregistered only here, and nulling it lets the next
        // onStart register a fresh one.
        if (newMediaReceiver != null) {
            newMediaReceiver.unregister();
            newMediaReceiver = null;
        }
    }

    public ActionMode startActionMode(ActionMode.Callback actionModeCallback) {
        if (getActivity() == null)
            return null;
        return ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Works only after a load has been requested and while items exist. It sorts a copy with the
     * current comparator and then passes it to setItems, so sortMode itself is not read.
     */
    public void resortList(int sortMode) {
        if (loadRequested && adapter != null && adapter.getItemCount() > 0) {
            List<T> list = new ArrayList<>(adapter.getItems());
            //noinspection unchecked
            if (list.size() > 1) Collections.sort(list, sortProvider.getComparator());
            adapter.setItems(list);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loadFiles, which clears it again, so one resume triggers at
        // most one reload.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadFiles();
        }
    }

    /**
     * restartLoader drops any earlier loader with this id and calls onCreateLoader again, so every
     * call rescans the folders. Nothing happens while detached.
     */
    protected void loadFiles() {
        if (getActivity() != null && isAdded()) {
            loadRequested = true;
            reloadOnResume = false;
            LoaderManager.getInstance(this).restartLoader(loaderId, null, loaderCallbacks);
        }
    }

    public void scrollToTop() {
        if (mRecycler != null && adapter != null && !adapter.isEmpty()) {
            try {
                // Any Throwable from scrolling is swallowed, so a failed scroll does not stop the
                // caller.
                mRecycler.scrollToPosition(0);
            } catch (Throwable ignored) {
            }
        }
    }

    protected void renameFile(final OutFile file) {
        // The listener is registered before the rename activity starts, so the result is delivered
        // to this file object.
        RenameFileActivity.setResultListener(new RenameFileActivity.ResultListener() {
            @Override
            public void onResult(Message msg) {
                // Only a what of -1 (the value of Activity.RESULT_OK) with a Bundle payload is
                // handled. The item is updated in place and then located in the adapter by its old
                // path.
                if (msg.what != -1 || !(msg.obj instanceof Bundle)) return;
                Bundle bundle = (Bundle) msg.obj;
                String oldPath = bundle.getString("old_path");
                String newPath = bundle.getString("new_path");
                if (!TextUtils.isEmpty(newPath) && file != null) {
                    File newFile = new File(newPath);
                    file.filePath = newFile.getAbsolutePath();
                    file.name = FileExtensions.getFileName(newFile.getAbsolutePath());
                    file.lastModified = newFile.lastModified();
                    if (adapter != null)
                        adapter.updateItem(oldPath, file);
                }
            }
        });
        FragmentActivity activity = getActivity();
        if (file != null && activity != null)
            RenameFileActivity.start(activity, file.filePath);
    }

    protected boolean handleMenuAction(MenuItem item, OutFile file) {
        switch (item.getItemId()) {
            case R.id.action_info:
                showFileInfo(file.filePath);
                return true;
            case R.id.action_share:
                // OutAudio items are shared as audio and every other OutFile as video.
                String shareType = file instanceof OutAudio ? ShareUtils.TYPE_AUDIO : ShareUtils.TYPE_VIDEO;
                shareFile(shareType, file.filePath);
                return true;
            case R.id.action_play:
                playFile(file.filePath, null);
                return true;
            case R.id.action_rename:
                renameFile(file);
                return true;
            case R.id.action_delete:
                deleteFiles(file.filePath);
                return true;
            default:
                return false;
        }
    }

    public void resetStatusBarColor() {
        if (getActivity() == null)
            return;
        Window window = getActivity().getWindow();
        if (window == null)
            return;
        int statusBarColor = ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark);
        // Restores the primary dark status bar colour. It is called when the action mode is
        // destroyed.
        window.setStatusBarColor(statusBarColor);
    }

    protected void deleteFiles(String... paths) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        DeleteFileActivity.setResultListener(new DeleteFileActivity.ResultListener() {
            @Override
            public void onResult(Message msg) {
                // On a what of -1, deleted items are removed first. Any remaining selection is
                // cleared and updateActionMode then finishes the mode, and the folder is rescanned
                // last to pick up the real disk state.
                if (msg.what != -1)
                    return;
                if (adapter != null) {
                    adapter.removeDeleted();
                    if (adapter.getSelectedCount() > 0) {
                        adapter.getSelectedPaths().clear();
                        adapter.notifyDataSetChanged();
                        updateActionMode();
                    }
                    loadFiles();
                }
            }
        });
        DeleteFileActivity.start(activity, true, paths);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pending selection from an earlier share no longer applies after a restart.
        selectionPending = false;
        if (newMediaReceiver == null)
            newMediaReceiver = new NewMediaReceiver(getActivity());
        // The automatic load runs only on the first start; later starts rely on onResume, refresh
        // or broadcasts.
        if (!loadRequested)
            loadFiles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loaderId and fileExtensions are fixed here, before onCreateView and onStart, because
        // onCreateLoader and loadFiles read them.
        loaderId = nextRequestId();
        fileExtensions = getFileExtensions();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (selectionPending && adapter != null) {
            adapter.clearSelection();
            selectionPending = false;
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (getActivity() == null)
                return false;
            getActivity().getMenuInflater().inflate(R.menu.out_folder_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (adapter == null) return true;
            menu.findItem(R.id.action_select_all).setVisible(!adapter.isAllSelected());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_share) {
                if (adapter != null) {
                    List<String> paths = adapter.getSelectedPaths();
                    // Every multi-selection share uses the audio type, whatever the item class.
                    ShareUtils.share(getActivity(), ShareUtils.TYPE_AUDIO, paths.toArray(new String[0]));
                    selectionPending = true;
                }
            } else if (item.getItemId() == R.id.action_delete) {
                if (adapter != null && getActivity() != null) {
                    // The selected paths are copied into an array for the delete activity. The
                    // selection is cleared only after a successful result.
                    List<String> paths = new ArrayList<>(adapter.getSelectedPaths());
                    deleteFiles(paths.toArray(new String[0]));
                }
            } else if (item.getItemId() == R.id.action_select_all) {
                if (adapter != null) {
                    adapter.selectAll(true);
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, including after updateActionMode finishes it with
            // nothing selected.
            resetStatusBarColor();
            if (adapter != null) adapter.clearSelection();
            actionMode = null;
        }
    };

    private final ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public boolean updateSelection(View root, int position) {
            final OutFile file = (OutFile) adapter.getItem(position);
            if (file == null || getActivity() == null)
                return false;
            // Only the selection markers of this row are changed; the more button is hidden while
            // the row is selected.
            if (adapter.isSelected(file.filePath)) {
                root.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                root.findViewById(R.id.more).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
            } else {
                root.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.more).setVisibility(View.VISIBLE);
                root.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
            }
            return true;
        }

        @Override
        public boolean onItemLongClick(final View root, int position) {
            // While the action mode is active, a long press shows no popup.
            if (actionMode != null)
                return false;
            final OutFile file = (OutFile) adapter.getItem(position);
            showPopupMenu(file, root.findViewById(R.id.popup_anchor));
            return true;
        }

        @Override
        public void onItemClick(View root, int position) {
            final OutFile file = (OutFile) adapter.getItem(position);
            if (file == null || getActivity() == null)
                return;
            // In action mode a click only refreshes this row's selection markers and never plays
            // the file.
            if (actionMode != null) {
                if (adapter.isSelected(file.filePath)) {
                    root.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                }
            } else {
                // A file that no longer exists on disk is dropped from both the list and the
                // database instead of being played.
                if (!new File(file.filePath).exists()) {
                    ShareUtils.showToast(getActivity().getApplicationContext(), R.string.file_not_exist, true);
                    adapter.removeItem(file.filePath);
                    database.removeFile(file.filePath);
                    return;
                }
                PlayerHelper.play((AppCompatActivity) getActivity(), file.filePath, null);
            }
        }
    };

    protected abstract void showPopupMenu(OutFile file, View anchor);

    protected abstract Intent getStartTaskIntent();

    protected abstract OutFileLoader createLoader(
            Context context, File[] sources, String[] extensions, FileListLoader.SortProvider sortProvider);

    protected abstract int getMediaType();

    protected abstract String[] getFileExtensions();

    protected abstract File[] getSourceDirs();

    protected abstract OutFileAdapter createAdapter(Context context);

    /**
     * Scans each source folder for non-empty files that match an extension and are not currently
     * being converted. Each match is turned into an item through createOutFile.
     */
    protected static abstract class OutFileLoader extends FileListLoader {
        private final String[] extensions;

        protected OutFileLoader(Context context, File[] sources, String[] extensions, SortProvider sortProvider) {
            super(context, sources, sortProvider);
            this.extensions = extensions;
        }

        /**
         * Extensions are matched with a leading dot added. With {"mp3"}, "song.mp3" matches and
         * "song.wav" does not. A null or empty extension array accepts any non-empty name.
         */
        private boolean matchesExtension(String path) {
            if (TextUtils.isEmpty(path))
                return false;
            if (extensions != null) {
                for (String ext : extensions) {
                    if (!ext.startsWith("."))
                        ext = "." + ext;
                    if (path.endsWith(ext))
                        return true;
                }
            }
            return extensions == null || extensions.length == 0;
        }

        /**
         * Skips the file that a running ConvertService is still writing, compared by path.
         */
        private boolean isBeingConverted(File file) {
            File current = ConvertService.getCurrentFile();
            return current != null && ConvertService.isServiceRunning() && FileExtensions.isSamePath(file.getPath(), current.getPath());
        }

        @Override
        public List loadInBackground() {
            final List result = new ArrayList();
            // With no sources, an empty list is returned rather than null.
            File[] sources = getFiles();

            if (sources == null || sources.length == 0)
                return result;

            for (File dir : sources) {
                if (!dir.isDirectory())
                    continue;
                // The array returned by listFiles is not used. Matches are added to result inside
                // accept while it runs on the loader's background thread.
                dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        boolean isMatchingFile = file.isFile()
                                && matchesExtension(file.getName().toLowerCase(Locale.ROOT))
                                && !isBeingConverted(file)
                                && file.length() > 0;
                        if (isMatchingFile) {
                            OutFile outFile = createOutFile(file);
                            //noinspection unchecked
                            result.add(outFile);
                        }
                        return isMatchingFile;
                    }
                });
            }
            return result;
        }

        protected abstract OutFile createOutFile(File file);
    }

    /**
     * Listens for this app's new-media and new-path broadcasts and reloads the list when one
     * applies to this fragment.
     */
    private class NewMediaReceiver extends BroadcastReceiver {
        private final Context appContext;

        /**
         * Unregisters with the same context it was registered on.
         */
        private void unregister() {
            appContext.unregisterReceiver(this);
        }

        private NewMediaReceiver(Context context) {
            appContext = context;
            IntentFilter intentFilter = new IntentFilter("com.calvoto.videotomp3audioconverter.newmedia");
            intentFilter.addAction("com.calvoto.videotomp3audioconverter.newmedia");
            intentFilter.addAction("BaseOutFragment.NEW_PATH_ACTION");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(
                    context,
                    this,
                    intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until the first load, since onStart will load anyway.
            if (!loadRequested)
                return;
            String action = intent == null ? "" : intent.getAction();
            if ("BaseOutFragment.NEW_PATH_ACTION".equals(action)) {
                loadFiles();
            } else if ("com.calvoto.videotomp3audioconverter.newmedia".equals(action) ||
                    "com.calvoto.videotomp3audioconverter.newmedia".equals(action)) {
                // A missing media_type reads as -1, and only a value equal to getMediaType()
                // causes a reload.
                int mediaType = intent.getIntExtra("media_type", -1);
                if (getMediaType() == mediaType) {
                    DebugLog.log("OutFileBR", "MINE (reload)");
                    loadFiles();
                } else {
                    DebugLog.log("OutFileBR", "NOT MINE");
                }
            }
        }
    }

    /**
     * Routes every range callback to onChanged. Subclasses implement just that one method, and
     * final keeps the routing fixed.
     */
    protected static abstract class SimpleAdapterObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onChanged();
        }

        @Override
        public abstract void onChanged();
    }

}
