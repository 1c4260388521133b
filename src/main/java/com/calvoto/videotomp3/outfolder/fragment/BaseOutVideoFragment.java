/*
 * Shows the video files found in an output directory as a list. From there the user can play,
 * inspect, cut, convert, share, rename or delete them. reloadFiles starts or restarts a
 * VideoFileLoader, which scans the directory in the background. onLoadFinished sorts the result by
 * the hosting activity's sort type and hands it to the adapter. A long press opens a support
 * action mode for multi-selection, and while it is open, taps toggle selection instead of playing.
 * A broadcast receiver, registered from onResume until onPause, reloads the list when a new video
 * lands under the output directory. needsRefresh stays true until the first load and makes the
 * receiver and re-sorting skip their work until then.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.activity.ToAudioConverter;
import com.calvoto.videotomp3.activity.VideoCutter;
import com.calvoto.videotomp3.database.MediaStoreHelper;
import com.calvoto.videotomp3.dialog.MediaInfoDialog;
import com.calvoto.videotomp3.dialog.MusicPlayer;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.FileStorageUtils;
import com.calvoto.videotomp3.helper.TextWatcherAdapter;
import com.calvoto.videotomp3.outfolder.FileWatchingLoader;
import com.calvoto.videotomp3.outfolder.SortComparatorFactory;
import com.calvoto.videotomp3.outfolder.listener.SelectionListener;
import com.calvoto.videotomp3.outfolder.activity.OutFolderActivity;
import com.calvoto.videotomp3.outfolder.adapter.OutVideoAdapter;
import com.calvoto.videotomp3.outfolder.model.AudioOutItem;
import com.calvoto.videotomp3.videoplayer.VideoPlayer;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 视频列表
 */

public abstract class BaseOutVideoFragment extends BaseOutMediaFragment {

    /**
     * The same action string is checked again in onReceive, so both must change together.
     */
    private static final IntentFilter newVideoFilter = new IntentFilter(
            "com.calvoto.videotomp3audioconverter.newvideo");
    @BindView(R.id.recycler_view)
    RecyclerView mRecycler;
    @BindView(R.id.spinner_loading)
    ProgressBar mLoadingSpinner;
    @BindView(R.id.no_data)
    View mNoTasks;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefresh;
    /**
     * Created in onCreateView, so callbacks that can run without a view null-check it. Selection
     * inside the adapter is keyed by file path, not by position.
     */
    private OutVideoAdapter adapter;

    /**
     * Only the field initializer sets this to true, and only reloadFiles clears it, so onResume
     * triggers a load just once per fragment instance.
     */
    private boolean needsRefresh = true;
    /**
     * Set after sharing. onStart runs before onResume, so the action mode is finished only if the
     * fragment was stopped while the share target was shown. If it was merely paused, onResume
     * clears the flag and the selection survives.
     */
    private boolean actionModeDirty;

    private MediaStoreHelper database;
    /**
     * Non-null exactly while the contextual selection bar is shown; onDestroyActionMode resets it
     * to null.
     */
    private ActionMode actionMode;
    /**
     * Exists only between onResume and onPause, so broadcasts are handled only while the fragment
     * is resumed.
     */
    private NewVideoReceiver receiver;

