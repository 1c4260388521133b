/*
 * Shows the audio files of an output folder in a list and lets the user act on them one at a time
 * or as a multi-selection. A background loader scans the folder. It keeps only names that match
 * the extension pattern, skips the file the convert service is writing, skips empty files, and
 * hands the list back to be sorted and shown. Taps, long presses and the per-row menu go through
 * one listener, and it depends on shared state. actionMode decides whether a tap plays a file or
 * toggles its selection, and pendingItem remembers which file a menu action, rename or permission
 * round-trip applies to. Views are bound in onCreateView. The first load starts in onResume. Later
 * loads come from new-audio broadcasts, swipe-to-refresh and finished deletions.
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
import android.widget.LinearLayout;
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
import com.calvoto.videotomp3.activity.AudioCutterActivity;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.database.MediaStoreHelper;
import com.calvoto.videotomp3.dialog.MediaInfoDialog;
import com.calvoto.videotomp3.dialog.MusicPlayer;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.FileStorageUtils;
import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.calvoto.videotomp3.helper.TextWatcherAdapter;
import com.calvoto.videotomp3.outfolder.listener.SelectionListener;
import com.calvoto.videotomp3.outfolder.FileWatchingLoader;
import com.calvoto.videotomp3.outfolder.SortComparatorFactory;
import com.calvoto.videotomp3.outfolder.activity.OutFolderActivity;
import com.calvoto.videotomp3.outfolder.adapter.OutAudioAdapter;
import com.calvoto.videotomp3.outfolder.model.VideoOutItem;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rows have two click modes. With no action mode a tap opens the player, and with one active a tap
 * toggles selection. A long press starts or ends the action mode.
 */
public abstract class BaseOutAudioFragment extends BaseOutMediaFragment {

    /**
     * These views are filled by ButterKnife.bind in onCreateView, and the loader callbacks write
     * to them, so no load may start before onCreateView has run.
     */
    @BindView(R.id.spinner_loading)
    ProgressBar mLoadingSpinner;
    @BindView(R.id.no_data)
    LinearLayout mNoTasks;
    @BindView(R.id.recycler_view)
    RecyclerView mRecycler;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mSwipeRefresh;

    /**
     * Created in onCreateView. It keeps the list shown and the set of selected rows keyed by file
     * path, and the action mode reads its selection count.
     */
    private OutAudioAdapter adapter;
    /**
     * Kept in step with the disk: rows are deleted when a tapped file no longer exists, and paths
     * are updated after a rename.
     */
    private MediaStoreHelper outFileDatabase;
    /**
     * Exists only between onResume and onStop; non-null means it is currently registered.
     */
    private NewAudioReceiver newAudioReceiver;
    /**
     * Non-null only while multi-selection is active; onDestroyActionMode sets it back to null
     * whichever way the mode ends.
     */
    private ActionMode actionMode;
    /**
     * Set after a share from the action mode, so that leaving for the share chooser ends the
     * selection in onPause.
     */
    private boolean pendingFinishActionMode;

    /**
     * The row the last popup-menu action was taken on. Rename updates it in place, and
     * onActivityResult uses it once the settings permission comes back.
     */
    private VideoOutItem pendingItem;

    /**
     * True until reloadFiles first runs, and no shown code sets it back to true. While true, onResume
     * starts the load and NewAudioReceiver ignores broadcasts. Once false, onResume no longer reloads, so
     * later refreshes come only from broadcasts, swipe-to-refresh and deletions.
     */
    private boolean autoRefresh = true;

    /**
     * The action string must equal the one checked in NewAudioReceiver.onReceive, or received
     * broadcasts are ignored.
     */
    private final IntentFilter newAudioFilter = new IntentFilter("com.calvoto.videotomp3audioconverter.newaudio");

    /**
     * Returns null when getActivity() is null. Callers must check the result before using it.
     */
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (getActivity() == null) {
            return null;
        }

