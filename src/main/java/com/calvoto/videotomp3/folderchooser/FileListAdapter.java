/*
 * A list adapter for the folder chooser that holds a list of File entries and draws each row with
 * the entry's name and a folder or file icon. setFiles swaps in a new list and clear empties the
 * current one. Both notify the attached list so it redraws.
 */
package com.calvoto.videotomp3.folderchooser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileListAdapter extends BaseAdapter {
    private final Activity activity;
    private final FolderChooserFragment.FolderChooserCallbacks callbacks;
    /**
     * The list starts empty, so getCount is 0 until the first load arrives.
     */
    private List<File> files = new ArrayList<>();
    private final LayoutInflater inflater;

    /**
     * The row id is just the position, so ids change whenever the list is reloaded.
     */
    public long getItemId(int position) {
        return position;
    }

    public Object getItem(int position) {
        return getFile(position);
    }

    public FileListAdapter(Activity activity, FolderChooserFragment.FolderChooserCallbacks callbacks) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.callbacks = callbacks;
    }

    public void clear() {
        this.files.clear();
        notifyDataSetChanged();
    }

    public File getFile(int position) {
        return this.files.get(position);
    }

    public int getCount() {
        return this.files.size();
    }

    /**
     * The list reference is stored as given, so a later clear() empties that same list object.
     */
    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    /**
     * Recycled rows are reused and inflated only when none is passed in. The text and icon are set
     * on every call, so a reused row never keeps the previous entry's icon.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.folder_chooser_file_item, parent, false);
        }
        TextView textView = view.findViewById(R.id.text);
        ImageView imageView = view.findViewById(R.id.icon);
        File file = getFile(position);
        textView.setText(file.getName());
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.ic_folder);
        } else {
            imageView.setImageResource(R.drawable.ic_file);
        }
        return view;
    }
}
