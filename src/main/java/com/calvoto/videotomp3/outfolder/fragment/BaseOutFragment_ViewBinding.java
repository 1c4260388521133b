/*
 * Fills BaseOutFragment's four bound view fields from the inflated root, and fails with an
 * exception naming the field when an id is missing or has the wrong type. unbind nulls the fields
 * again so the fragment no longer holds the views.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class BaseOutFragment_ViewBinding implements Unbinder {
  private BaseOutFragment target;

  public BaseOutFragment_ViewBinding(BaseOutFragment target, View source) {
    this.target = target;

    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
    target.mLoadingSpinner = Utils.findRequiredViewAsType(source, R.id.spinner_loading, "field 'mLoadingSpinner'", ProgressBar.class);
    target.mNoTasks = Utils.findRequiredViewAsType(source, R.id.no_data, "field 'mNoTasks'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BaseOutFragment target = this.target;
    // unbind may run only once: target is cleared just after this check, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefresh = null;
    target.mRecycler = null;
    target.mLoadingSpinner = null;
    target.mNoTasks = null;
  }
}
