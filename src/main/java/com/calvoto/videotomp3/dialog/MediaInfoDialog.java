/*
 * Shows a dialog describing one media file: name, folder, size, modified date, extension, codecs,
 * duration, resolution, bitrates, sample rate and channels. show places the path and title in the
 * fragment's arguments and replaces any dialog already added under the same tag. onCreateDialog
 * reads the arguments back, inflates the layout and fills it through populateInfo. populateInfo
 * takes stream details from InfoGrabber and file details from the file system. Zero, negative or
 * empty values show as "N/A".
 */
package com.calvoto.videotomp3.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.nativehelper.InfoGrabber;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaInfoDialog extends DialogFragment {

    /**
     * commitAllowingStateLoss lets the add go through even after the activity has saved its state.
     */
    public static void show(AppCompatActivity activity,
                          String path, String title) {
        MediaInfoDialog dialog = new MediaInfoDialog();
        Bundle argument = new Bundle();
        argument.putString("path", path);
        argument.putString("title", title);
        dialog.setArguments(argument);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Removing the earlier instance first keeps at most one dialog under this tag for calls
        // made through show.
        dismissExisting(fragmentManager, "MediaInfoDialog");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dialog, "MediaInfoDialog");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private static void dismissExisting(FragmentManager supportFragmentManager, String tag) {
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        // The cast expects whatever holds the tag to be a DialogFragment; dismiss hides it and the
        // removal transaction detaches it from the manager.
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment).commit();
        }
    }

    @Override
    public void dismiss() {
        try {
            // Dismissal tolerates saved state, and any failure is swallowed, so dismissExisting
            // and the error paths in onCreateDialog and populateInfo can call this without an
            // exception escaping.
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
            // dismissal failures are ignored
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle argument = getArguments();
        // With no arguments there is nothing to describe, so the framework's default dialog is
        // returned.
        if (argument == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            String path = argument.getString("path");
            String title = argument.getString("title");
            // A null or empty path dismisses the fragment and returns a default dialog instead of
            // the info alert.
            if (TextUtils.isEmpty(path)) {
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.media_info_alert, null);
            populateInfo(rootView, path);
            // A null or empty title falls back to the string resource; the OK listener does
            // nothing, leaving the standard close-on-click behaviour.
            return new AlertDialog.Builder(getActivity(), R.style.MediaInfoLightDialogStyle)
                    .setTitle(TextUtils.isEmpty(title) ? getString(R.string.out_folder_info_alert_title) : title)
                    .setView(rootView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setCancelable(true)
                    .create();
        }
    }

    private void populateInfo(View rootView, String path) {
        // InfoGrabber works as a static reader: init opens the file, the getters read from it and
        // close releases it. close runs on the failure path and again after the last getter, which
        // is why every stream value is copied into a local first.
        if (!InfoGrabber.init(new File(path))) {
            CommonUtils.showToastFromResource(getActivity()
                    .getApplicationContext(), R.string.unable_read_file, false);
            InfoGrabber.close();
            dismiss();
            return;
        }

        // The grabbed duration is treated as seconds; adding 0.5 before the cast rounds to the
        // nearest millisecond, e.g. 12.3456 gives 12345.6 + 0.5 = 12346.1, truncated to 12346.
        long durationMs = (long) (0.5 + InfoGrabber.getVideoDuration() * 1000.0);
        String videoCodec = InfoGrabber.getVideoCodecName();
        String audioCodec = InfoGrabber.getAudioCodecName();
        int videoWidth = InfoGrabber.getVideoWidth();
        int videoHeight = InfoGrabber.getVideoHeight();
        double videoBitrate = InfoGrabber.getVideoBitrate();
        double audioBitrate = InfoGrabber.getAudioBitrate();
        int sampleRate = InfoGrabber.getAudioSampleRate();
        int audioChannel = InfoGrabber.getAudioChannels();

        InfoGrabber.close();

        String fileName = FileUtils.getFileName(path);
        long sizeBytes = new File(path).length();
        long lastModifiedMs = new File(path).lastModified();
        String fileExtension = FileUtils.getExtension(path);
        
        AppCompatTextView nameTxt = rootView.findViewById(R.id.name);
        AppCompatTextView locationTxt = rootView.findViewById(R.id.location);
        AppCompatTextView sizeTxt = rootView.findViewById(R.id.size);
        AppCompatTextView dateTxt = rootView.findViewById(R.id.date);
        AppCompatTextView formatTxt = rootView.findViewById(R.id.format);
        AppCompatTextView videoCodecTxt = rootView.findViewById(R.id.video_codec);
        AppCompatTextView audioCodecTxt = rootView.findViewById(R.id.audio_codec);
        AppCompatTextView durationTxt = rootView.findViewById(R.id.duration);
        AppCompatTextView resolutionTxt = rootView.findViewById(R.id.resolution);
        AppCompatTextView videoBitrateTxt = rootView.findViewById(R.id.video_bitrate);
        AppCompatTextView audioBitrateTxt = rootView.findViewById(R.id.audio_bitrate);
        AppCompatTextView sampleRateTxt = rootView.findViewById(R.id.audio_sample);
        AppCompatTextView audioChannelTxt = rootView.findViewById(R.id.audio_channel);

        nameTxt.setText(fileName);
        locationTxt.setText(new File(path).getParent());
        // Spaces are removed from the formatted size, so a result such as "1.5 MB" shows as
        // "1.5MB".
        sizeTxt.setText(FileUtils.formatSize(sizeBytes).replace(" ", ""));
        // Locale.US keeps the day and month names in English whatever the device language.
        dateTxt.setText(new SimpleDateFormat("EE MMMM dd,yyyy", Locale.US).format(lastModifiedMs));
        // A leading dot is stripped before upper-casing, so ".mp4" and "mp4" both show as "MP4".
        formatTxt.setText(fileExtension.startsWith(".") ? fileExtension.substring(1).toUpperCase() : fileExtension.toUpperCase());

        if (TextUtils.isEmpty(videoCodec)) {
            videoCodecTxt.setText("N/A");
        } else {
            videoCodecTxt.setText(videoCodec.toUpperCase());
        }
        if (TextUtils.isEmpty(audioCodec)) {
            audioCodecTxt.setText("N/A");
        } else {
            audioCodecTxt.setText(audioCodec.toUpperCase());
        }

        durationTxt.setText(CommonUtils.formatDuration(durationMs));

        if (videoWidth <= 0 || videoHeight <= 0) {
            resolutionTxt.setText("N/A");
        } else {
            resolutionTxt.setText(String.format(Locale.US, "%dx%d", videoWidth, videoHeight));
        }

        // Bitrates print with one decimal and a kb/s suffix, e.g. 128.0 becomes "128.0 kb/s".
        String videoBitrateStr = videoBitrate <= 0.0 ? "N/A" : String.format(Locale.US, "%.1f kb/s", videoBitrate);
        String audioBitrateStr = audioBitrate <= 0.0 ? "N/A" : String.format(Locale.US, "%.1f kb/s", audioBitrate);
        String channelStr;
        // A count equal to the mono or stereo channel count shows that layout's name; any other
        // positive count shows the bare number.
        if (audioChannel <= 0) {
            channelStr = "N/A";
        } else if (audioChannel == AudioChannel.MONO.getChannels()) {
            channelStr = AudioChannel.MONO.getName();
        } else if (audioChannel == AudioChannel.STEREO.getChannels()) {
            channelStr = AudioChannel.STEREO.getName();
        } else {
            channelStr = String.valueOf(audioChannel);
        }
        String audioRateStr = sampleRate <= 0 ? "N/A" : String.format(Locale.US, "%d Hz", sampleRate);

        videoBitrateTxt.setText(videoBitrateStr);
        audioBitrateTxt.setText(audioBitrateStr);
        audioChannelTxt.setText(channelStr);
        sampleRateTxt.setText(audioRateStr);
    }
}
