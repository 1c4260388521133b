package com.calvoto.videotomp3.audiocutter.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File make(String name, String... codec) throws Exception {
        File file = new File(tmp.getRoot(), name);
        String[] head = {"ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "aevalsrc=if(gte(t\\,1)\\,sin(2*PI*440*t)\\,0)|0:d=2:s=8000"};
        String[] cmd = new String[head.length + codec.length + 1];
        System.arraycopy(head, 0, cmd, 0, head.length);
        System.arraycopy(codec, 0, cmd, head.length, codec.length);
        cmd[cmd.length - 1] = file.getPath();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /** One second of silence, then a second of a full-scale tone on the left of two channels. */
    @Test
    public void gainsFollowTheLoudnessOf16BitWavOnly() throws Exception {
        File wav = make("a.wav", "-c:a", "pcm_s16le");
        assertTrue(SoundFile.isSupportedAudio(wav.getPath()));
        SoundFile sound = SoundFile.create(wav.getPath(), null);
        assertEquals(16, sound.getNumFrames()); // 16000 samples per channel in frames of 1024
        int[] gains = sound.getFrameGains();
        assertEquals(0, gains[3]);
        // RMS of a sine of amplitude 32767 over one channel of two: 32767 / sqrt(2) / sqrt(2)
        assertEquals(16384, gains[12], 200);

        assertNull(SoundFile.create(wav.getPath(), fraction -> false)); // stopped by its listener

        for (File other : new File[]{make("b.wav", "-c:a", "pcm_s24le"), make("c.mp3")}) {
            assertFalse(SoundFile.isSupportedAudio(other.getPath()));
            assertNull(SoundFile.create(other.getPath(), null));
        }
    }
}
