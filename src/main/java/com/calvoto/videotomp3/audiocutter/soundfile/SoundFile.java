package com.calvoto.videotomp3.audiocutter.soundfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The loudness of an audio file for WaveformView: one gain per frame of SAMPLES_PER_FRAME samples,
 * evenly spread over the whole file. It reads 16-bit PCM WAV, which is what AudioCutter extracts
 * other files to; create returns null for anything else.
 */
public class SoundFile {

    private static final int SAMPLES_PER_FRAME = 1024;

    private int numFrames;
    private int[] frameGains;

    public interface ProgressListener {
        /**
         * fractionComplete runs from 0 to 1. Returning false stops the decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * True exactly when create can decode the file: a 16-bit PCM WAV. Only the header is read.
     */
    public static boolean isSupportedAudio(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return readHeader(file) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes the whole file, or returns null when it is no 16-bit PCM WAV or the listener stopped
     * the decoding. Each gain is the RMS of the frame's samples over all channels (0..32768).
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long[] header = readHeader(file);
            if (header == null) {
                return null;
            }
            int channels = (int) header[0];
            long dataBytes = header[1];
            long samples = dataBytes / (2L * channels);

            SoundFile soundFile = new SoundFile();
            soundFile.numFrames = (int) ((samples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME);
            soundFile.frameGains = new int[soundFile.numFrames];

            int frameBytes = SAMPLES_PER_FRAME * channels * 2;
            byte[] buffer = new byte[frameBytes * 64];
            long read = 0;
            int frame = 0;
            long toRead = samples * channels * 2;
            while (read < toRead) {
                int length = (int) Math.min(buffer.length, toRead - read);
                file.readFully(buffer, 0, length);
                for (int start = 0; start < length; start += frameBytes) {
                    int end = Math.min(start + frameBytes, length);
                    double sum = 0;
                    for (int i = start; i < end; i += 2) {
                        int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                        sum += (double) sample * sample;
                    }
                    soundFile.frameGains[frame++] = (int) Math.sqrt(sum / ((end - start) / 2));
                }
                read += length;
                if (listener != null && !listener.reportProgress((double) read / toRead)) {
                    return null;
                }
            }
            return soundFile;
        }
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /**
     * Walks the RIFF chunks up to "data". Returns {channels, data bytes} with the file at the first
     * sample, or null when the file is no 16-bit PCM WAV. A data size past the end of the file (as
     * left by a writer that could not seek back) is cut to what the file holds.
     */
    private static long[] readHeader(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[12];
        if (file.length() < 12) {
            return null;
        }
        file.readFully(bytes);
        if (!"RIFF".equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(bytes, 8, 4, StandardCharsets.US_ASCII))) {
            return null;
        }
        int channels = 0;
        while (file.getFilePointer() + 8 <= file.length()) {
            file.readFully(bytes, 0, 8);
            String id = new String(bytes, 0, 4, StandardCharsets.US_ASCII);
            long size = littleEndian(bytes, 4, 4);
            long start = file.getFilePointer();
            if (id.equals("data")) {
                return channels > 0 ? new long[]{channels, Math.min(size, file.length() - start)} : null;
            }
            if (id.equals("fmt ")) {
                if (size < 16 || size > 64) {
                    return null;
                }
                byte[] format = new byte[(int) size];
                file.readFully(format);
                // WAVE_FORMAT_EXTENSIBLE (0xFFFE) names the real format at the start of its GUID.
                long tag = littleEndian(format, 0, 2);
                if (tag == 0xFFFE && size >= 26) {
                    tag = littleEndian(format, 24, 2);
                }
                if (tag != 1 || littleEndian(format, 14, 2) != 16) {
                    return null;
                }
                channels = (int) littleEndian(format, 2, 2);
            }
            // Chunks are padded to an even size.
            file.seek(start + size + (size & 1));
        }
        return null;
    }

    private static long littleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
