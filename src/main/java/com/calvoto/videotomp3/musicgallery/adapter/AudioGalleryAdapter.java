/*
 * Binds song rows of an audio cursor into a RecyclerView, with an optional header view at position
 * 0 that moves every song down by one. Adapter positions go through getCursorAtPosition to reach
 * the cursor row, and swapCursor keeps the search text that binding marks in each title. Selection
 * lives in an id-to-path map that toggleSelection fills from the loaded rows, and row marks show
 * it as rows are bound. Clicks, long clicks and the options button report the holder's adapter
 * position, header included, to the ItemListener.
 */
package com.calvoto.videotomp3.musicgallery.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.text.highlight.TextHighlighter;
import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Song rows from a MediaCursorLoader audio cursor (path in column 1, _ID in column 10), below an
 * optional header. The title marks the search text; selected rows are marked.
 */
public class AudioGalleryAdapter extends CursorRecyclerAdapter {
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final int TYPE_SONG = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * The constructor sets its mode and accent-colour span, so matches in titles show in the
     * accent colour.
     */
    private final TextHighlighter highlighter = new TextHighlighter().setStyle(TextHighlighter.Style.DEFAULT);
    /** Selected ids with their paths, in the order they were selected. */
    private final LinkedHashMap<Long, String> selected = new LinkedHashMap<>();
    private View headerView;
    private ItemListener itemListener;
    private String query;

    public interface ItemListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);

        boolean onItemOptionsClick(View view, int position);
    }

    public AudioGalleryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        highlighter.setMode(TextHighlighter.Mode.CHARACTERS);
        highlighter.addSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)));
    }

    /**
     * Every row is notified, because adding or removing the header shifts each song's position by
     * one.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /** The query is kept to mark it in the titles. */
    public void swapCursor(Cursor cursor, String query) {
        // Stored before the cursor changes, so rows bound from the new cursor mark the new text.
        this.query = query;
        changeCursor(cursor);
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Cursor rows plus one for a header: 20 songs with a header give 21 items.
        return super.getItemCount() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : TYPE_SONG;
    }

    /** The cursor moved to the song at the adapter position, or null for the header. */
    public Cursor getCursorAtPosition(int position) {
        // Removes the header offset: with a header, position 3 reads cursor row 2.
        return position < headerCount() ? null : getItem(position - headerCount());
    }

    public boolean isSelected(long id) {
        return selected.containsKey(id);
    }

    /** Returns whether the song is selected now. */
    public boolean toggleSelection(long id) {
        // Toggling a selected id again unselects it and returns false.
        if (selected.remove(id) != null) {
            return false;
        }
        // The id must be among the loaded rows: column 10 is matched and column 1's path is kept.
        // An id not found selects nothing and returns false. No row is redrawn here, so the caller
        // refreshes the marks.
        for (int i = 0; i < super.getItemCount(); i++) {
            Cursor cursor = getItem(i);
            if (cursor.getLong(10) == id) {
                selected.put(id, cursor.getString(1));
                return true;
            }
        }
        return false;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public List<String> getSelectedPaths() {
        // A copy in selection order, so changing it leaves the selection as it is.
        return new ArrayList<>(selected.values());
    }

    public void clearSelection() {
        // Every row is notified so all marks disappear at once.
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header view is wrapped as it is and is not bound afterwards.
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header needs no binding; song rows get the cursor at their shifted position.
        if (holder instanceof SongHolder) {
            onBindViewHolder(holder, getCursorAtPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        SongHolder song = (SongHolder) holder;
        // With a null or empty query the title is set without marks.
        highlighter.highlight(song.title, cursor.getString(0), query);
        String artist = cursor.getString(2);
        // A blank artist or the literal "<unknown>", in any case, shows the localized
        // unknown-artist text.
        if (TextUtils.isEmpty(artist) || "<unknown>".equalsIgnoreCase(artist)) {
            artist = getContext().getString(R.string.unknown_artist);
        }
        // Column 9 is the duration shown after the artist.
        song.info.setText(artist + " · " + CommonUtils.formatDuration(cursor.getLong(9)));
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
        // selected.
        int mark = isSelected(cursor.getLong(10)) ? View.VISIBLE : View.INVISIBLE;
        song.itemView.findViewById(R.id.selected).setVisibility(mark);
        song.itemView.findViewById(R.id.iv_selected).setVisibility(mark);
    }

    private class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView info;

        SongHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            info = itemView.findViewById(R.id.song_info);
            // Clicks within the debounce interval are dropped, and a holder that has left the list
            // reports NO_POSITION and is ignored. The position passed on includes the header
            // offset.
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (itemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemListener.onItemClick(itemView, getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no listener or no position the long click is not consumed and false is
                    // returned.
                    return itemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION
                            && itemListener.onItemLongClick(itemView, getAdapterPosition());
                }
            });
            // The options callback's return value is not used here.
            itemView.findViewById(R.id.btn_options).setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (itemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemListener.onItemOptionsClick(itemView, getAdapterPosition());
                    }
                }
            });
        }
    }
}
