// Stand-in for ijkplayer (tv.danmaku.ijk.media.player), which is not served: its own ffmpeg engine can't be had, so it too hands on to android.media.MediaPlayer; it is no AndroidMediaPlayer, so callers still tell the two apart.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer extends AbstractMediaPlayer {

    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** The RV32 pixel format's four-character code. */
    public static final int SDL_FCC_RV32 = 0x32335652;

    public IjkMediaPlayer() {
        super();
    }

    public void setOption(int category, String name, long value) {
        // Options tune the ffmpeg engine; android.media.MediaPlayer has none of them.
    }

    public void setOption(int category, String name, String value) {
        // Options tune the ffmpeg engine; android.media.MediaPlayer has none of them.
    }
}
