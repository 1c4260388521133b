/*
 * Receives a file path turned into a file Uri, plus an optional title, through its Intent. It
 * hands the Uri to an IjkVideoView with a MediaController attached and asks for playback at once.
 * Leaving the screen pauses the player, and destroying the activity stops and releases it.
 */
package com.calvoto.videotomp3.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;

import com.calvoto.videotomp3.videoplayer.ijkvideoview.IjkVideoView;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one video file full screen with the platform's media controls, and closes at its end or
 * when the file can't be played.
 */
public class VideoPlayer extends Activity {

    private IjkVideoView videoView;

    /**
     * title null keeps the app's name.
     */
    public static void start(Context context, String path, String title) {
        // The path travels as the Intent's data, read back with getData in onCreate; the title
        // travels as a string extra under "title".
        context.startActivity(new Intent(context, VideoPlayer.class)
                .setData(Uri.fromFile(new File(path)))
                .putExtra("title", title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);

        videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), R.string.cannot_play_video, Toast.LENGTH_SHORT).show();
                finish();
                // Returning true tells the view the error was handled here.
                return true;
            }
        });
        videoView.setVideoURI(getIntent().getData());
        // Called right after setVideoURI, while preparation is still running. The view only
        // records the request and starts playback once the player is prepared.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the player, so the view can't play again without a new
        // setVideoURI.
        videoView.stopPlayback();
    }
}
