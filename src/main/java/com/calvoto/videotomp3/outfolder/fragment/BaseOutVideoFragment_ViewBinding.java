/*
 * Copies four views from an inflated BaseOutVideoFragment layout into the fragment's fields when
 * it is built, and sets those fields back to null in unbind. The constructor needs the root view
 * that holds all four ids. unbind works once per binding.
 */
package com.calvoto.videotomp3.outfolder.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class BaseOutVideoFragment_ViewBinding implements Unbinder {
    private BaseOutVideoFragment target;

    public BaseOutVideoFragment_ViewBinding(BaseOutVideoFragment baseOutVideoFragment, View view) {
        this.target = baseOutVideoFragment;
        // Utils.findRequiredViewAsType throws if the id is missing or the view has a different
        // type. The quoted field name appears only in that error message.
        baseOutVideoFragment.mSwipeRefresh = Utils.findRequiredViewAsType(view, R.id.refresh_layout, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
        baseOutVideoFragment.mRecycler = Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
        baseOutVideoFragment.mLoadingSpinner = Utils.findRequiredViewAsType(view, R.id.spinner_loading, "field 'mLoadingSpinner'", ProgressBar.class);
        baseOutVideoFragment.mNoTasks = Utils.findRequiredView(view, R.id.no_data, "field 'mNoTasks'");
    }

    @Override
    public void unbind() {
        BaseOutVideoFragment target = this.target;
        // A second unbind fails here, because target was set to null on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeRefresh = null;
        target.mRecycler = null;
        target.mLoadingSpinner = null;
        target.mNoTasks = null;
    }
}
