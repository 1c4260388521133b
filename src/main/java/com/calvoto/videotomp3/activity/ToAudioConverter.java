/*
 * Builds audio conversion jobs from the loaded videos. onCreateActivity starts the load through
 * its parent, fills the format spinner from CodecRegistry in order with MP3 preselected, and keeps
 * Convert disabled; onMediaLoaded stores the videos, lists their names and enables it. convert
 * turns each video into an ffmpeg command with the chosen codec and, where a list exists, the
 * chosen bitrate, then hands the batch to startProcessing.
 */
package com.calvoto.videotomp3.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.ffmpeg.audio.VideoItem;
import com.calvoto.ffmpeg.audio.codec.Mp3Codec;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.BaseCodec;
import com.calvoto.ffmpeg.codec.types.CodecRegistry;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts the loaded videos to audio: an output format from CodecRegistry and, for a lossy one,
 * its bitrate; then one job of type 2 per video into the "Video To Audio" folder.
 */
public class ToAudioConverter extends FileOpenActivity {

    /**
     * Null until onMediaLoaded; convert can only run after the button is enabled there.
     */
    private VideoItem[] videos;
    private Spinner formatSpinner;
    private Spinner bitrateSpinner;
    private Button convertButton;
    /**
     * In kb/s; null for the lossless formats (WAV, FLAC, AIFF), which take no bitrate.
     */
    private List<Float> bitrates;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Called first to start loading; the views below exist before onMediaLoaded uses them
        // because the result is posted later.
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_to_audio_converter);
        setTitle(R.string.convert_to_audio);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        formatSpinner = findViewById(R.id.format);
        bitrateSpinner = findViewById(R.id.bitrate);
        convertButton = findViewById(R.id.convert);

        List<String> names = new ArrayList<>();
        // Stays 0, the first codec, if the registry holds no Mp3Codec.
        int mp3 = 0;
        // Names are added in registry order, so a spinner position is also an index into
        // CodecRegistry.codecs.
        for (BaseCodec codec : CodecRegistry.codecs) {
            if (codec instanceof Mp3Codec)
                mp3 = names.size();
            names.add(codec.getCodecName());
        }
        formatSpinner.setAdapter(createAdapter(names));
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showBitrates(CodecRegistry.codecs.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // A spinner with items always has a selection.
            }
        });
        formatSpinner.setSelection(mp3);
        // Called directly so the bitrate spinner is filled now rather than waiting on the
        // listener.
        showBitrates(CodecRegistry.codecs.get(mp3));

        // Stays disabled if loading fails, since only onMediaLoaded enables it.
        convertButton.setEnabled(false);
        convertButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                convert();
            }
        });
    }

    @Override
    protected void onMediaLoaded(VideoItem[] items) {
        videos = items;
        List<String> names = new ArrayList<>();
        for (VideoItem video : items)
            names.add(FileUtils.getFileName(video.getPath()));
        ((TextView) findViewById(R.id.files)).setText(TextUtils.join("\n", names));
        convertButton.setEnabled(true);
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Lists the codec's constant bitrates (its average ones where it has none), 128 kb/s chosen
     * when offered, else the highest.
     */
    private void showBitrates(BaseCodec codec) {
        // Reset first so a lossless codec, or any codec that is not an AudioCodec, leaves no stale
        // list for convert to read.
        bitrates = null;
        if (codec instanceof AudioCodec) {
            bitrates = ((AudioCodec) codec).getCbrBitrates();
            if (bitrates == null)
                bitrates = ((AudioCodec) codec).getAbrBitrates();
        }
        bitrateSpinner.setVisibility(bitrates == null ? View.GONE : View.VISIBLE);
        if (bitrates == null)
            return;
        List<String> labels = new ArrayList<>();
        for (Float rate : bitrates)
            labels.add(getString(R.string.bitrate_kbps, formatRate(rate)));
        bitrateSpinner.setAdapter(createAdapter(labels));
        // indexOf boxes 128f and matches an equal Float, so only an exact 128.0 counts. For [64,
        // 96, 128, 192] index 2 is chosen; for [32, 48, 64] the last entry, 64.
        int preferred = bitrates.indexOf(128f);
        bitrateSpinner.setSelection(preferred >= 0 ? preferred : bitrates.size() - 1);
    }

    /**
     * 128.0 gives "128", 12.2 gives "12.2".
     */
    private static String formatRate(float rate) {
        // The int cast equals the float only for whole numbers, so those print without a trailing
        // ".0".
        return rate == (int) rate ? String.valueOf((int) rate) : String.valueOf(rate);
    }

    private void convert() {
        BaseCodec codec = CodecRegistry.codecs.get(formatSpinner.getSelectedItemPosition());
        ProcessingActivity.ProcessBuilder builder = ProcessingActivity.ProcessBuilder.create();
        for (VideoItem video : videos) {
            // Named after the video's base name and the codec's extension, with the final name
            // chosen by findAvailableFile in the output folder.
            File output = CommonUtils.findAvailableFile(MyApp.getOutputDirectory(this, 2),
                    FileUtils.getBaseName(video.getPath()), codec.getExtension(), 0);
            // The command reads the video with -i, drops its video stream with -vn and encodes the
            // audio with the codec's ffmpeg name.
            FfmpegCommand.CommandBuilder command = new FfmpegCommand.CommandBuilder().addDefaults()
                    .addOption("-i", video.getPath())
                    .addFlag("-vn")
                    .addOption("-acodec", codec.getName());
            // The rate goes in kb/s: a selected 128.0 becomes "-b:a 128k", 12.2 becomes "12.2k".
            // Lossless formats leave bitrates null and skip it.
            if (bitrates != null)
                command.addOption("-b:a", formatRate(bitrates.get(bitrateSpinner.getSelectedItemPosition())) + "k");
            // The output path comes last, after every option.
            command.addArg(output.getAbsolutePath());
            // Duration is cast to int ms for the progress divisor and type 2 marks video to audio;
            // every job carries the same notification title.
            builder.addProcess(command.build(), output.getAbsolutePath(),
                    getString(R.string.notif_converting_title), (int) video.getDuration(), 2);
        }
        // startProcessing also finishes this screen.
        startProcessing(builder.build());
    }
}
