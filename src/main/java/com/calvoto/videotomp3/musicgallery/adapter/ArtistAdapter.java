/*
 * Shows artists from a Cursor in a RecyclerView, one row per artist with a picture and a name.
 * onBindViewHolder hands each row's Cursor through bindViewHolder to ViewHolder.bind. bind fills
 * the views, loads art with Glide and sets listeners that report the adapter position to an
 * ArtistItemListener. Artists have no art of their own, so findAlbumIdForArtist asks MediaStore
 * for the album of the artist's track with the highest _ID, and the resulting URI is cached per
 * artist id in albumArtUris. changeCursorWithFilter stores the search text before it swaps the
 * cursor.
 */
package com.calvoto.videotomp3.musicgallery.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;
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
import com.storage.file.utils.FileUtils;

public class ArtistAdapter extends CursorRecyclerAdapter {
    /**
     * Maps each artist id to its art URI. Entries are added only in bind and never removed here,
     * so each artist's MediaStore query runs at most once per adapter.
     */
    private LongSparseArray<Uri> albumArtUris = new LongSparseArray<>();
    private final TextHighlighter highlighter = new TextHighlighter()
            .setStyle(TextHighlighter.Style.DEFAULT);
    private ArtistItemListener itemListener;
    /**
     * Null or empty means no search, and bind then uses the one-line layout.
     */
    private String filterText;

    /**
     * Constructor that accepts a Cursor and a Context
     *
     * @param context The Context
     * @param c       The Cursor to use
     */
    public ArtistAdapter(Context context, Cursor c) {
        super(context, c);

        highlighter.setMode(TextHighlighter.Mode.CHARACTERS);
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
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false));
    }

    /**
     * The filter is set before changeCursor, so rows bound for the new cursor already see it.
     */
    public void changeCursorWithFilter(Cursor cursor, String filter) {
        filterText = filter;
        super.changeCursor(cursor);
    }

    public void setItemListener(ArtistItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Runs a synchronous ContentResolver query and returns the album id, or -1 when the artist has
     * no track or the query returns null.
     */
    private long findAlbumIdForArtist(long artistId) {
        String[] projection = {
                MediaStore.Audio.Media.ALBUM_ID        /* 0 */
        };

        // The sort string ends in "LIMIT 1" after "desc", so only the row with the largest _ID for
        // this artist comes back. The artist id is passed as a selection argument, not joined into
        // the SQL.
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Audio.Media.ARTIST_ID + " = ?",
                new String[]{String.valueOf(artistId)},
                MediaStore.Audio.Media._ID + " desc LIMIT 1");

        // The cursor is closed on both paths, including when the query returns no rows.
        if (cursor != null && cursor.moveToFirst()) {
            final long albumId = cursor.getLong(0);

            FileUtils.closeQuietly(cursor);

            return albumId;
        } else {
            FileUtils.closeQuietly(cursor);
            // bind still builds a URI from -1, which ends in /-1, and caches it like any other.
            return -1;
        }
    }

    public interface ArtistItemListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.artist_art)
        ImageView mArt;
        @BindView(R.id.placeholder)
        View mPlaceHolder;
        @BindView(R.id.artist_name)
        TextView mArtistName;

        View rootView;

        ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            ButterKnife.bind(this, itemView);
        }

        /**
         * A null cursor returns early and leaves the row's previous content. Otherwise the cursor
         * must already be positioned on this artist.
         */
        private void bind(Cursor cursor) {
            if (cursor == null) {
                return;
            }

            // Columns are read by position: 0 is the artist id, 1 the name and 2 the song count.
            final long artistId = cursor.getLong(0);
            String artistName = cursor.getString(1);

            if (TextUtils.isEmpty(artistName) || "<unknown>".equalsIgnoreCase(artistName)) {
                artistName = getContext().getString(R.string.unknown_artist);
            }

            final int songCount = cursor.getInt(2);
            // On a cache miss the album query runs once, and its URI is stored for later binds of
            // the same artist.
            Uri artUri = albumArtUris.get(artistId);

            if (artUri == null) {
                final long albumId = findAlbumIdForArtist(artistId);
                artUri = ContentUris.withAppendedId(AudioGalleryAdapter.ALBUM_ART_URI, albumId);

                albumArtUris.put(artistId, artUri);
            }

            // Every layout property is set in both branches because holders are reused across
            // search and normal modes.
            if (TextUtils.isEmpty(filterText)) {
                mArtistName.setSingleLine(true);
                mArtistName.setMaxLines(1);
                mArtistName.setLines(1);
                mArtistName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.normal_audio_list_artist_text_size));
            } else {
                mArtistName.setSingleLine(false);
                mArtistName.setMaxLines(3);
                mArtistName.setLines(3);
                mArtistName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.small_audio_list_artist_text_size));
            }

            // The name is set through the highlighter together with filterText, not with plain
            // setText.
            highlighter.highlight(mArtistName, artistName, filterText);

            // Only a successful load hides the placeholder, so it stays visible if the art fails
            // to load.
            mPlaceHolder.setVisibility(View.VISIBLE); // Show image load placeholder

            Glide.with(getContext())
                    .asBitmap()
                    .load(artUri)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false keeps Glide's normal failure handling for mArt.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                             DataSource dataSource, boolean isFirstResource) {
                            mPlaceHolder.setVisibility(View.INVISIBLE); // Hide the image load placeholder
                            // Returning false lets Glide deliver the bitmap into mArt.
                            return false;
                        }
                    }).into(mArt);

            // The listener is replaced on each bind. The position is read when the click happens.
            rootView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    try {
                        if (itemListener != null) {
                            // The position is passed on without a range check, so the listener may
                            // receive RecyclerView.NO_POSITION (-1).
                            itemListener.onItemClick(rootView, getAdapterPosition());
                        }
                    } catch (Exception e) {
                        // Failures in the listener are ignored
                    }
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // The position is not range-checked here either. The long click counts as
                        // handled only if the listener returns true.
                        return itemListener != null && itemListener.onItemLongClick(rootView, getAdapterPosition());
                    } catch (Exception e) {
                        // Failures in the listener count as not handled
                    }

                    // Reached only when the listener threw, so the view's default long-click
                    // handling applies.
                    return false;
                }
            });
        }
    }
}
