/*
 * Fills the fragment's recycler view, loading spinner and refresh layout by id and expected class
 * when it is constructed, and nulls them in unbind. The fragment's ButterKnife.bind call in
 * onCreateView is what assigns these fields.
 */
package com.calvoto.videotomp3.musicgallery.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class ALbumArtistsFragment_ViewBinding implements Unbinder
{
  private ALbumArtistsFragment target;

  public ALbumArtistsFragment_ViewBinding(ALbumArtistsFragment target, View source)
  {
    this.target = target;

    // Each lookup fails with the quoted field name when the id is missing from the layout or the
    // view is not of the given class.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mSpinnerLoading = Utils.findRequiredViewAsType(source, R.id.spinner_loading, "field 'mSpinnerLoading'", ProgressBar.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind()
  {
    ALbumArtistsFragment target = this.target;
    // The stored target is cleared before the fields, so unbind works only once and a repeat call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind these fields are null, so fragment code such as the loader callbacks would find
    // them null if it runs later.
    target.mRecyclerView = null;
    target.mSpinnerLoading = null;
    target.mSwipeRefresh = null;
  }
}
