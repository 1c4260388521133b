package com.calvoto.videotomp3.outfolder.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.calvoto.videotomp3audioconverter.R;

import binding.BindingUtils;

public class BaseOutFragment_ViewBinding implements Unbinder {
  private BaseOutFragment target;

  public BaseOutFragment_ViewBinding(BaseOutFragment target, View source) {
    this.target = target;

    target.mSwipeRefresh = BindingUtils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRecycler = BindingUtils.findRequiredViewAsType(source, com.adcolony.adcolonysdk.R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
    target.mLoadingSpinner = BindingUtils.findRequiredViewAsType(source, R.id.spinner_loading, "field 'mLoadingSpinner'", ProgressBar.class);
    target.mNoTasks = BindingUtils.findRequiredViewAsType(source, R.id.no_data, "field 'mNoTasks'", LinearLayout.class);
  }
}
