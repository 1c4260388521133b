/*
 * Shows video entries in a RecyclerView and tracks which ones are selected. Each row shows a
 * thumbnail loaded by ImageLoader2, the resolution and a formatted duration, plus a check mark
 * whose state comes from selectedPaths, keyed by entry id. Clicks and long clicks go to the
 * listener set by setSelectionListener, along with the row position. The adapter changes the
 * selection only in toggleSelection, clearSelection and the pruning in removeMissingSelections.
 */
package com.calvoto.videotomp3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.ImageLoader2;
import com.calvoto.videotomp3.model.MediaEntry;
import com.calvoto.videotomp3.widget.CheckableFrameLayout;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list by reference, so changes the caller makes appear on the next bind.
     */
    private List<MediaEntry> videos;

    private boolean selectionMode = false;
    private LayoutInflater inflater;
    private Context context;
    /**
     * formatDuration reuses this builder and the formatter that writes into it, emptying it first
     * so each result holds one duration.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private ImageLoader2 thumbLoader;
    private View emptyView;
    /**
     * Maps entry id to file path. LinkedHashMap keeps selection order, and getSelectedPaths
     * returns paths in that order.
     */
    private Map<Long, String> selectedPaths;
    private OnVideoClickListener selectionListener;

    public VideoListAdapter(Context context, List<MediaEntry> videos, boolean selectionMode) {
        if (videos == null) {
            this.videos = new ArrayList<>();
        } else {
            this.videos = videos;
        }

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.US);
        thumbLoader = new ImageLoader2(context);
        this.selectedPaths = new LinkedHashMap<>();
        this.selectionMode = selectionMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ViewHolder) holder, position);
    }

    public boolean isSelected(long id) {
        return selectedPaths.keySet().contains(id);
    }

    /**
     * Returns the new state: true if the id was just added, false if it was just removed. Nothing
     * is redrawn here, so a row's check mark changes only when it is bound again.
     */
    public boolean toggleSelection(long id, String path) {
        if (selectedPaths.keySet().contains(id)) {
            selectedPaths.remove(id);
        } else {
            selectedPaths.put(id, path);
        }
        return selectedPaths.keySet().contains(id);
    }

    public void clearSelection() {
        // Redraws only when something was selected.
        if (!selectedPaths.isEmpty()) {
            selectedPaths.clear();
            notifyDataSetChanged();
        }
    }

    public List<String> getSelectedPaths() {
        // Entries whose file no longer exists are removed first, so getSelectedCount can drop
        // after this call.
        removeMissingSelections();
        List<String> items = new ArrayList<>();
        if (selectedPaths.isEmpty()) {
            return items;
        }
        for (Map.Entry<Long, String> entry : selectedPaths.entrySet()) {
            items.add(entry.getValue());
        }
        return items;
    }

    public void removeMissingSelections() {
        if (selectedPaths.isEmpty()) return;
        // Iterates a copy of the keys, because removing entries while walking the map's own key
        // set would throw ConcurrentModificationException.
        List<Long> selectedIds = new ArrayList<>(selectedPaths.keySet());
        for (long id : selectedIds) {
            String path = selectedPaths.get(id);
            File file = new File(path);
            if (!file.exists()) {
                selectedPaths.remove(id);
            }
        }
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public void setSelectionListener(OnVideoClickListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gallery_video_item, parent, false);
        return new ViewHolder(view);
    }

    public void bindItemViewHolder(ViewHolder vh, int position) {
        vh.bind(position);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setVideos(List<MediaEntry> items) {
        if (items == null) {
            this.videos = new ArrayList<>();
        } else {
            this.videos = items;
        }
        // The empty view is updated only if setEmptyView was called before this; setEmptyView by
        // itself does not change its visibility.
        if (emptyView != null) {
            emptyView.setVisibility(videos.isEmpty()
                    ? View.VISIBLE
                    : View.INVISIBLE
            );
        }
        notifyDataSetChanged();
    }

    public void setEmptyView(View view) {
        emptyView = view;
    }

    public interface OnVideoClickListener {

        void onVideoClick(View view, int position);

        boolean onVideoLongClick(View view, int position);
    }

    /**
     * A position at or past the end gives null, and bind then leaves the row unchanged.
     */
    public MediaEntry getVideo(int position) {
        return position < videos.size()
                ? videos.get(position)
                : null;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.video_thumb)
        AppCompatImageView mThumb;
        @BindView(R.id.video_duration)
        AppCompatTextView mVidDuration;
        @BindView(R.id.video_resolution)
        AppCompatTextView mVidResolution;
        @BindView(R.id.check)
        CheckableFrameLayout mCheck;
        @BindView(R.id.active)
        View mActive;

        View itemView;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.itemView = itemView;
        }

        private void bind(int position) {
            MediaEntry video = getVideo(position);

            if (video == null) return;

            String resolutionStr;

            // The duration is in milliseconds, and id is the selection key used below.
            long duration = video.duration;
            String path = video.path;
            int width = video.width;
            int height = video.height;

            // A null path becomes empty so that new File(path) below does not throw.
            if (path == null) path = "";

            boolean hasResolution = width > 0 && height > 0;

            if (hasResolution) {
                resolutionStr = String.format(Locale.US, "%dx%d", width, height);
            } else {
                resolutionStr = "";
            }

            mVidResolution.setText(resolutionStr);
            mVidDuration.setText(formatDuration((int) duration));

            File videoFile = new File(path);
            // The path goes through File so the loader receives File's normalized form of it.
            path = videoFile.getPath();

            thumbLoader.loadImage(path, mThumb, true);

            mCheck.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The check state is keyed on id, so toggleSelection must be called with the same
            // value.
            mCheck.setChecked(selectedPaths.keySet().contains(video.id));
            mActive.setVisibility(mCheck.isChecked() ? View.VISIBLE : View.INVISIBLE);

            // The listeners capture the position passed to this bind, and selectionListener is
            // read at click time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionListener != null) {
                        selectionListener.onVideoClick(itemView, position);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no listener set, the long click is reported as not handled.
                    return selectionListener != null && selectionListener.onVideoLongClick(itemView, position);
                }
            });
        }
    }

    /**
     * For example, 3725000 ms is 3725 s, which gives 1:02:05. 754000 ms gives 12:34. 65000 ms
     * gives 1:05, because minutes below ten are not zero-padded. Hours are not wrapped at 24.
     */
    private String formatDuration(int durationMs) {
        int totalSeconds = durationMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else if (minutes >= 10) {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        } else {
            return formatter.format("%01d:%02d", minutes, seconds).toString();
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it changes when entries move.
        return position;
    }
}
