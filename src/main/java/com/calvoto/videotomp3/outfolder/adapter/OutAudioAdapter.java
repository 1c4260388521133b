package com.calvoto.videotomp3.outfolder.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.calvoto.videotomp3.outfolder.model.VideoOutItem;
import com.calvoto.videotomp3audioconverter.R;

/** The audio output list (its rows are VideoOutItem, as its fragment names them). */
public class OutAudioAdapter extends OutItemAdapter<VideoOutItem> {

    public OutAudioAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindThumbnail(ImageView thumbnail, VideoOutItem item) {
        thumbnail.setImageResource(R.drawable.ic_out_audio);
    }
}
