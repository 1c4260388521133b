/*
 * Shows albums from a Cursor in a RecyclerView, one row per album with its art, title and artist.
 * onBindViewHolder passes each row's Cursor through bindViewHolder to ViewHolder.bind. bind reads
 * columns by index, fills the views, starts a Glide load of the art and sets click listeners that
 * report the adapter position to an AlbumItemListener. changeCursorWithFilter stores the search
 * text before it swaps the cursor, so later binds use it for highlighting and for a three-line
 * title layout.
 */
package com.calvoto.videotomp3.musicgallery.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.text.highlight.TextHighlighter;
import com.calvoto.videotomp3audioconverter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class AlbumAdapter extends CursorRecyclerAdapter {
    /**
     * Shared by all rows. The constructor sets it up once, with character mode and an
     * accent-coloured span, and bind then applies it to every album title.
     */
    private final TextHighlighter highlighter = new TextHighlighter()
            .setStyle(TextHighlighter.Style.DEFAULT);
    private AlbumItemListener itemListener;
    /**
     * Search text, set only through changeCursorWithFilter. When it is null or empty, bind uses
     * the normal one-line layout.
     */
    private String filterText;

    /**
     * Constructor that accepts a Cursor and a Context
     *
     * @param context The Context
     * @param c       The Cursor to use
     */
    public AlbumAdapter(Context context, Cursor c) {
        super(context, c);

        highlighter.setMode(TextHighlighter.Mode.CHARACTERS);
        // The accent colour is resolved once, from the constructor's context, and is not looked up
        // again per row.
        highlighter.addSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindViewHolder((ViewHolder) viewHolder, cursor);
    }

    public void bindViewHolder(ViewHolder holder, Cursor cursor) {
        holder.bind(cursor);
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false));
    }

    /**
     * filterText is assigned before the cursor change, so rows bound for the new cursor see the
     * new filter. A null or empty filter returns the rows to the unfiltered layout.
     */
    public void changeCursorWithFilter(Cursor cursor, String filter) {
        filterText = filter;
        super.changeCursor(cursor);
    }

    public void setItemListener(AlbumItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Receives row clicks together with the adapter position. The boolean from onItemLongClick
     * decides whether the long click is consumed.
     */
    public interface AlbumItemListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    /**
     * Holds one row's views, which ButterKnife binds in the constructor. bind fills them from
     * whatever cursor row it receives, because a holder is reused for different rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.album_art)
        ImageView mArt;
        @BindView(R.id.placeholder)
        View mPlaceHolder;
        @BindView(R.id.album_name)
        TextView mAlbumName;
        @BindView(R.id.artist_name)
        TextView mArtistName;

        View rootView;

        ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            ButterKnife.bind(this, itemView);
        }

        /**
         * Expects the cursor to be already positioned on this item's row. A null cursor leaves the
         * row's previous content and listeners unchanged.
         */
        private void bind(Cursor cursor) {
            if (cursor == null) {
                return;
            }

            // Columns are read by position: 0 is the album id, 1 the title, 3 the artist and 4 the
            // song count. The query that builds the cursor must keep this order; column 2 is not
            // read here.
            long albumId = cursor.getLong(0);
            String albumTitle = cursor.getString(1);
            // The art URI is the album id appended to AudioGalleryAdapter.ALBUM_ART_URI; for
            // example, id 42 gives that URI followed by /42.
            final Uri artUri = ContentUris.withAppendedId(AudioGalleryAdapter.ALBUM_ART_URI, albumId);
            String artist = cursor.getString(3);
            int songCount = cursor.getInt(4);

            // An empty artist, or "<unknown>" in any letter case, is shown as the localised
            // unknown-artist string. The title gets the same treatment just below.
            if (TextUtils.isEmpty(artist) || "<unknown>".equalsIgnoreCase(artist)) {
                artist = getContext().getString(R.string.unknown_artist);
            }

            if (TextUtils.isEmpty(albumTitle) || "<unknown>".equalsIgnoreCase(albumTitle)) {
                albumTitle = getContext().getString(R.string.unknown_album);
            }

            // Holders are recycled, so both branches set every layout property. Otherwise a row
            // last bound during a search would keep its three lines and its hidden artist.
            if (TextUtils.isEmpty(filterText)) {
                mAlbumName.setSingleLine(true);
                mAlbumName.setMaxLines(1);
                mAlbumName.setLines(1);
                mAlbumName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.normal_audio_list_album_text_size));
                mArtistName.setVisibility(View.VISIBLE);
            } else {
                mAlbumName.setSingleLine(false);
                mAlbumName.setMaxLines(3);
                mAlbumName.setLines(3);
                mAlbumName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.small_audio_list_album_text_size));
                mArtistName.setVisibility(View.GONE);
            }

            // The title goes through the highlighter together with the current filterText instead
            // of plain setText. The artist line stays plain.
            highlighter.highlight(mAlbumName, albumTitle, filterText);
            mArtistName.setText(artist);

            // The placeholder is hidden only in onResourceReady, so after a failed load it stays
            // visible.
            mPlaceHolder.setVisibility(View.VISIBLE); // Show image load placeholder
            Glide.with(getContext())
                    .asBitmap()
                    .load(artUri)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false leaves Glide's normal failure handling for mArt in
                            // place.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                             boolean isFirstResource) {
                            mPlaceHolder.setVisibility(View.INVISIBLE); // Hide the image load placeholder
                            // Returning false lets Glide put the loaded bitmap into mArt.
                            return false;
                        }
                    }).into(mArt);

            // The listeners are replaced on every bind. They read getAdapterPosition when the
            // click happens, not when the row was bound.
            rootView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // During list changes getAdapterPosition can return RecyclerView.NO_POSITION
                    // (-1), and after a cursor swap it can reach getItemCount. Both bounds are
                    // therefore checked before the listener is called.
                    int position = getAdapterPosition();
                    if (itemListener != null && position >= 0 && position < getItemCount()) {
                        itemListener.onItemClick(rootView, position);
                    }
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click counts as handled only when a listener exists and returns
                    // true for a position inside the list, as for the click. Otherwise the view's
                    // default handling applies.
                    int position = getAdapterPosition();
                    return itemListener != null && position >= 0 && position < getItemCount() &&
                            itemListener.onItemLongClick(rootView, position);
                }
            });
        }
    }
}
