/*
 * Collects the save settings for a cut range of audio and posts them as a Bundle on a Message
 * supplied by the caller. The name field is always shown; when advanced is set, the dialog also
 * offers output format, bitrate, sample rate, channel, fade and volume. showDialog fills the
 * fields through private setters before adding the fragment, and onCreateView and
 * onActivityCreated then build the views from those fields. Each format's option lists are built
 * once into maps that the format spinner's listener uses to refill the other spinners. saveCut
 * reads the selections back by position from the same maps.
 */
package com.calvoto.videotomp3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.BaseCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;
import com.calvoto.ffmpeg.audio.codec.AacCodec;
import com.calvoto.ffmpeg.audio.codec.Ac3Codec;
import com.calvoto.ffmpeg.audio.codec.AmrNbCodec;
import com.calvoto.ffmpeg.audio.codec.AmrWbCodec;
import com.calvoto.ffmpeg.audio.codec.FdkAacCodec;
import com.calvoto.ffmpeg.audio.codec.M4aFormat;
import com.calvoto.ffmpeg.audio.codec.Mp3Codec;
import com.calvoto.ffmpeg.audio.codec.OggVorbisCodec;
import com.calvoto.ffmpeg.audio.codec.OpusCodec;
import com.calvoto.ffmpeg.audio.codec.WmaCodec;
import com.calvoto.ffmpeg.lossless.FlacFormat;
import com.calvoto.ffmpeg.lossless.WavFormat;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.helper.EmptySeekBarListener;
import com.calvoto.videotomp3.helper.TextWatcherAdapter;
import com.calvoto.videotomp3.model.TagData;
import com.calvoto.videotomp3audioconverter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class CutAudioSaveDialog extends DialogFragment {
    /**
     * Spinner order follows this array. The index of the entry matching originalFormat becomes the
     * initial selection, and FORMATS[0] supplies the first spinner contents. setupFormats casts
     * every entry to AudioCodec, so each one must implement it.
     */
    private static final BaseCodec[] FORMATS = {
            new Mp3Codec(),
            new AacCodec(),
            new M4aFormat(),
            new WmaCodec(),
            new OpusCodec(),
            new Ac3Codec(),
            new OggVorbisCodec(),
            new AmrNbCodec()
    };
    /**
     * Spinner position equals array index, and because the values run 0 to 10 a position is also
     * its number of seconds. 0 is labelled as no fade and 5 as the recommended duration.
     */
    private static final int[] FADE_SECONDS = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    @BindView(R.id.filename)
    EditText mFileName;
    @BindView(R.id.format)
    AppCompatSpinner mSpinFormat;
    @BindView(R.id.bitrate)
    AppCompatSpinner mSpinBitrate;
    @BindView(R.id.sample_rate)
    AppCompatSpinner mSpinSampleRate;
    @BindView(R.id.channel)
    AppCompatSpinner mSpinChannel;
    @BindView(R.id.fadein_spinner)
    AppCompatSpinner mSpinFadeIn;
    @BindView(R.id.fadeout_spinner)
    AppCompatSpinner mSpinFadeOut;
    @BindView(R.id.btn_save)
    Button mBtnSave;
    @BindView(R.id.btn_cancel)
    Button mCancel;
    @BindView(R.id.btn_edit_tag)
    Button mEditTag;
    @BindView(R.id.volume_seek)
    AppCompatSeekBar mVolumeSeek;
    @BindView(R.id.volume_txt)
    AppCompatTextView mVolumeTxt;
    /**
     * Reply channel to the caller. A String in obj pre-fills the file name, and saveCut puts the
     * settings in its data, sets what to -1 and sends it.
     */
    private Message message;
    /**
     * Shows the advanced section and makes saveCut read the format, bitrate, channel, fade, volume
     * and sample rate spinners; when false only the name, original format and tags are sent.
     */
    private boolean advanced = false;
    private String inputPath;
    private long startMs;
    private long endMs;
    /**
     * Lists keyed by codec instance from FORMATS. List positions match the items in the bitrate,
     * sample rate and channel spinners, which saveCut relies on when it looks up a channel by
     * position.
     */
    private Map<BaseCodec, List<String>> bitratesByFormat;
    private Map<BaseCodec, List<String>> sampleRatesByFormat;
    private Map<BaseCodec, List<AudioChannel>> channelsByFormat;
    /**
     * Shared with EditTagDialog's reply handler, which overwrites its fields in place, and sent as
     * "tag" on save.
     */
    private TagData tags = new TagData();
    /**
     * Matched case-insensitively against getCodecName() to choose the initial format and label it
     * as the original. In simple mode it is sent unchanged as "format_name".
     */
    private String originalFormat;

    /**
     * Dismisses and removes any dialog already added under the same tag, so repeated calls leave
     * only one instance.
     */
    private static void dismissExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("CutAudioSaveDialog");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(prev).commit();
        }
    }

    /**
     * The settings live only in fields set by the setters, not in the fragment's arguments Bundle.
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state.
     */
    public static void showDialog(AppCompatActivity parent, String inputPath, long startMs, long endMs, TagData tags, String format, boolean advanced, Message message) {
        CutAudioSaveDialog cutSaveDialog = new CutAudioSaveDialog();
        cutSaveDialog.setMessage(message);
        cutSaveDialog.setTags(tags);
        cutSaveDialog.setOriginalFormat(format);
        cutSaveDialog.setAdvanced(advanced);
        cutSaveDialog.setInputPath(inputPath);
        cutSaveDialog.setCutRange(startMs, endMs);
        final FragmentManager fm = parent.getSupportFragmentManager();
        dismissExisting(fm);

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(cutSaveDialog, "CutAudioSaveDialog");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LightDialogTheme);

    }

    private void setCutRange(final long startMs, final long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    private void setInputPath(final String inputPath) {
        this.inputPath = inputPath;
    }

    private void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    private void setOriginalFormat(String format) {
        this.originalFormat = format;
    }

    private void setTags(TagData tags) {
        // A null TagData is replaced with an empty one, so editTags and saveCut always have an
        // object to work with.
        this.tags = tags != null ? tags : new TagData();
    }

    private void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(getString(R.string.cut_file_save_title));
            if (dialog.getWindow() != null) {
                // Starts with the keyboard hidden even though the name field later requests focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }

        View v = inflater.inflate(R.layout.audio_cutter_save_dialog, container, false);
        ButterKnife.bind(this, v);

        View advancedSection = v.findViewById(R.id.advanced);
        advancedSection.setVisibility(advanced ? View.VISIBLE : View.GONE);
        // With the advanced section visible, the name label takes the format label's minimum width
        // so the rows line up; otherwise it uses a fixed width of 3 ems.
        final int ems = advanced ? ((TextView) v.findViewById(R.id.format_label)).getMinEms() : 3;
        ((TextView) v.findViewById(R.id.name_label)).setMinEms(ems);

        v.findViewById(R.id.preview).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View ignored) {
                FragmentActivity parent = getActivity();
                // The click can arrive after the fragment is detached; without an activity there
                // is nothing to show the preview on.
                if (parent == null) {
                    return;
                }
                // The preview uses the same cut range and the current volume in dB, so what is
                // heard matches what saveCut will send.
                TranscodePreviewDialog.show(
                        (AppCompatActivity) parent,
                        inputPath, 100,
                        progressToVolume(mVolumeSeek.getProgress()),
                        startMs, endMs);

            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is attached before the name is pre-filled, so setText below already runs
        // this check. Save stays enabled only while the trimmed name is non-empty, which means "
        // " disables it.
        mFileName.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {
                mBtnSave.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }
        });

        mCancel.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View ignored) {
                CutAudioSaveDialog.this.dismiss();
            }
        });

        mBtnSave.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View ignored) {
                saveCut();
            }
        });

        mEditTag.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View ignored) {
                editTags();
            }
        });

        // Only a String payload is used as the default name; any other obj leaves the field as
        // inflated.
        if (message != null && message.obj instanceof String) {
            mFileName.setText((String) message.obj);
        }

        // Selecting the whole pre-filled name means the first keystroke replaces it.
        mFileName.setSelection(mFileName.getText().length());
        mFileName.selectAll();
        mFileName.requestFocus();


        // Both steps need the views bound in onCreateView; setupFormats also needs an attached
        // activity to build spinner adapters.
        setupVolumeSeek();
        setupFormats();
    }

    private void setupVolumeSeek() {
        int initVol = 0;
        // Progress 0..40 maps to -20..+20 dB through progressToVolume. The initial 0 dB is
        // progress 20, the middle of the bar.
        mVolumeSeek.setMax(40);
        mVolumeSeek.setProgress(volumeToProgress(initVol));
        mVolumeTxt.setText(getString(R.string.cutter_volume_label, progressToVolume(mVolumeSeek.getProgress())));
        mVolumeSeek.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                // The label shows dB, not raw progress; for example, progress 26 reads as +6.
                mVolumeTxt.setText(getString(R.string.cutter_volume_label,
                        progressToVolume(progress)));
            }
        });

    }

    /**
     * Sends the settings to the message target and dismisses the dialog
     */
    private void saveCut() {
        // Without a handler target there is nowhere to send the result, so the dialog just closes.
        if (message == null || message.getTarget() == null) {
            dismiss();
            return;
        }

        final Bundle data = new Bundle();
        final String cutName = mFileName.getText().toString().trim();
        data.putString("name", cutName);
        if (advanced) {
            BaseCodec selectedFormat = (BaseCodec) mSpinFormat.getSelectedItem();
            // The channel is picked by position from the list the format listener used to fill
            // mSpinChannel. Position 0 is the auto entry for every format except AMR.
            AudioChannel channel = channelsByFormat.get(selectedFormat).get(mSpinChannel.getSelectedItemPosition());
            boolean isVbr = false;
            boolean isAbr = false;
            // Labels come from setupFormats, such as "192 kb/s CBR", "190 kb/s VBR" or "10.20 kb/s
            // CBR". The lowercase suffix decides the mode, and anything that is neither vbr nor
            // abr is treated as CBR.
            String bitrateLabel = ((String) mSpinBitrate.getSelectedItem()).toLowerCase().trim();
            if (bitrateLabel.endsWith("vbr")) {
                isVbr = true;
            } else if (bitrateLabel.endsWith("abr")) {
                isAbr = true;
            }
            // The first space-separated token is the number: "10.20 kb/s CBR" gives 10.2 and "160
            // kb/s ABR" gives 160.0.
            float bitrate = Float.parseFloat(bitrateLabel.split(" ")[0].trim());
            // For a non-VBR layout with more than two channels, the bitrate is scaled per stereo
            // pair and rounded; for example, 192 at 6 channels gives 192 × 3 = 576.
            if (!isVbr && channel.getChannels() > AudioChannel.STEREO.getChannels()) {
                // channel conversion
                bitrate *= channel.getChannels() / 2f;
                bitrate = (int) (0.5f + bitrate);
                if (bitrate % 2 != 0) {
                    bitrate = bitrate / 2 * 2;
                }
            }

            data.putString("format_name", selectedFormat.getCodecName());
            data.putString("codec", selectedFormat.getName());
            // Sent as the float's string form, so 192 becomes "192.0".
            data.putString("bitrate", "" + bitrate);
            String bitrateMode;
            if (isVbr) {
                bitrateMode = "vbr";
            } else {
                if (isAbr) {
                    bitrateMode = "abr";
                } else {
                    bitrateMode = "cbr";
                }
            }
            // The mode follows the label suffix: "vbr", "abr", or "cbr" for everything else.
            data.putString("bitrate_mode", bitrateMode);

            // Position 0 is the no-fade entry and yields 0; any other position is looked up in
            // FADE_SECONDS, so position 3 gives 3 seconds.
            int fadeIn = mSpinFadeIn.getSelectedItemPosition() > 0 ? FADE_SECONDS[mSpinFadeIn.getSelectedItemPosition()] : 0;
            int fadeOut = mSpinFadeOut.getSelectedItemPosition() > 0 ? FADE_SECONDS[mSpinFadeOut.getSelectedItemPosition()] : 0;
            data.putInt("fade_in", fadeIn);
            data.putInt("fade_out", fadeOut);

            // The seek bar offset is removed here, so "volume" is -20..+20 dB, not the raw
            // progress.
            int volumeDb = progressToVolume(mVolumeSeek.getProgress());
            data.putInt("volume", volumeDb);

            String sampleRateLabel = (String) mSpinSampleRate.getSelectedItem();
            // "sample" is omitted when auto is chosen. Otherwise the " Hz" suffix is dropped, so
            // "44100 Hz" is sent as "44100".
            if (!TextUtils.equals(MyApp.autoSelectLabel, sampleRateLabel)) {
                sampleRateLabel = sampleRateLabel.trim();
                data.putString("sample", sampleRateLabel.split(" ")[0]);
            }
            // The auto entry has 0 channels, so "channel" is sent only for an explicit mono or
            // stereo choice. The comparison is by count because defaultChannel() returns a new
            // object on every call.
            if (defaultChannel().getChannels() != channel.getChannels()) {
                data.putParcelable("channel", channel);
            }
        } else {
            // Simple mode keeps the source format; no bitrate, fade, volume, sample rate or
            // channel keys are set.
            data.putString("format_name", originalFormat);
        }

        data.putSerializable("tag", tags);
        message.setData(data);
        // what = -1 is how this reply is marked; the Bundle carries every setting.
        message.what = -1;
        message.sendToTarget();
        dismiss();
    }

    private void editTags() {
        FragmentActivity parent = getActivity();
        if (parent == null) {
            return;
        }
        // EditTagDialog replies with a new TagData only on OK. It is copied into the shared tags
        // object in place; cancel leaves it untouched.
        Message reply = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The cast assumes the reply's obj is a TagData. The handler is on the main
                // looper, so the copy runs on the UI thread before any later save click reads
                // tags.
                TagData edited = (TagData) msg.obj;
                tags.title = edited.title;
                tags.artist = edited.artist;
                tags.album = edited.album;
                tags.trackNo = edited.trackNo;
                tags.albumNo = edited.albumNo;
                tags.year = edited.year;
                tags.genre = edited.genre;
            }
        }.obtainMessage();
        // The current tags object is passed in so the tag editor can start from the values already
        // set.
        EditTagDialog.show((AppCompatActivity) parent, R.style.LightDialogTheme, tags, reply);
    }

    /**
     * Set up the format, bitrate, sample rate, mono/stereo and fade spinners
     */
    private void setupFormats() {
        // The maps are rebuilt on each call, so their lists always match the spinners this method
        // fills.
        bitratesByFormat = new HashMap<>();
        sampleRatesByFormat = new HashMap<>();
        channelsByFormat = new HashMap<>();


        // Stays 0, the first format, when originalFormat is empty or matches nothing in FORMATS.
        int selectedIndex = 0;
        int i = -1;
        for (BaseCodec baseCodec : FORMATS) {
            i++;
            if (!TextUtils.isEmpty(originalFormat) && baseCodec.getCodecName().equalsIgnoreCase(originalFormat)) {
                selectedIndex = i;
            }
            AudioCodec audioCodec = (AudioCodec) baseCodec;
            List<Float> bitrates = audioCodec.getCbrBitrates();
            List<String> bitrateFormats = new ArrayList<>();
            if (bitrates != null && !bitrates.isEmpty()) {
                for (Float bitrate : bitrates) {
                    // AMR rates are fractional and keep two decimals (10.2 becomes "10.20"); other
                    // codecs show the integer part, so 192.0 becomes "192".
                    if (baseCodec instanceof AmrNbCodec || baseCodec instanceof AmrWbCodec) {
                        bitrateFormats.add(String.format(Locale.US, "%s kb/s CBR", String.format(Locale.US, "%.2f", bitrate)));
                    } else {
                        bitrateFormats.add(String.format(Locale.US, "%s kb/s CBR", String.valueOf(bitrate.intValue())));
                    }
                }
            }

            List<String> abrFormats = new ArrayList<>();
            // ABR entries are offered only for Ogg Vorbis; every other codec gets an empty ABR
            // list.
            if (baseCodec instanceof OggVorbisCodec) {
                List<Float> abrRates = audioCodec.getAbrBitrates();
                if (abrRates != null && !abrRates.isEmpty()) {
                    for (Float rate : abrRates) {
                        abrFormats.add(String.format(Locale.US, "%s kb/s ABR", String.valueOf(rate.intValue())));
                    }
                }
            }

            List<String> vbrFormats = new ArrayList<>();
            if (baseCodec instanceof CodecCapability) {
                List<Integer> vbrRates = ((CodecCapability) baseCodec).getVbrBitrates();
                for (Integer rate : vbrRates) {
                    vbrFormats.add(String.format(Locale.US, "%s kb/s VBR", rate));
                }
            }

            // The combined list puts VBR entries first, then ABR, then CBR. saveCut tells the
            // modes apart by label suffix, not by position.
            List<String> bitratesStrList = new ArrayList<>();
            if (!vbrFormats.isEmpty()) {
                bitratesStrList.addAll(vbrFormats);
            }
            if (!abrFormats.isEmpty()) {
                bitratesStrList.addAll(abrFormats);
            }
            if (!bitrateFormats.isEmpty()) {
                bitratesStrList.addAll(bitrateFormats);
            }
            bitratesByFormat.put(baseCodec, bitratesStrList);

            List<String> sampleRates = new ArrayList<>();
            List<Integer> formats = baseCodec.getSampleRates();
            for (Integer sampleRate : formats) {
                // Ogg Vorbis rates below 16000 Hz are left out; other codecs keep every rate they
                // report.
                if (!(baseCodec instanceof OggVorbisCodec) || sampleRate >= 16000) {
                    sampleRates.add(String.format(Locale.US, "%s Hz", String.valueOf(sampleRate)));
                }
            }
            // Every codec except AMR gets the auto label at position 0, and saveCut treats that
            // label as "send no sample rate". AMR lists hold only real rates.
            if (!(baseCodec instanceof AmrNbCodec || baseCodec instanceof AmrWbCodec)) {
                sampleRates.add(0, MyApp.autoSelectLabel);
            }
            sampleRatesByFormat.put(baseCodec, sampleRates);


            // The layouts are copied so removals don't change the codec's own list. The loop runs
            // backwards so remove(j) never shifts entries not yet visited; only mono and stereo
            // survive.
            ArrayList<AudioChannel> channelsList = new ArrayList<>(baseCodec.getChannelLayouts());
            int j = channelsList.size() - 1;
            for (; j >= 0; j--) {
                AudioChannel channel = channelsList.get(j);
                boolean isStereo = (channel.getChannels() == AudioChannel.STEREO.getChannels());
                boolean isMono = (channel.getChannels() == AudioChannel.MONO.getChannels());
                if (isStereo || isMono) {
                    continue;
                }
                channelsList.remove(j);
            }
            if (!(baseCodec instanceof AmrNbCodec || baseCodec instanceof AmrWbCodec)) {
                // The auto channel goes first, matching the sample rate list. AMR gets no auto
                // entry and uses only its mono or stereo layouts.
                channelsList.add(0, defaultChannel());
            }
            channelsByFormat.put(baseCodec, channelsList);
        }

        final List<String> fadeDurations = new ArrayList<>();
        // Labels are built in FADE_SECONDS order so spinner position maps straight back to
        // seconds. 0 reads as no fade and 5 carries the recommended marker.
        for (int fadeSecond : FADE_SECONDS) {

            if (fadeSecond == 0) {
                fadeDurations.add(getString(R.string.no_fade));
            } else if (fadeSecond == 5) {
                fadeDurations.add(String.format(Locale.getDefault(),
                        getString(R.string.recommended_fade_duration),
                        getResources().getQuantityString(R.plurals.fade_duration_format, fadeSecond, fadeSecond)));
            } else {
                fadeDurations.add(getResources().getQuantityString(R.plurals.fade_duration_format, fadeSecond, fadeSecond));
            }
        }


        // These first contents come from FORMATS[0]; the format listener replaces them once a
        // format is selected.
        fillSpinner(mSpinBitrate, bitratesByFormat.get(FORMATS[0]));
        fillSpinner(mSpinSampleRate, sampleRatesByFormat.get(FORMATS[0]));
        fillSpinner(mSpinChannel, AudioChannel.toNames(channelsByFormat.get(FORMATS[0])));
        // Each fade spinner gets its own copy of the list, so the two adapters do not share one
        // backing list.
        fillSpinner(mSpinFadeIn, new ArrayList<>(fadeDurations));
        fillSpinner(mSpinFadeOut, new ArrayList<>(fadeDurations));


        // 44100 Hz is chosen by exact label text in the first format's list.
        mSpinSampleRate.setSelection(sampleRatesByFormat.get(FORMATS[0]).indexOf(String.format(Locale.US, "%s Hz", "44100")));
        mSpinChannel.setSelection(0);

        // Without an activity the format spinner gets no adapter, just as fillSpinner skips the
        // others.
        if (getActivity() != null) {
            FormatAdapter dataAdapter = new FormatAdapter(getActivity(), Arrays.asList(FORMATS));
            mSpinFormat.setAdapter(dataAdapter);
        }

        mSpinFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each codec has its own defaults. They are matched against the lists by exact
                // label text, so they must use the same format strings as setupFormats.
                BaseCodec baseCodec = (BaseCodec) mSpinFormat.getItemAtPosition(position);
                String defaultBitrate = "";
                String defaultSampleRate = "";
                AudioChannel defaultChannel = null;
                if (baseCodec instanceof Ac3Codec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s CBR", "192");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof Mp3Codec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s VBR", "190");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof AacCodec || baseCodec instanceof FdkAacCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s CBR", "160");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof WmaCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s CBR", "160");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof OggVorbisCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s VBR", "160");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof OpusCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s VBR", "48");
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof WavFormat) {
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof FlacFormat) {
                    defaultSampleRate = MyApp.autoSelectLabel;
                    defaultChannel = defaultChannel();
                } else if (baseCodec instanceof AmrNbCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s CBR", "10.20");
                    defaultSampleRate = String.format(Locale.US, "%s Hz", "8000");
                    defaultChannel = AudioChannel.MONO;
                } else if (baseCodec instanceof AmrWbCodec) {
                    defaultBitrate = String.format(Locale.US, "%s kb/s CBR", "8.85");
                    defaultSampleRate = String.format(Locale.US, "%s Hz", "16000");
                    defaultChannel = AudioChannel.MONO;
                }
                // Only AudioCodec formats have a bitrate list. For any other format the spinner is
                // disabled but keeps its previous items.
                if (baseCodec instanceof AudioCodec) {
                    List<String> bitrates = bitratesByFormat.get(baseCodec);
                    fillSpinner(mSpinBitrate, bitrates);
                    mSpinBitrate.setSelection(bitrates.indexOf(defaultBitrate));
                    mSpinBitrate.setEnabled(true);
                } else {
                    mSpinBitrate.setEnabled(false);
                }


                // Formats with no branch above fall back to the auto channel.
                if (defaultChannel == null) {
                    defaultChannel = defaultChannel();
                }

                List<String> sampleRates = sampleRatesByFormat.get(baseCodec);
                List<AudioChannel> channels = channelsByFormat.get(baseCodec);
                fillSpinner(mSpinSampleRate, sampleRates);
                fillSpinner(mSpinChannel, AudioChannel.toNames(channels));
                // The sample rate spinner is filled before its selection is set, so the index
                // refers to the new list.
                mSpinSampleRate.setSelection(sampleRates.indexOf(defaultSampleRate));

                mSpinChannel.setSelection(AudioChannel.indexOf(channels, defaultChannel));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selecting the initial format runs the listener above, which replaces the FORMATS[0]
        // spinner contents with the chosen format's lists and defaults.
        mSpinFormat.setSelection(selectedIndex);

    }

    /**
     * The auto channel is marked by a channel count of 0. A new instance is made on every call, so
     * code compares channel counts rather than identity.
     */
    private AudioChannel defaultChannel() {
        return new AudioChannel(0, MyApp.autoSelectLabel, 0);
    }

    /**
     * Helper method for filling a spinner
     *
     * @param spinner The spinner
     * @param list    The list to fill it with
     */
    private void fillSpinner(AppCompatSpinner spinner, List<String> list) {
        // Does nothing when the fragment is not attached, because the adapter needs an activity
        // context; the spinner keeps its old contents.
        if (getActivity() == null) {
            return;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    private int volumeToProgress(int volume) {
        // Shifts dB -20..+20 onto progress 0..40; for example, 0 dB gives 20.
        return volume + 20;
    }

    private int progressToVolume(int progress) {
        // Inverse of volumeToProgress: progress 35 gives +15 dB.
        return progress - 20;
    }

    /**
     * Shows each format's extension in upper case and marks the entry that matches the source
     * file's format, in both the closed and the drop-down view.
     */
    private class FormatAdapter extends ArrayAdapter<BaseCodec> {

        /**
         * Built from the adapter's context and used to inflate both the closed and the drop-down
         * row layouts.
         */
        private LayoutInflater inflater;

        private FormatAdapter(Context context, List<BaseCodec> list) {
            super(context, 0, list);
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            BaseCodec item = getItem(position);
            if (item != null) {
                TextView tv = convertView.findViewById(android.R.id.text1);
                // The original-format label wraps the upper-case extension, using the same
                // case-insensitive codec name match that setupFormats uses to pick the initial
                // selection.
                if (!TextUtils.isEmpty(originalFormat) && item.getCodecName().equalsIgnoreCase(originalFormat)) {
                    tv.setText(getString(R.string.cut_original_audio, item.getExtension().toUpperCase()));
                } else {
                    tv.setText(item.getExtension().toUpperCase());
                }
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same labelling as getView, but with the platform's drop-down row layout.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            BaseCodec item = getItem(position);
            if (item != null) {
                TextView tv = convertView.findViewById(android.R.id.text1);
                if (!TextUtils.isEmpty(originalFormat) && item.getCodecName().equalsIgnoreCase(originalFormat)) {
                    tv.setText(getString(R.string.cut_original_audio, item.getExtension().toUpperCase()));
                } else {
                    tv.setText(item.getExtension().toUpperCase());
                }
            }
            return convertView;
        }
    }
}
