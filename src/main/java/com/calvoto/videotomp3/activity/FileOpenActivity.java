package com.calvoto.videotomp3.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvoto.ffmpeg.MediaUtils;
import com.calvoto.ffmpeg.audio.MediaInfo;
import com.calvoto.ffmpeg.audio.VideoItem;
import com.calvoto.videotomp3.ConvertService;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that open videos. The intent names them by the "m_paths" list, a SEND
 * stream, or its data Uri (file, content or a bare path). They are read through
 * MediaUtils.loadMediaInfo, and those with a video stream reach onMediaLoaded; when none does, an
 * error dialog is shown and the screen closes with it.
 */
public abstract class FileOpenActivity extends ToolbarActivity {

    @Override
    protected final void initContent(Bundle savedInstanceState) {
        onCreateActivity(savedInstanceState);
    }

    /**
     * Starts loading the media. The result is posted to the main thread, so it arrives after
     * onCreate: a subclass sets up its views after calling through.
     */
    protected void onCreateActivity(Bundle savedInstanceState) {
        Uri[] uris = getMediaUris(getIntent());
        if (uris.length == 0) {
            onLoadFailed();
            return;
        }
        MediaUtils.loadMediaInfo(this, getString(R.string.loading_media), 0, new MediaUtils.Callback() {
            @Override
            public void onSuccess(MediaInfo... infos) {
                List<VideoItem> items = new ArrayList<>();
                for (MediaInfo info : infos) {
                    VideoItem item = VideoItem.fromMediaInfo(FileOpenActivity.this, info);
                    if (item != null)
                        items.add(item);
                }
                if (items.isEmpty())
                    onLoadFailed();
                else
                    onMediaLoaded(items.toArray(new VideoItem[0]));
            }

            @Override
            public void onFailure() {
                onLoadFailed();
            }
        }, uris);
    }

    protected abstract void onMediaLoaded(VideoItem[] items);

    /**
     * 1 is a screen that works on one video: only the first one named is loaded.
     */
    protected int getLayoutMode() {
        return 0;
    }

    /**
     * Hands the jobs to ProcessingActivity and closes this screen.
     */
    protected void startProcessing(Bundle processes) {
        startActivity(new Intent(this, ProcessingActivity.class).putExtras(processes)
                .putExtra(ConvertService.ARG_PARENT_CLASS, MainActivity.class));
        finish();
    }

    private Uri[] getMediaUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        ArrayList<String> paths = intent.getStringArrayListExtra("m_paths");
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (paths != null) {
            for (String path : paths)
                uris.add(Uri.fromFile(new File(path)));
        } else if (stream != null) {
            uris.add(stream);
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        if (getLayoutMode() == 1 && uris.size() > 1)
            uris = uris.subList(0, 1);
        return uris.toArray(new Uri[0]);
    }

    private void onLoadFailed() {
        if (!isFinishing())
            CommonUtils.showErrorDialog(this, getString(R.string.unable_load_media));
    }
}
