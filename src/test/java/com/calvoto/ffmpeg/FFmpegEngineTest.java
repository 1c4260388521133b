/*
 * Checks the bundled ffmpeg engine end to end against a real clip. setUp makes the clip with the
 * machine's own ffmpeg, so the inputs never depend on the engine under test. Each test then either
 * runs a conversion command or reads media facts through InfoGrabber, FFmpegEngine.probe or
 * MediaUtils.loadMediaInfo. The installed binary's path and pinned checksum are read back from the
 * app's SharedPreferences under NATIVE_PATH and CHKSUM. The tests use those values to damage,
 * unpin or delete the binary and then watch the engine restore it.
 */
package com.calvoto.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.audio.MediaInfo;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.ConvertRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FFmpegEngineTest {

    /**
     * Application context from Robolectric; its cache dir holds every file the tests write.
     */
    private Context context;
    /**
     * The preferences file named after the package, which is where the engine keeps NATIVE_PATH
     * and CHKSUM.
     */
    private SharedPreferences prefs;
    private File video;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A 2 s clip with sound, made with the machine's ffmpeg, not through the engine.
        video = new File(context.getCacheDir(), "clip.mp4");
        // The lavfi sources give fixed, known values: 320x240 video at 25 fps and a sine at 44100
        // Hz. -ac 2 makes it stereo, and -t 2 cuts both streams to two seconds. These are exactly
        // the numbers the tests assert.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
                "-c:v", "mpeg4", "-c:a", "aac", "-ac", "2", video.getPath()).inheritIO().start();
        // A non-zero exit, such as when ffmpeg is not on the PATH, fails setUp before any test
        // runs.
        assertEquals(0, p.waitFor());
    }

    /**
     * Builds "-i in -vn -acodec libmp3lame -b:a 128k out". The -vn drops the video stream, which
     * is why the MP3 is later expected to have none.
     */
    private FfmpegCommand toMp3(File in, File out) {
        return new FfmpegCommand.CommandBuilder().addOption("-i", in.getPath()).addFlag("-vn")
                .addOption("-acodec", "libmp3lame").addOption("-b:a", "128k")
                .addArg(out.getPath()).build();
    }

    @Test
    public void convertsVideoToMp3ThroughInstalledBinary() {
        File out = new File(context.getCacheDir(), "clip.mp3");
        // A null third argument is accepted, and exit code 0 means the conversion succeeded. After
        // the run, the deep check must also find the binary installed.
        assertEquals(0, MediaUtils.runCommand(context, toMp3(video, out), null));
        assertTrue(FFmpegEngine.isInstalled(context, true));

        assertTrue(InfoGrabber.init(video));
        // The source clip must last 2 s within 0.05 s and keep the codecs, width and frame rate
        // that setUp asked ffmpeg for.
        assertEquals(2.0, InfoGrabber.getVideoDuration(), 0.05);
        assertEquals("mpeg4", InfoGrabber.getVideoCodecName());
        assertEquals("aac", InfoGrabber.getAudioCodecName());
        assertEquals(320, InfoGrabber.getVideoWidth());
        assertEquals(25.0, InfoGrabber.getDFrameRate(), 0.001);
        assertTrue(InfoGrabber.hasVideoStream() && InfoGrabber.hasAudioStream());
        // Each init is paired with a close before the grabber is opened on another file.
        InfoGrabber.close();

        assertTrue(InfoGrabber.init(out));
        // The encoded output is allowed a wider 0.1 s duration tolerance than the source clip.
        assertEquals(2.0, InfoGrabber.getVideoDuration(), 0.1);
        assertEquals("mp3", InfoGrabber.getAudioCodecName());
        assertEquals(44100, InfoGrabber.getAudioSampleRate());
        assertFalse(InfoGrabber.hasVideoStream());
        InfoGrabber.close();
        // A second close in a row must not throw, since an exception here would fail the test.
        InfoGrabber.close();
    }

    @Test
    public void missingOrBrokenInputFails() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.mp4");
        // The broken input is the real clip cut to its first 4000 bytes, so it starts like a valid
        // MP4 but is incomplete.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(video.toPath()), 4000));
        File missing = new File(context.getCacheDir(), "none.mp4");
        File out = new File(context.getCacheDir(), "none.mp3");
        // Both the absent file and the truncated one must fail in the same three ways. The
        // grabber's init returns false, the command exits non-zero, and no output file is left
        // behind.
        for (File in : new File[]{missing, broken}) {
            assertFalse(InfoGrabber.init(in));
            // close is called even after a failed init.
            InfoGrabber.close();
            assertNotEquals(0, MediaUtils.runCommand(context, toMp3(in, out), null));
            assertFalse(out.exists());
        }
    }

    @Test
    public void damagedBinaryIsExtractedAgain() throws Exception {
        // The first call installs the binary and records its path under NATIVE_PATH.
        FFmpegEngine.getInstance(context);
        File bin = new File(prefs.getString("NATIVE_PATH", ""));
        byte[] good = Files.readAllBytes(bin.toPath());
        // Replaces the binary with a script that exits 0. A bare run would then seem to succeed,
        // so only the content comparison below can catch the damage.
        Files.write(bin.toPath(), "#!/bin/sh\nexit 0\n".getBytes());

        FFmpegEngine.getInstance(context);
        // The next getInstance must write the original bytes back; the path is re-read in case it
        // changed.
        assertArrayEquals(good, Files.readAllBytes(new File(prefs.getString("NATIVE_PATH", "")).toPath()));
    }

    @Test
    public void deepCheckWantsPinnedChecksumAndReinstallRestoresIt() {
        // No binary exists yet in a fresh test environment, so even the shallow check fails.
        assertFalse(FFmpegEngine.isInstalled(context, false));
        assertTrue(FFmpegEngine.reinstall(context));
        assertTrue(FFmpegEngine.isInstalled(context, true));

        String pinned = prefs.getString("CHKSUM", "");
        // Pins a checksum that cannot match the binary. The shallow check (false) still passes, so
        // only the deep check (true) compares content against CHKSUM.
        prefs.edit().putString("CHKSUM", "0123456789abcdef0123456789abcdef01234567").commit();
        assertTrue(FFmpegEngine.isInstalled(context, false));
        assertFalse(FFmpegEngine.isInstalled(context, true));

        prefs.edit().putString("CHKSUM", pinned).commit();
        // With the right checksum restored but the file deleted, the deep check fails again until
        // reinstall extracts it once more.
        new File(prefs.getString("NATIVE_PATH", "")).delete();
        assertFalse(FFmpegEngine.isInstalled(context, true));
        assertTrue(FFmpegEngine.reinstall(context));
    }

    @Test
    public void probeParsesFfmpegStreamLines() throws Exception {
        // probe fills the given MediaInfo from ffmpeg's stream lines for the clip.
        MediaInfo info = FFmpegEngine.getInstance(context).probe(new MediaInfo(video.getPath()));
        // The text form keeps two decimals, and duration is in milliseconds: 2 s gives 2000.
        assertEquals("00:00:02.00", info.durationText);
        assertEquals(2000, info.duration);
        assertEquals("mpeg4", info.videoCodec);
        assertEquals("320x240", info.resolution);
        assertEquals("25 fps", info.frameRate);
        assertEquals("aac", info.audioCodec);
        assertEquals("44100 hz", info.sampleRate);
        assertEquals("stereo", info.audioChannels);
    }

    @Test
    public void loadMediaInfoGivesTheGrabbersValuesWithTheirUnits() throws Exception {
        // One-element array used as a holder, since the anonymous callback can only capture
        // effectively final locals.
        MediaInfo[] got = new MediaInfo[1];
        MediaUtils.loadMediaInfo(Robolectric.setupActivity(Activity.class), "", 0,
                new MediaUtils.Callback() {
                    @Override public void onSuccess(MediaInfo... infos) { got[0] = infos[0]; }
                    @Override public void onFailure() { }
                }, Uri.fromFile(video));
        // The callback arrives through the main looper, so the looper is run until got[0] is set
        // or ConvertRun's 60 s limit passes.
        ConvertRun.idleUntil(() -> got[0] != null);
        // This path formats differently from probe: three decimals in the duration and "25.0 fps"
        // rather than "25 fps".
        assertEquals("00:00:02.000", got[0].durationText);
        assertEquals("25.0 fps", got[0].frameRate);
        assertEquals("44100 hz", got[0].sampleRate);
        // Only the unit is fixed; the bitrate number depends on the encoder, so the value itself
        // is the failure message.
        assertTrue(got[0].audioBitrate, got[0].audioBitrate.endsWith(" kb/s"));
    }
}
