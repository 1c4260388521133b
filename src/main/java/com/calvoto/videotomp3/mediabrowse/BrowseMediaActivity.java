/*
 * Shows one folder at a time as a list of subfolders and matching media files. A tap opens a
 * folder, and Back climbs out again up to the starting folder. The intent's media type picks the
 * MediaStore file type that FileUtils.getFileType must return for a file to be listed. In
 * multi-select, absolute paths stay selected across folder changes, and the Done button returns
 * them. With maxSelect 1 the button is hidden and the first tap returns at once.
 */
package com.calvoto.videotomp3.mediabrowse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.activity.ToolbarActivity;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Browses the folders of the device for files of one media type and returns the picked paths as
 * RESULT_OK with the "extra_files" string list. maxSelect 1 returns the first tapped file at once;
 * -1 means no limit.
 */
public class BrowseMediaActivity extends ToolbarActivity {

    /**
     * Sent as a serializable extra; anything but AUDIO, including a missing extra, is treated as
     * video.
     */
    public enum MediaType {AUDIO, VIDEO}

    @BindView(R.id.partial_all_access_view)
    View partialAllAccessView;

    /**
     * The folder Back stops at; currentDir is the folder currently shown.
     */
    private File rootDir;
    private File currentDir;
    private int fileType;
    private int maxSelect;
    /**
     * Rows of the current folder in adapter order, rebuilt by showFolder.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Absolute paths, kept unique and in the order first picked, which is also the order returned.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private BaseAdapter adapter;
    private Button doneButton;

    /**
     * startPath null starts at the external storage folder.
     */
    public static Intent createIntent(Context context, MediaType type, String startPath, int maxSelect) {
        // Any maxSelect of 0 or below means no limit, since every limit check tests maxSelect > 0.
        return new Intent(context, BrowseMediaActivity.class)
                .putExtra("media_type", type)
                .putExtra("start_path", startPath)
                .putExtra("max_select", maxSelect);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_browse_media);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        fileType = getIntent().getSerializableExtra("media_type") == MediaType.AUDIO ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        // A missing extra means single selection.
        maxSelect = getIntent().getIntExtra("max_select", 1);
        String startPath = getIntent().getStringExtra("start_path");
        rootDir = startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory();

        adapter = new FileAdapter();
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes files, the same list the adapter shows.
                onFileClick(files.get(position));
            }
        });

        doneButton = findViewById(R.id.btn_done);
        doneButton.setVisibility(maxSelect == 1 ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into an ArrayList because the result extra takes that type.
                returnFiles(new ArrayList<>(selected));
            }
        });

        // Runs last because showFolder uses both adapter and doneButton.
        showFolder(rootDir);
    }

    /**
     * Lists the folders and the files of the media type in dir, folders first.
     */
    private void showFolder(File dir) {
        currentDir = dir;
        setToolbarTitle(dir.getName());
        setToolbarSubtitle(dir.getParent());
        files.clear();
        // listFiles gives null for an unreadable folder, which then shows as empty.
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isHidden()) continue;
                if (file.isDirectory() || FileUtils.getFileType(file.getPath()) == fileType) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, FileUtils.FILE_COMPARATOR);
        adapter.notifyDataSetChanged();
        // Selections made in other folders stay in selected, so the count still includes them.
        updateDoneButton();
    }

    private void onFileClick(File file) {
        if (file.isDirectory()) {
            showFolder(file);
            return;
        }
        String path = file.getAbsolutePath();
        if (maxSelect == 1) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            returnFiles(paths);
            return;
        }
        // A successful remove means the tap unchecked a file that was already picked.
        if (!selected.remove(path)) {
            // As in the video gallery, the limit refuses only adding one more.
            if (maxSelect > 0 && selected.size() >= maxSelect) {
                // With maxSelect 3 and three files picked, a fourth new file is refused with this
                // toast, while tapping a picked one still unchecks it.
                CommonUtils.showToast(getApplicationContext(), getString(R.string.select_files_limit_msg, maxSelect), true);
                return;
            }
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setEnabled(!selected.isEmpty());
        // Shows the count over the limit, such as 2/5, or only the count when there is no limit.
        doneButton.setText(getString(R.string.media_browse_checked_text, maxSelect > 0
                ? String.format(Locale.getDefault(), "%d/%d", selected.size(), maxSelect)
                : String.format(Locale.getDefault(), "%d", selected.size())));
    }

    private void returnFiles(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("extra_files", paths));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back climbs to the parent folder until the starting one, then leaves with no result.
        if (!currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            showFolder(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up leaves at once from any depth with no result, unlike Back.
        finish();
        return true;
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make a recycled row always match the layout getView casts it to.
            return 2;
        }

        /**
         * 0 is a folder, 1 a file with a check mark.
         */
        @Override
        public int getItemViewType(int position) {
            return files.get(position).isDirectory() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = files.get(position);
            boolean folder = file.isDirectory();
            // convertView comes from the same view type, so a folder row never gets the check-mark
            // layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(folder
                        ? android.R.layout.simple_list_item_1
                        : android.R.layout.simple_list_item_multiple_choice, parent, false);
            }
            ((TextView) convertView).setText(folder ? file.getName() + "/" : file.getName());
            // The check is recomputed from selected on each bind, so a recycled row does not keep
            // a stale check.
            if (!folder) {
                ((CheckedTextView) convertView).setChecked(selected.contains(file.getAbsolutePath()));
            }
            return convertView;
        }
    }
}
