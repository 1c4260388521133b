// Stand-in for ijkplayer (tv.danmaku.ijk.media.player), which is not served: the player over android.media.MediaPlayer, which the callers try first.
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {

    public AndroidMediaPlayer() {
        super();
    }
}
