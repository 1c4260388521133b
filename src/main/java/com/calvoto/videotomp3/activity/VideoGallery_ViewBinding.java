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

        target.mRecyclerView = Utils.ຜ(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mSpinnerLoading = Utils.ຜ(source, R.id.spinner_loading, "field 'mSpinnerLoading'", ProgressBar.class);
        target.mBucketsSpinner = Utils.ຜ(source, R.id.buckets, "field 'mBucketsSpinner'", AppCompatSpinner.class);
        target.mNext = Utils.ຜ(source, R.id.btn_next, "field 'mNext'", FrameLayout.class);
    }

}
