/*
 * Binds an AbsSongsFragment to its layout. The constructor looks up the recycler view, loading
 * spinner and refresh layout by id and stores them in the fragment's fields, failing if a view is
 * missing or has another type. unbind nulls those fields so the fragment keeps no views after
 * teardown.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class AbsSongsFragment_ViewBinding implements Unbinder {
  private AbsSongsFragment target;

  public AbsSongsFragment_ViewBinding(AbsSongsFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mSpinnerLoading = Utils.findRequiredViewAsType(source, R.id.spinner_loading, "field 'mSpinnerLoading'", ProgressBar.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    AbsSongsFragment target = this.target;
    // A second unbind is an error, since the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSpinnerLoading = null;
    target.mSwipeRefresh = null;
  }
}
