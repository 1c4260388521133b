/*
 * Keeps its own copy of the listed items and a set of selected paths, and binds each row from
 * both. Selection is keyed by path rather than position, so it survives reloads and reordering:
 * setItems keeps only the paths still listed, and binding looks up each row's path. Click handlers
 * are attached once per holder and read the holder's current position at click time, so they stay
 * correct after rows move or are recycled.
 */
package com.calvoto.videotomp3.outfolder.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.videotomp3.outfolder.listener.SelectionListener;
import com.calvoto.videotomp3.outfolder.model.OutItem;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of one output list and which of them are selected (by path). A tap, a long press and
 * a tap on "more" go to the SelectionListener with the row view. Subclasses fill the thumbnail.
 */
public abstract class OutItemAdapter<T extends OutItem> extends RecyclerView.Adapter<OutItemAdapter.ViewHolder> {
    protected final Context context;
    private final List<T> items = new ArrayList<>();
    /**
     * Insertion order keeps getSelectedPaths in the order the paths were selected; a path toggled
     * off and on again moves to the end.
     */
    private final Set<String> selectedPaths = new LinkedHashSet<>();
    private SelectionListener listener;

    OutItemAdapter(Context context) {
        this.context = context;
    }

    protected abstract void bindThumbnail(ImageView thumbnail, T item);

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * An out-of-range position, including NO_POSITION, gives null instead of throwing.
     */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The shown list itself: sorting it in place and notifying re-orders the rows. */
    public List<T> getItems() {
        return items;
    }

    /** Shows the items; selected paths that are no longer listed are dropped. */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        Set<String> paths = new HashSet<>();
        for (T item : items) {
            paths.add(item.path);
        }
        // For example, with a and b selected and new items b and c, the selection becomes just b.
        selectedPaths.retainAll(paths);
        notifyDataSetChanged();
    }

    /** Returns whether the path is selected now. */
    public boolean toggleSelection(String path) {
        // Only the set changes and no notify call is made, so the caller must refresh the row to
        // show the change.
        if (selectedPaths.remove(path)) {
            return false;
        }
        selectedPaths.add(path);
        return true;
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public boolean isAllSelected() {
        // Compares counts only: with three rows, three selected paths give true, and an empty list
        // always gives false.
        return !items.isEmpty() && selectedPaths.size() == items.size();
    }

    public void setAllSelected(boolean selected) {
        // Clearing first means true leaves exactly the listed paths and false leaves none; every
        // row is then rebound to redraw its marks.
        selectedPaths.clear();
        if (selected) {
            for (T item : items) {
                selectedPaths.add(item.path);
            }
        }
        notifyDataSetChanged();
    }

    public List<String> getSelectedPaths() {
        // Returns a copy, so callers can change it without touching the selection.
        return new ArrayList<>(selectedPaths);
    }

    public void clearSelection() {
        setAllSelected(false);
    }

    public void removeItem(String path) {
        selectedPaths.remove(path);
        // Removes only the first row with that path and notifies its exact index so the removal
        // animates; a path that is not listed is only deselected.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(path)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.out_folder_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes while the row is being removed or before the new data is laid
                // out, so no stale index reaches the listener.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(holder.itemView, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Gives false when there is no listener or no position, so the long press is not
                // consumed.
                return listener != null && position != RecyclerView.NO_POSITION
                        && listener.onItemLongClick(holder.itemView, position);
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onMoreClick(holder.itemView, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        T item = items.get(position);
        boolean selected = selectedPaths.contains(item.path);
        // A selected row shows both selection marks and hides its more button; INVISIBLE keeps the
        // row layout from shifting.
        holder.selected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.ivSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.more.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        holder.name.setText(new File(item.path).getName());
        // Two spaces separate the size, such as 1.5 MB, from the date and time of the last change,
        // which is read as milliseconds.
        holder.details.setText(FileUtils.formatSize(item.size) + "  "
                + DateUtils.formatDateTime(context, item.dateModified,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        bindThumbnail(holder.thumbnail, item);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View selected;
        final View ivSelected;
        final View more;
        final ImageView thumbnail;
        final TextView name;
        final TextView details;

        ViewHolder(View itemView) {
            super(itemView);
            selected = itemView.findViewById(R.id.selected);
            ivSelected = itemView.findViewById(R.id.iv_selected);
            more = itemView.findViewById(R.id.more);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
            details = itemView.findViewById(R.id.details);
        }
    }
}