    private LoaderManager.LoaderCallbacks<List<AudioOutItem>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<AudioOutItem>>() {
                @Override
                public Loader<List<AudioOutItem>> onCreateLoader(int id, Bundle args) {
                    // Hides the empty-state view during loading so it does not show stale results.
                    mNoTasks.setVisibility(View.INVISIBLE);
                    // getOutputDir and extensionPattern are read when the loader is created, and
                    // restartLoader creates a new one. A changed directory or pattern therefore
                    // takes effect on the next reload.
                    return new VideoFileLoader(getActivity(), getOutputDir(), extensionPattern);
                }

                @Override
                public void onLoadFinished(Loader<List<AudioOutItem>> loader,
                                           List<AudioOutItem> data) {
                    mLoadingSpinner.setVisibility(View.INVISIBLE);
                    // Falls back to sort type 0 when the fragment is detached, because the cast to
                    // OutFolderActivity needs a live activity.
                    Collections.sort(data, SortComparatorFactory.createComparator(
                            getActivity() == null ? 0 :
                            ((OutFolderActivity) getActivity()).sortType));
                    adapter.setItems(data);
                    mRecycler.setVisibility(View.VISIBLE);
                    // The empty view appears only after a finished load returns no items, never
                    // during loading.
                    mNoTasks.setVisibility(data == null || data.isEmpty()
                            ? View.VISIBLE : View.INVISIBLE);
                    mSwipeRefresh.setRefreshing(false);

                    // Selection lives in the adapter and outlasts a reload, for example after a
                    // delete. Ending the mode at zero items also clears the selection through
                    // onDestroyActionMode, while any other count only updates the title and menu.
                    if (actionMode != null) {
                        int selectedCount = adapter.getSelectedCount();
                        if (selectedCount == 0) {
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(String.valueOf(selectedCount));
                            actionMode.invalidate();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<AudioOutItem>> loader) {

                }
            };

    private SelectionListener itemListener = new SelectionListener() {
        @Override
        public void onItemClick(View view, int position) {
            AudioOutItem item = adapter.getItem(position);

            if (item == null || getActivity() == null) {
                return;
            }

            // In selection mode a tap toggles selection. The row's views are switched directly
            // rather than rebinding the row, with a true result treated as now selected.
            if (actionMode != null) {
                if (adapter.toggleSelection(item.path)) {
                    view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.more).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.more).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                }
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // nulls actionMode. Unselecting the last item therefore leaves selection mode.
                if (adapter.getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                    actionMode.invalidate();
                }
            } else {
                // The list can hold a file that was removed outside the app since the last scan.
                // Tapping it drops the row and its database record instead of launching a player
                // on a missing path.
                if (!new File(item.path).exists()) {
                    CommonUtils.showToastFromResource(
                            getActivity().getApplicationContext(), R.string.file_not_exist, true);
                    adapter.removeItem(item.path);
                    database.deleteByPath(item.path);
                } else {
                    VideoPlayer.start(getActivity(), item.path, null);
                }
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            AudioOutItem item = adapter.getItem(position);

            if (item == null || getActivity() == null) {
                return false;
            }
            // A long press toggles selection whether or not the mode is already open. The mode is
            // started only once at least one item is selected.
            if (adapter.toggleSelection(item.path)) {
                view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
            }

            if (adapter.getSelectedCount() == 0 && actionMode != null) {
                actionMode.finish();
            } else {
                if (actionMode == null && adapter.getSelectedCount() > 0) {
                    // startActionMode returns null when detached, so the title update below is
                    // guarded again.
                    actionMode = startActionMode(actionModeCallback);
                }

                if (actionMode != null) {
                    actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                    actionMode.invalidate();
                }
            }

            // Consumes the long press once the item and activity checks pass, so no normal click
            // follows it.
            return true;
        }

        @Override
        public boolean onMoreClick(View view, int position) {

            // The per-item menu is disabled during multi-selection so single-item actions cannot
            // run against a different selection.
            if (actionMode != null) {
                return false;
            }

            AudioOutItem item = adapter.getItem(position);

            // item may be null for a stale position; showPopupMenu ignores null items and anchors.
            showPopupMenu(item, view.findViewById(R.id.popup_anchor));

            return true;
        }
    };


    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (getActivity() == null) {
                return false;
            }

            getActivity().getMenuInflater().inflate(R.menu.out_folder_action_mode_menu,
                    menu);


            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Select all is hidden once everything is selected, so that button only ever adds
            // items.
            MenuItem item = menu.findItem(R.id.action_select_all);
            if (adapter != null && adapter.isAllSelected()) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.action_share) {
                if (adapter != null) {
                    List<String> paths = adapter.getSelectedPaths();
                    String[] pathArr = paths.toArray(new String[paths.size()]);
                    CommonUtils.shareFiles(getActivity(), "video/*", pathArr);
                    // Marks the mode to be closed when the fragment is started again after the
                    // share target took over the screen.
                    actionModeDirty = true;
                }
            } else if (item.getItemId() == R.id.action_delete) {
                if (adapter != null && getActivity() != null) {
                    List<String> paths = adapter.getSelectedPaths();
                    // The finish listener is set before the activity starts so it is in place when
                    // deletion completes. Rescanning the directory lets onLoadFinished end or
                    // retitle the mode based on the remaining selection.
                    DeleteFileActivity.setFinishListener(new DeleteFileActivity.OnFinishListener() {
                        @Override
                        public void onFinished(Message msg) {
                            reloadFiles();
                        }
                    });
                    DeleteFileActivity.start(getActivity(), true,
                            paths.toArray(new String[0]));
                }
            } else if (item.getItemId() == R.id.action_select_all) {
                if (adapter != null) {
                    boolean all = adapter.isAllSelected();
                    // If every item is already selected, the action closes selection mode instead
                    // of selecting again.
                    if (all) {
                        mode.finish();
                    } else {
                        adapter.setAllSelected(true);
                        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                        mode.invalidate();
                    }
                }
            }


            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by back, the close button or finish(), so
            // cleanup belongs here and not in the individual actions.
            resetStatusBarColor();
            if (adapter != null) {
                adapter.clearSelection();
            }
            actionMode = null;
        }
    };

    /**
     * Returns null when detached; the action mode is started on the host AppCompatActivity, so the
     * host must be one.
     */
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (getActivity() == null) {
            return null;
        }
        return ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
    }

    /**
     * Only leaves selection mode; the list itself is not rescanned here.
     */
    @Override
    public void reloadItems() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onSortTypeChanged(int sortType) {

        // Skips re-sorting until the first load has happened or while the list is empty. The
        // activity's sort type is passed to the comparator factory, and the list is sorted in place.
        if (needsRefresh || adapter == null || adapter.getItemCount() <= 0) {
            return;
        }

        Collections.sort(adapter.getItems(), SortComparatorFactory.createComparator(
                getActivity() == null ? 0 : ((OutFolderActivity) getActivity()).sortType));
        adapter.notifyDataSetChanged();
    }

    // Restores the status bar color after the action mode is closed
    public void resetStatusBarColor() {
        // Window.setStatusBarColor exists only from API 21, so older devices keep whatever color
        // they have.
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
     * Each popup gets a new listener bound to the item it was opened for, so a later list change
     * does not redirect the action.
     */
    private void showPopupMenu(AudioOutItem item, View anchor) {
        if (item == null || anchor == null || getActivity() == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(R.menu.out_folder_video_options);
        popupMenu.setOnMenuItemClickListener(new VideoMenuListener(item));
        popupMenu.show();
    }

    // 视频更多中的事件
    private class VideoMenuListener implements PopupMenu.OnMenuItemClickListener {
        private AudioOutItem videoItem;

        private VideoMenuListener(AudioOutItem item) {
            videoItem = item;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            FragmentActivity activity = getActivity();
            if (activity == null || videoItem == null) {
                return false;
            }
            // Unknown menu ids fall through and still return true, which marks the click as
            // handled.
            switch (item.getItemId()) {
                case R.id.action_info:
                    MediaInfoDialog.show((AppCompatActivity) activity, videoItem.path,
                            getString(R.string.more_info));
                    break;
                case R.id.action_play:
                    VideoPlayer.start(activity, videoItem.path, null);
                    break;

                case R.id.action_play_as_audio:
                    MusicPlayer.show((AppCompatActivity) activity, videoItem.path);
                    break;

                case R.id.action_cut:
                    // The plain file path is passed as the Intent data through Uri.parse, so the
                    // receiving activity gets a path-shaped Uri with no scheme.
                    startActivity(new Intent(activity, VideoCutter.class)
                            .setData(Uri.parse(videoItem.path)));
                    break;

                case R.id.action_delete:
                    // A single-file delete takes the same route as the multi-select delete and
                    // reloads the whole list when it finishes.
                    DeleteFileActivity.setFinishListener(new DeleteFileActivity.OnFinishListener() {
                        @Override
                        public void onFinished(Message msg) {
                            reloadFiles();
                        }
                    });
                    DeleteFileActivity.start(activity, true, videoItem.path);
                    break;

                case R.id.action_convert_audio:
                    startActivity(new Intent(activity, ToAudioConverter.class)
                            .setData(Uri.parse(videoItem.path)));
                    break;

                case R.id.action_share:
                    CommonUtils.shareFiles(activity, "video/*",
                                                 new String[]{videoItem.path});
                    break;

                case R.id.action_rename:
                    renameFile(videoItem);
                    break;


            }
            return true;
        }
    }

    /**
     * Renames a file while keeping its extension: the target is parent + trimmed new name +
     * oldExtension. Renaming clip.mp4 to " trip " therefore produces trip.mp4 in the same
     * directory. On success the database path, the media store entry and the in-memory item are
     * all updated.
     */
    private void renameFile(final AudioOutItem item) {

        final Activity activity = getActivity();
        if (activity == null || item == null) {
            return;
        }

        final String filePath = item.path;

        final String oldExtension = FileUtils.getExtension(filePath);
        final String baseName = FileUtils.getBaseName(filePath);

        final File source = new File(filePath);
        final File parent = source.getParentFile();

        // Inflated with a null parent because the dialog supplies the container.
        View renameView = LayoutInflater.from(getActivity()).inflate(R.layout.rename_file_view, null);

        final EditText name = renameView.findViewById(R.id.name);
        name.setText(baseName);

        // The positive button gets a null listener here so AlertDialog does not dismiss
        // automatically. The real handler is attached in onShow, which keeps the dialog open when
        // the name already exists.
        final AlertDialog renameDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rename)
                .setView(renameView)
                .setPositiveButton(R.string.rename, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create();

        // AlertDialog buttons exist only once the dialog is shown, so the button is wired up here.
        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton == null) {
                    return;
                }
                // Starts disabled because the field holds the unchanged base name. Rename is
                // allowed only when the trimmed text is non-empty and differs from baseName.
                positiveButton.setEnabled(false);
                name.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        positiveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()) &&
                                     !TextUtils.equals(baseName, s.toString().trim()));
                    }
                });

                // Debounced so a double tap cannot run the move twice.
                positiveButton.setOnClickListener(new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        String newName = name.getText().toString().trim();

                        final File target = new File(parent, newName + oldExtension);

                        // An existing target is reported and the dialog stays open so the user can
                        // pick another name.
                        if (target.exists()) {
                            CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                                             R.string.file_rename_is_exist, true);
                        } else if (FileStorageUtils.moveFile(activity, source, target)) {
                            // The database record is re-pointed before the media store is touched,
                            // so the list stays in step with the file now on disk.
                            database.updatePath(source.getAbsolutePath(), target.getAbsolutePath());

                            CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                                             R.string.rename_success, true);
                            FileUtils.removeFromMediaStore(activity, source);
                            CommonUtils.scanFile(activity.getApplicationContext(), target.getAbsolutePath());
                            File newItemFile = new File(target.getAbsolutePath());
                            // The item is edited in place and the adapter refreshed instead of
                            // rescanning the directory, so the row keeps its place even if the new
                            // name sorts differently.
                            item.path = newItemFile.getAbsolutePath();
                            item.mimeType = FileUtils.getMimeType(newItemFile.getAbsolutePath());
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        } else {
                            CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                                             R.string.rename_failed, true);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        if (renameDialog.getWindow() != null) {
            // Requests the keyboard so the name field can be edited at once when the dialog opens.
            renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The dialog is not shown while the activity is finishing, since its window would be going
        // away.
        if (!activity.isFinishing()) {
            renameDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ButterKnife must bind before any bound view is touched. The database and adapter are
        // created here, so they exist only once a view does.
        View rootView = inflater.inflate(R.layout.output_fragment_template, container, false);

        ButterKnife.bind(this, rootView);

        database = new MediaStoreHelper(getActivity());

        adapter = new OutVideoAdapter(getActivity());
        adapter.setListener(itemListener);

        if (getActivity() != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getActivity().getApplicationContext());
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(layoutManager);

            final RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    getActivity(),
                    layoutManager.getOrientation());
            Drawable divider = ContextCompat.getDrawable(getActivity(),
                                                        R.drawable.outfolder_inset_video_divider);
            // Without the inset drawable the decoration keeps its default divider.
            if (divider != null) {
                ((DividerItemDecoration) dividerItemDecoration).setDrawable(divider);
            }
            mRecycler.addItemDecoration(dividerItemDecoration);

            mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R
                    .color.colorAccent));
        }

        // Stays visible until the first onLoadFinished hides it.
        mLoadingSpinner.setVisibility(View.VISIBLE);

        mRecycler.setAdapter(adapter);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFiles();
            }
        });

        // The start-task button shows only when createIntent returns something. The click calls
        // createIntent again rather than reusing this first result.
        mNoTasks.findViewById(R.id.start_new_task).setVisibility(createIntent() == null ? View.GONE
                                                                 : View.VISIBLE);
        mNoTasks.findViewById(R.id.start_new_task).setOnClickListener(new
                                                                                      DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                startActivity(createIntent());
            }
        });

        return rootView;
    }

    /**
     * Only calls the superclass; it adds no behavior of its own.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clearing needsRefresh first stops the receiver and onSortTypeChanged from skipping work. The
     * first call creates the loader under this fragment's instanceId. Later calls restart it, so
     * the directory is listed again instead of returning the cached result.
     */
    private void reloadFiles() {
        needsRefresh = false;
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader loader = loaderManager.getLoader(instanceId);
        if (loader == null) {
            loaderManager.initLoader(instanceId, null, loaderCallbacks);
        } else {
            loaderManager.restartLoader(instanceId, null, loaderCallbacks);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        actionModeDirty = false;

        // The null check keeps a second onResume without an onPause from registering a second
        // receiver.
        if (receiver == null) {
            receiver = new NewVideoReceiver(getActivity());
        }

        // After the first load needsRefresh is false, so later resumes reuse the loader's current
        // result.
        if (needsRefresh) {
            reloadFiles();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is unregistered with the same context it registered on and then dropped, so
        // the next onResume registers a fresh one.
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }

        if (needsRefresh) {
            reloadFiles();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // See actionModeDirty: this closes the selection bar left over from sharing.
        if (actionModeDirty) {
            if (actionMode != null) {
                actionMode.finish();
            }
            actionModeDirty = false;
        }
    }

    /**
     * Registers itself in its constructor, so creating one is enough to start listening.
     * unregister must be called with no other registration or removal in between.
     */
    private class NewVideoReceiver extends BroadcastReceiver {

        private Context context;

        private NewVideoReceiver(Context c) {
            context = c;
            c.registerReceiver(this, newVideoFilter);
        }

        private void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until the first load has run, because that load will pick up
            // the new file anyway.
            if (needsRefresh) {
                return;
            }

            if (intent != null && "com.calvoto.videotomp3audioconverter.newvideo".equals(intent
                    .getAction())) {

                final String path = intent.getStringExtra("path");

                if (!TextUtils.isEmpty(path)) {
                    File videoFile = new File(path);

                    // The check is a string prefix on the path. A match reloads the whole
                    // directory rather than inserting only the one file.
                    if (!videoFile.getPath().startsWith(getOutputDir().getPath())) {
                        return;
                    }
                    reloadFiles();
                }

            }
        }
    }


    /**
     * Static so it holds no implicit reference to the fragment and cannot keep a destroyed
     * fragment alive while loading.
     */
    private static class VideoFileLoader extends FileWatchingLoader {

        private final Pattern pattern;

        private VideoFileLoader(Context context, File fileOrDirectory, Pattern pattern) {
            super(context, fileOrDirectory);
            this.pattern = pattern;
        }

        /**
         * Work is delegated to loadItems, which does the directory scan.
         */
        @Override
        public Object loadInBackground() {
            return loadItems();
        }

        private boolean matchesName(String name) {
            // find() matches anywhere in the name, not the whole name. Callers pass a lowercased
            // name, so the pattern only needs to match lowercase text.
            return pattern.matcher(name).find();
        }

        public List<AudioOutItem> loadItems() {

            List<AudioOutItem> data = new ArrayList<>();

            File fileOrDirectory = getFile();

            if (fileOrDirectory.isDirectory()) {

                File[] files = fileOrDirectory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // A file is listed only if its name matches and it is not the file
                        // currently being converted. Zero-length files are left out too, such as
                        // an output that has been created but not yet written.
                        return matchesName(pathname.getName().toLowerCase())
                                && !isBeingConverted(pathname)
                                && pathname.length() > 0;
                    }
                });

                // listFiles returns null on an I/O error, which yields an empty list rather than
                // an exception.
                if (files != null) {

                    for (File file : files) {
                        AudioOutItem item = new AudioOutItem();
                        item.path = file.getAbsolutePath();
                        item.mimeType = FileUtils.getMimeType(file.getAbsolutePath());
                        item.size = file.length();
                        item.dateModified = file.lastModified();
                        item.extension = FileUtils.getExtension(file.getAbsolutePath());
                        // Drops the first character, so a value like ".mp4" is stored as "mp4"; an
                        // empty extension stays empty.
                        if (item.extension.length() > 0) {
                            item.extension = item.extension.substring(1);
                        }
                        data.add(item);
                    }
                }
            }

            return data;
        }

        /**
         * A file counts as in use only while the conversion service is running and its current
         * file has exactly the same getPath string. A different spelling of the same path does not
         * match.
         */
        private boolean isBeingConverted(File file) {
            File current = ConvertService.getCurrentFile();
            return current != null && ConvertService.isServiceRunning()
                   && TextUtils.equals(file.getPath(), current.getPath());
        }
    }

}
