/*
 * Binds and clears the four @BindView fields of VideoGallery. The constructor looks up each view
 * by id in source and casts it to the field's type; findRequiredViewAsType throws when a view is
 * missing or of another type, naming the field. unbind nulls the same fields and refuses a second
 * call.
 */
package com.calvoto.videotomp3.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvoto.videotomp3audioconverter.R;

public class VideoGallery_ViewBinding implements Unbinder {
    private VideoGallery target;

    public VideoGallery_ViewBinding(VideoGallery target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mSpinnerLoading = Utils.findRequiredViewAsType(source, R.id.spinner_loading, "field 'mSpinnerLoading'", ProgressBar.class);
        target.mBucketsSpinner = Utils.findRequiredViewAsType(source, R.id.buckets, "field 'mBucketsSpinner'", AppCompatSpinner.class);
        target.mNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mNext'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        VideoGallery target = this.target;
        // A second unbind throws. The target reference is cleared before the fields are nulled, so
        // the binding no longer holds the activity.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mSpinnerLoading = null;
        target.mBucketsSpinner = null;
        target.mNext = null;
    }

}
