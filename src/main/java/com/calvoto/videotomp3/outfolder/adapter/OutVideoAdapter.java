package com.calvoto.videotomp3.outfolder.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvoto.videotomp3.outfolder.model.AudioOutItem;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;

/** The video output list (its rows are AudioOutItem, as its fragment names them); a frame as thumbnail. */
public class OutVideoAdapter extends OutItemAdapter<AudioOutItem> {

    public OutVideoAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindThumbnail(ImageView thumbnail, AudioOutItem item) {
        Glide.with(context).load(new File(item.path)).placeholder(R.drawable.ic_out_video)
                .centerCrop().into(thumbnail);
    }
}
