/*
 * A fragment that shows the contents of currentPath and lets the user move up, open an entry,
 * create a folder or select the current folder. Its host must implement FolderChooserCallbacks,
 * which onAttach enforces. Each move changes currentPath and calls loadDirectory, which (re)starts
 * loader 0 so a new FileListLoader reads that path, then reports the folder to the host. Results
 * arrive in onLoadFinished and fill the adapter. The select menu item checks the path for
 * emptiness, storage-root limits, readability and writability before passing it to onFolderChosen.
 */
package com.calvoto.videotomp3.folderchooser;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.internal.DebouncingOnClickListener;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.FileStorageUtils;
import com.calvoto.videotomp3.helper.TextWatcherAdapter;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.List;

public class FolderChooserFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<File>> {
    /**
     * This is set in onAttach, which runs before onCreate hands it to the adapter.
     */
    private FolderChooserCallbacks callbacks;
    private FileListAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private View upButton;
    /**
     * The navigation handlers, onCreateLoader and the menu checks all share this path.
     * onCreateLoader reads it, so it must hold the new folder before loadDirectory runs.
     */
    private String currentPath;

    public static FolderChooserFragment newInstance(String path) {
        FolderChooserFragment frag = new FolderChooserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the callbacks fails fast with a ClassCastException that names the
            // context.
            this.callbacks = (FolderChooserCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FileListFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new FileListAdapter(getActivity(), this.callbacks);
        // Without arguments the chooser starts at the external storage root.
        this.currentPath = getArguments() != null ? getArguments().getString("path") :
                Environment.getExternalStorageDirectory().getAbsolutePath();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_folder, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        upButton = view.findViewById(R.id.up_dir);
        
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moving up replaces currentPath with the parent's absolute path and reloads it.
                File parent = new File(currentPath).getParentFile();
                currentPath = parent.getAbsolutePath();
                loadDirectory();
            }
        });
        
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (adapter != null) {
                            File file = adapter.getFile(position);
                            // The tapped entry's absolute path becomes currentPath and is loaded
                            // as the next folder.
                            currentPath = file.getAbsolutePath();
                            loadDirectory();
                        }
                    }
                }
        );
        
        return view;
    }

    private void loadDirectory() {
        File currentFolder = new File(currentPath);
        // Up is disabled at the root. "/" has no parent, so it gets false, while "/sdcard" gets
        // true.
        upButton.setEnabled(currentFolder.getParentFile() != null && !currentFolder.getAbsolutePath().equals("/"));
        // The first call creates loader 0. Later calls restart it, because only a restart builds a
        // new FileListLoader for the changed currentPath; initLoader would keep the old loader and
        // its old directory.
        if (getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
        // The host hears about the move right after the load starts, and FileChooserActivity uses
        // it to retitle the toolbar.
        callbacks.onDirectoryChanged(currentFolder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both views stay hidden until the first result decides which one to show.
        listView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        listView.setAdapter(adapter);
        loadDirectory();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        return new FileListLoader(getActivity(), currentPath);
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        adapter.setFiles(data);
        // A non-empty result shows the list. An empty or null result shows the empty view instead.
        listView.setVisibility(data != null && !data.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        emptyView.setVisibility(data != null && !data.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
        // Clearing drops the adapter's rows when the loader's data is reset.
        adapter.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.choose_folder_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions run only while the fragment is attached and its activity is alive;
        // otherwise the item is not consumed.
        if (isAdded() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            switch (item.getItemId()) {
                case R.id.action_create_dir:
                    showCreateFolderDialog();
                    break;
                case R.id.action_select:
                    // The checks run in order: empty path, storage root on KitKat or later,
                    // unreadable, then unwritable. The first failure shows its toast and consumes
                    // the event, and only a path that passes all four reaches onFolderChosen.
                    if (TextUtils.isEmpty(currentPath)) {
                        CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                                R.string.select_folder_invalid_path_msg, true);
                        return true;
                    } else if (FileStorageUtils.isInStorageRoot(getActivity(), new File(currentPath)) && isKitKatOrLater()) {
                        CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                                R.string.select_folder_sdcard_limit_access_msg, true);
                        return true;
                    } else if (!new File(currentPath).canRead()) {
                        CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                                R.string.select_folder_dir_read_protected_msg, true);
                        return true;
                    } else if (!FileUtils.isWritable(new File(currentPath))) {
                        CommonUtils.showToastFromResource(getActivity().getApplicationContext(),
                                R.string.select_folder_dir_write_protected_msg, true);
                        return true;
                    } else {
                        callbacks.onFolderChosen(new File(currentPath));
                        break;
                    }
            }
            // Both folder creation and a successful selection fall through to the default
            // handling.
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    private boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Builds the new-folder dialog only while the activity is alive. Create stays disabled until
     * the name has non-blank text. A successful creation moves into the new folder, and a failure
     * shows a message that depends on whether the path is in the storage root on KitKat or later.
     */
    private void showCreateFolderDialog() {
        if (isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.create_folder, null);
            final Button createFolder = view.findViewById(R.id.btn_create);
            Button cancelBtn = view.findViewById(R.id.btn_cancel);
            final EditText folderName = view.findViewById(R.id.folder_name);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.create_folder)
                    .setView(view)
                    .create();
            createFolder.setEnabled(false);

            createFolder.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    if (getActivity() != null && isAdded() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        File destFolder = new File(currentPath);
                        File newFolder = new File(destFolder, folderName.getText().toString());
                        // A null return from createDirectory counts as failure.
                        boolean success = FileUtils.createDirectory(newFolder) != null;
                        if (success) {
                            // Success moves the chooser into the new folder and loads it.
                            currentPath = newFolder.getAbsolutePath();
                            loadDirectory();
                        } else if (getActivity() != null) {
                            if (FileStorageUtils.isInStorageRoot(getActivity(), new File(currentPath)) && isKitKatOrLater()) {
                                CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_create_folder_sdcard_msg, true);
                            } else {
                                CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_create_folder, true);
                            }
                        }
                        // The dialog closes after both success and failure, but only while the
                        // fragment is still attached.
                        dialog.dismiss();
                    }
                }
            });
            cancelBtn.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    dialog.dismiss();
                }
            });
            folderName.addTextChangedListener(new TextWatcherAdapter() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only names keep Create disabled because the text is trimmed
                    // before the empty check.
                    createFolder.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
            });
            if (dialog.getWindow() != null) {
                // The soft keyboard opens with the dialog so a name can be typed at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            // The activity state is checked again just before showing so a dialog is never shown
            // on a finishing activity.
            if (isAdded() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                dialog.show();
            }
        }
    }

    /**
     * The host implements this to follow navigation through onDirectoryChanged and to receive the
     * final pick through onFolderChosen.
     */
    public interface FolderChooserCallbacks {
        void onDirectoryChanged(File file);

        void onFolderChosen(File file);
    }
}