        // The cast assumes the host is an AppCompatActivity; any other FragmentActivity would
        // throw ClassCastException here.
        return ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
    }

    public void resetStatusBarColor() {
        // Window.setStatusBarColor exists only from API 21. The method restores colorPrimaryDark
        // and is called when the action mode is destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (getActivity() == null)
                return;

            Window window = getActivity().getWindow();
            if (window != null)
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false cancels the action mode, so startSupportActionMode returns null and
            // actionMode stays null.
            if (getActivity() == null)
                return false;

            getActivity().getMenuInflater().inflate(R.menu.out_folder_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The Select all item is hidden once every row is selected. Each invalidate() call
            // below runs this method again, so the item follows the selection.
            MenuItem menuItem = menu.findItem(R.id.action_select_all);
            if (adapter != null && adapter.isAllSelected()) {
                menuItem.setVisible(false);
            } else {
                menuItem.setVisible(true);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_share) {
                // The action mode is left open here. onPause closes it when the share chooser
                // takes the foreground, and onResume drops the flag if no pause came first.
                if (adapter != null) {
                    List<String> paths = adapter.getSelectedPaths();
                    CommonUtils.shareFiles(getActivity(), "audio/*",
                            paths.toArray(new String[paths.size()]));
                    pendingFinishActionMode = true; // finish the action mode once the fragment is paused
                }
            } else if (item.getItemId() == R.id.action_delete) {
                // The click is still consumed when there is nothing to delete, so the menu does
                // not pass it on.
                if (adapter == null || getActivity() == null)
                    return true;
                List<String> paths = adapter.getSelectedPaths();
                // The finish listener is set before the activity starts so that the reload runs
                // afterwards. onLoadFinished then closes or retitles the action mode from the
                // adapter's remaining selection count.
                DeleteFileActivity.setFinishListener(new DeleteFileActivity.OnFinishListener() {
                    @Override
                    public void onFinished(Message message) {
                        reloadFiles();
                    }
                });
                DeleteFileActivity.start(getActivity(), true,
                        paths.toArray(new String[0]));
            } else if (item.getItemId() == R.id.action_select_all) {
                if (adapter != null) {
                    // Selects every row and shows the new count. When everything is already
                    // selected, finishing the mode clears the selection through
                    // onDestroyActionMode.
                    if (!adapter.isAllSelected()) {
                        adapter.setAllSelected(true);
                        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                        mode.invalidate();
                    } else {
                        mode.finish();
                    }
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends: back press, finish() from a click, or an empty
            // selection.
            resetStatusBarColor();
            // clear selection when destroying action mode
            if (adapter != null) {
                adapter.clearSelection();
            }
            // also set action-mode to null
            actionMode = null;
        }
    };

    private SelectionListener itemListener = new SelectionListener() {

        @Override
        public void onItemClick(View itemView, int position) {
            VideoOutItem item = adapter.getItem(position);
            // Rows whose position has no item, or clicks with no host activity, are ignored.
            if (item == null || getActivity() == null)
                return;

            if (actionMode != null) {
                // toggle the selection mark of the clicked row
                if (adapter.toggleSelection(item.path)) {
                    itemView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                }
                // Example: one row selected and tapped again gives a count of 0, so the mode
                // finishes, which clears the selection and sets actionMode to null.
                if (adapter.getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                    actionMode.invalidate();
                }
            } else {
                // A file removed outside the app is dropped from the adapter and the database on
                // the spot, without a full reload, and no player is opened.
                if (!new File(item.path).exists()) {
                    CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                            R.string.file_not_exist, true);
                    adapter.removeItem(item.path);
                    outFileDatabase.deleteByPath(item.path);
                    return;
                }
                MusicPlayer.show((AppCompatActivity) getActivity(), item.path);
            }
        }

        @Override
        public boolean onItemLongClick(View itemView, int position) {
            VideoOutItem item = adapter.getItem(position);
            if (item == null || getActivity() == null)
                return false;

            // Besides the selection marks, the row's more button is hidden while the row is
            // selected and shown again when it is deselected.
            if (adapter.toggleSelection(item.path)) {
                itemView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.more).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.more).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
            }
            // The mode is finished only when one exists, so a long press that deselects the last
            // row outside action mode does nothing more.
            if (adapter.getSelectedCount() == 0 && actionMode != null) {
                // no selected items, finish the action mode
                actionMode.finish();
            } else {
                // startActionMode can return null, with no activity or a cancelled callback; the
                // row then stays selected without an action mode.
                if (actionMode == null && adapter.getSelectedCount() > 0) {
                    actionMode = startActionMode(actionModeCallback);
                }
                if (actionMode != null) {
                    // update the title to show how many selected items
                    actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                    actionMode.invalidate();
                }
            }
            return true;
        }

        @Override
        public boolean onMoreClick(View itemView, int position) {
            // The per-row menu is unavailable during multi-selection, and returning false tells
            // the listener the click was not handled.
            if (actionMode != null) {
                return false;
            }
            VideoOutItem item = adapter.getItem(position);
            showItemMenu(item, itemView.findViewById(R.id.popup_anchor));
            return true;
        }

    };

    private LoaderManager.LoaderCallbacks<List<VideoOutItem>> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<VideoOutItem>>() {
        @Override
        public Loader<List<VideoOutItem>> onCreateLoader(int id, Bundle args) {
            // The empty-state view is hidden while a new loader is created. onLoadFinished decides
            // again whether to show it.
            mNoTasks.setVisibility(View.INVISIBLE);

            // The loader scans getOutputDir() and keeps names that match extensionPattern. It is
            // rebuilt on each restartLoader and reused by initLoader.
            return new AudioFileLoader(getActivity(), getOutputDir(), extensionPattern);
        }

        @Override
        public void onLoadFinished(Loader<List<VideoOutItem>> loader, List<VideoOutItem> outItems) {
            mLoadingSpinner.setVisibility(View.INVISIBLE);

            // Sorts the new list in place before the adapter gets it. The sort type is 0 when getActivity()
            // is null.
            Collections.sort(outItems, SortComparatorFactory.createComparator(
                    getActivity() != null ? ((OutFolderActivity) getActivity()).sortType : 0));
            // The adapter receives the already sorted list, so rows appear in the order chosen in
            // OutFolderActivity.
            adapter.setItems(outItems);
            mRecycler.setVisibility(View.VISIBLE);

            mNoTasks.setVisibility(outItems == null || outItems.isEmpty() ? View.VISIBLE : View.INVISIBLE);

            mSwipeRefresh.setRefreshing(false);

            // Selected files may have been deleted by the reload, so the action mode follows the
            // adapter's current selection count: it ends at 0, otherwise it is retitled with the
            // count.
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
        public void onLoaderReset(Loader<List<VideoOutItem>> loader) {

        }
    };

    /**
     * Static nested, so it keeps no reference to the fragment. Its scan runs in loadInBackground
     * on the loader's worker thread and reads the folder given by getFile().
     */
    private static class AudioFileLoader extends FileWatchingLoader {

        private final Pattern nameFilter;

        @Override
        public List<VideoOutItem> loadInBackground() {
            return loadItems();
        }

        private AudioFileLoader(Context context, File file, Pattern nameFilter) {
            super(context, file);
            this.nameFilter = nameFilter;
        }

        private boolean matchesName(String name) {
            // find() accepts a match anywhere in the name, not only the whole name, so the pattern
            // alone decides how strict the filter is.
            return nameFilter.matcher(name).find();
        }

        public List<VideoOutItem> loadItems() {
            List<VideoOutItem> fileItems = new ArrayList<>();
            File dir = getFile();
            // A missing folder or a plain file gives an empty list, which onLoadFinished shows as
            // the empty state.
            if (!dir.isDirectory()) {
                return fileItems;
            }

            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // The name is lowercased before matching, so "Song.MP3" is tested as
                    // "song.mp3". A file the running convert service is still writing is skipped,
                    // and so is any zero-length file.
                    return matchesName(file.getName().toLowerCase())
                            && !isConverting(file)
                            && file.length() > 0; // make sure the file is not empty
                }
            });

            // listFiles returns null when the folder cannot be read; the list is then empty.
            if (files != null) {
                for (File f : files) {
                    VideoOutItem item = new VideoOutItem();
                    item.path = f.getAbsolutePath();
                    item.mimeType = FileUtils.getMimeType(f.getAbsolutePath());
                    item.size = f.length();
                    item.dateModified = f.lastModified();
                    item.extension = FileUtils.getExtension(f.getAbsolutePath());
                    // The first character of the extension is dropped, so a value such as ".mp3"
                    // is stored as "mp3", and an empty extension stays empty.
                    if (item.extension.length() > 0) {
                        item.extension = item.extension.substring(1);
                    }
                    fileItems.add(item);
                }
            }

            return fileItems;
        }

        private boolean isConverting(File file) {
            // A file counts as in progress only when the service reports it is running and its
            // current file has exactly the same path string.
            File current = ConvertService.getCurrentFile();
            return current != null
                    && ConvertService.isServiceRunning()
                    && TextUtils.equals(file.getPath(), current.getPath());
        }

    }

    private class FileMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Bound to the row whose menu was opened, so each popup acts on its own file even if the
         * list reloads meanwhile.
         */
        private VideoOutItem fileItem;

        private FileMenuClickListener(VideoOutItem fileItem) {
            this.fileItem = fileItem;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            FragmentActivity activity = getActivity();
            if (activity == null || fileItem == null)
                return false;

            // Recorded for every action, so rename and the permission result in onActivityResult
            // can find the row later.
            pendingItem = fileItem;
            switch (item.getItemId()) {
                case R.id.action_cut: {
                    // The cutter receives the file path parsed as the intent's data URI.
                    startActivity(new Intent(activity, AudioCutterActivity.class)
                            .setData(Uri.parse(fileItem.path)));
                    break;
                }
                case R.id.action_rename: {
                    renameFile(fileItem.path);
                    break;
                }
                case R.id.action_delete: {
                    DeleteFileActivity.setFinishListener(new DeleteFileActivity.OnFinishListener() {
                        @Override
                        public void onFinished(Message message) {
                            reloadFiles();
                        }
                    });
                    DeleteFileActivity.start(activity, true, fileItem.path);
                    break;
                }
                case R.id.action_share: {
                    CommonUtils.shareFiles(activity, "audio/*", new String[]{fileItem.path});
                    break;
                }
                case R.id.action_play: {
                    MusicPlayer.show((AppCompatActivity) activity, fileItem.path);
                    break;
                }
                case R.id.action_info: {
                    MediaInfoDialog.show((AppCompatActivity) activity, fileItem.path,
                            getString(R.string.more_info));
                    break;
                }
                case R.id.action_default_ringtone: {
                    // Writing the default ringtone needs the write-settings permission. Without it
                    // the user is sent to settings with request code 100, and onActivityResult
                    // finishes the job using pendingItem.
                    if (PermissionsRequestActivity.canWriteSettings(activity)) {
                        setAsRingtone(fileItem.path);
                    } else {
                        showPermissionDialog(
                                getString(R.string.msg_need_write_ringtone_settings),
                                100);
                    }
                    break;
                }
                case R.id.action_default_notification: {
                    // Same flow as the ringtone case, with request code 101 routed to
                    // setAsNotification.
                    if (PermissionsRequestActivity.canWriteSettings(activity)) {
                        setAsNotification(fileItem.path);
                    } else {
                        showPermissionDialog(
                                getString(R.string.msg_need_write_notification_settings),
                                101);
                    }
                    break;
                }
            }

            return true;
        }

    }

    /**
     * Ringtone and notification entries are shown only when FileUtils.isAudioFile accepts the
     * path. The other entries are always offered.
     */
    private void showItemMenu(VideoOutItem fileItem, View anchorView) {
        if (fileItem == null || anchorView == null || getActivity() == null)
            return;

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.inflate(R.menu.out_folder_audio_options);
        boolean isAudioFile = FileUtils.isAudioFile(fileItem.path);
        popupMenu.getMenu().findItem(R.id.action_default_notification).setVisible(isAudioFile);
        popupMenu.getMenu().findItem(R.id.action_default_ringtone).setVisible(isAudioFile);
        popupMenu.setOnMenuItemClickListener(new FileMenuClickListener(fileItem));
        popupMenu.show();
    }

    /**
     * Only ends multi-selection, which clears it through onDestroyActionMode; it does not reload
     * the folder.
     */
    @Override
    public void reloadItems() {
        // clear the selection
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.output_fragment_template, container, false);
        // Binding must happen before the views below are used, since the fields are null until
        // then.
        ButterKnife.bind(this, view);
        outFileDatabase = new MediaStoreHelper(getActivity());
        adapter = new OutAudioAdapter(getActivity());
        adapter.setListener(itemListener);
        if (getActivity() != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            // Each row keeps its size, which is what setHasFixedSize expects.
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(getActivity(), linearLayoutManager.getOrientation());
            Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.outfolder_inset_audio_divider);
            if (divider != null) {
                dividerItemDecoration.setDrawable(divider);
            }
            mRecycler.addItemDecoration(dividerItemDecoration);
            mSwipeRefresh.setColorSchemeColors(
                    ContextCompat.getColor(getActivity(), R.color.colorAccent));
        }
        // The spinner stays visible until the first onLoadFinished hides it. The load itself
        // starts in onResume, not here.
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mRecycler.setAdapter(adapter);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFiles();
            }
        });
        // The start-new-task button appears only when createIntent() returns an intent, and the
        // click listener launches that same intent.
        mNoTasks.findViewById(R.id.start_new_task).setVisibility(
                createIntent() == null ? View.GONE : View.VISIBLE);
        mNoTasks.findViewById(R.id.start_new_task).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                BaseOutAudioFragment.this.startActivity(createIntent());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Only the base name can be edited, and the original extension is added back, so "song.mp3"
     * renamed to "live" becomes "live.mp3" in the same folder.
     */
    private void renameFile(String oldPath) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        String ext = FileUtils.getExtension(oldPath);
        String name = FileUtils.getBaseName(oldPath);
        final File oldFile = new File(oldPath);
        final File folder = oldFile.getParentFile();

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View renameFileView = factory.inflate(R.layout.rename_file_view, null);
        final EditText nameEditText = renameFileView.findViewById(R.id.name);
        nameEditText.setText(name);
        // The positive button is given a null listener and a real one is attached in onShow, so
        // the dialog can stay open when the new name already exists.
        final AlertDialog renameDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rename)
                .setView(renameFileView)
                .setPositiveButton(R.string.rename, null)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                ).setCancelable(true)
                .create();

        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                if (positiveButton == null) return;

                // The button is disabled until the trimmed text is non-empty and differs from the
                // old name. For example, " song " for a file named "song" leaves it disabled.
                positiveButton.setEnabled(false);

                nameEditText.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        positiveButton.setEnabled(!TextUtils.isEmpty(s.toString().trim())
                                && !TextUtils.equals(name, s.toString().trim()));
                    }
                });
                positiveButton.setOnClickListener(new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        String newFileName = nameEditText.getText().toString().trim();
                        File newFile = new File(folder, newFileName + ext);
                        // An existing target is reported with a toast and the dialog stays open
                        // for another name.
                        if (newFile.exists()) {
                            CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                    R.string.file_rename_is_exist, true);
                        } else {
                            // After a successful move the database path is updated, the old entry
                            // is removed from MediaStore and the new file is scanned, so other
                            // apps see the new name.
                            if (FileStorageUtils.moveFile(activity, oldFile, newFile)) {
                                outFileDatabase.updatePath(oldFile.getAbsolutePath(),
                                        newFile.getAbsolutePath());
                                CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                        R.string.rename_success, true);

                                FileUtils.removeFromMediaStore(activity, oldFile);
                                CommonUtils.scanFile(activity.getApplicationContext(),
                                        newFile.getAbsolutePath());

                                // The shown row is updated in place instead of reloading the
                                // folder. Its size is not touched because a rename does not change
                                // it.
                                if (pendingItem != null) {
                                    File file = new File(newFile.getAbsolutePath());
                                    pendingItem.path = file.getAbsolutePath();
                                    pendingItem.mimeType = FileUtils.getMimeType(file.getAbsolutePath());
                                    pendingItem.dateModified = file.lastModified();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                dialogInterface.dismiss();
                            } else {
                                CommonUtils.showToastFromResource(activity.getApplicationContext(),
                                        R.string.rename_failed, true);
                                dialogInterface.dismiss();
                            }
                        }
                    }
                });
            }
        });

        if (renameDialog.getWindow() != null) {
            renameDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The dialog is not shown when the activity is finishing, since a dialog needs a live
        // window.
        if (!activity.isFinishing()) {
            renameDialog.show();
        }
    }

    /**
     * Starts a new background scan; results arrive in loaderCallbacks.onLoadFinished on the main
     * thread.
     */
    private void reloadFiles() {
        // Skipped when getActivity() is null or isAdded() is false.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Cleared before the loader starts so broadcasts arriving during this first load already
        // trigger reloads. It is not cleared when the early return above is taken, so onResume tries
        // again next time.
        autoRefresh = false;
        // start loading
        LoaderManager lm = LoaderManager.getInstance(this);
        // initLoader is used the first time for this id, and restartLoader afterwards so that each
        // call runs a fresh scan instead of returning cached results.
        if (lm.getLoader(instanceId) == null) {
            lm.initLoader(instanceId, null, loaderCallbacks);
        } else {
            lm.restartLoader(instanceId, null, loaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Consumes the share flag once: the action mode ends the first time the fragment pauses
        // after a share.
        if (pendingFinishActionMode) {
            if (actionMode != null) {
                actionMode.finish();
            }

            pendingFinishActionMode = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops a flag left over from an earlier share so onPause does not act on a stale request.
        pendingFinishActionMode = false;

        // The constructor registers the receiver and onStop unregisters it and sets the field to null.
        // The null check stops a second registration if onResume runs twice without onStop in between.
        if (newAudioReceiver == null) {
            // Registered against the activity as context, so onStop must unregister it with that
            // same object.
            newAudioReceiver = new NewAudioReceiver(getActivity());
        }

        // Only the first resume after creation loads here. Later resumes rely on broadcasts,
        // swipes and deletions.
        if (autoRefresh) {
            reloadFiles();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering in onStop means broadcasts sent while the fragment is stopped are missed.
        // The list catches up only through a later broadcast, swipe or deletion.
        if (newAudioReceiver != null) {
            newAudioReceiver.unregister();
            newAudioReceiver = null;
        }
    }

    /**
     * Registers itself in the constructor and keeps the context so unregister() can undo it on the
     * same object.
     */
    private class NewAudioReceiver extends BroadcastReceiver {

        private Context context;

        private NewAudioReceiver(Context context) {
            this.context = context;
            context.registerReceiver(this, newAudioFilter);
        }

        private void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only after the first reloadFiles; before that, onResume is
            // responsible for loading.
            if (autoRefresh) return;

            if (intent != null && "com.calvoto.videotomp3audioconverter.newaudio".equals(intent.getAction())) {
                String filePath = intent.getStringExtra("path");
                // Reloads only for paths under the output folder, judged by a plain string prefix:
                // "/music/out/a.mp3" passes for an output folder "/music/out".
                if (!TextUtils.isEmpty(filePath) && (new File(filePath)).getPath().startsWith(getOutputDir().getPath())) {
                    reloadFiles();
                }
            }
        }

    }

    private void setAsRingtone(String file) {
        // RingtoneHelper's boolean result picks the success or failure toast.
        if (RingtoneHelper.setAsRingtone(getActivity(), file)) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                    R.string.default_ringtone_success_message, true);
        } else {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                    R.string.failed_set_default_ringtone, true);
        }
    }

    private void setAsNotification(String file) {
        // Same pattern as setAsRingtone, with the notification sound and its own messages.
        if (RingtoneHelper.setAsNotification(getActivity(), file)) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                    R.string.default_notification_success_message, true);
        } else {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                    R.string.failed_set_default_notification, true);
        }
    }

    public void showPermissionDialog(String message, final int requestCode) {
        // Skipped when the fragment is detached, since getString and the dialog builder need a
        // host.
        if (getActivity() == null || !isAdded()) return;

        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(
                getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The settings screen is opened for this fragment with the given request
                        // code, so the result comes back to onActivityResult below.
                        CommonUtils.openWriteSettingsForFragment(BaseOutAudioFragment.this, requestCode);
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored, and the permission is checked again instead, because what matters
        // is whether writing settings is now allowed.
        if (requestCode == 100) {
            if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                if (pendingItem != null) {
                    setAsRingtone(pendingItem.path);
                }
            } else if (getActivity() != null) {
                CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_ringtone, true);
            }
        } else if (requestCode == 101) {
            if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                if (pendingItem != null) {
                    setAsNotification(pendingItem.path);
                }
            } else if (getActivity() != null) {
                CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_notification, true);
            }
        }
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // Only sorts after the first load has run and when rows exist. It sorts the adapter's list
        // in place with the activity's current sort type, or 0 with no activity, then redraws.
        if (!autoRefresh && adapter != null && adapter.getItemCount() > 0) {
            Collections.sort(adapter.getItems(),
                    SortComparatorFactory.createComparator(getActivity() == null ? 0 :
                            ((OutFolderActivity) getActivity()).sortType));
            adapter.notifyDataSetChanged();
        }
    }

}
