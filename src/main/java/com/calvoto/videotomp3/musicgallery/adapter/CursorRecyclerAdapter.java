package com.calvoto.videotomp3.musicgallery.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor. The cursor belongs to its loader, so it is
 * never closed here.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private Cursor cursor;
    private boolean loading;
    private View emptyView;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public Context getContext() {
        return context;
    }

    /** The cursor is already moved to the holder's row. */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, getItem(position));
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
        updateEmptyView();
    }

    /** The cursor moved to the position, or null when there is no such row. */
    public Cursor getItem(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateEmptyView();
    }

    public boolean isLoading() {
        return loading;
    }

    /** The view shows while a finished load has no rows. */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(!loading && getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
