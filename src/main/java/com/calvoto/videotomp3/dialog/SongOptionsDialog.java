/*
 * Shows an options dialog for one media file, with actions to set it as the ringtone or
 * notification sound, share it, open it, show its details or delete it. show() packs the path, id
 * and kind into the fragment arguments, dismisses any dialog already under the same tag, then
 * shows this one. onCreateDialog reads the path and id and wires every button. The ringtone and
 * notification actions need permission to write system settings. Without it, showSettingsPrompt
 * opens the settings screen with request code 2 or 1, and onActivityResult checks again and
 * retries the action that matches that code.
 */
package com.calvoto.videotomp3.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.internal.DebouncingOnClickListener;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.activity.DeleteFileActivity;
import com.calvoto.videotomp3.activity.PermissionsRequestActivity;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.calvoto.videotomp3audioconverter.R;

public class SongOptionsDialog extends DialogFragment {
    private long songId;
    private String songPath;

    /**
     * Path, id and kind go into the arguments under the keys "path", "id" and "kind". The first
     * two are read back in onCreateDialog. An earlier instance under the fixed tag is dismissed
     * before the new one is shown, so repeated calls through this method do not stack dialogs.
     */
    public static void show(final AppCompatActivity activity, String audioPath, long songId, int kind) {
        SongOptionsDialog dialog = new SongOptionsDialog();
        Bundle args = new Bundle();
        args.putString("path", audioPath);
        args.putLong("id", songId);
        args.putInt("kind", kind);
        dialog.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        removeExistingFragment(fm, "SongsFragmentAudioOptions");
        dialog.show(fm, "SongsFragmentAudioOptions");
    }

    /**
     * The cast assumes whatever sits under the tag is a DialogFragment. dismiss() closes its
     * dialog, and the explicit remove transaction also takes it out of the manager.
     */
    private static void removeExistingFragment(FragmentManager fm, String tag) {
        Fragment existingFragment = fm.findFragmentByTag(tag);
        if (existingFragment != null) {
            ((DialogFragment) existingFragment).dismiss();
            fm.beginTransaction().remove(existingFragment).commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final Activity activity = getActivity();
        // Without arguments or a host activity there is nothing to show, so the fragment dismisses
        // itself and returns the default empty dialog.
        if (args != null && activity != null) {
            this.songPath = args.getString("path");
            this.songId = args.getLong("id");
            // The layout is inflated with a null parent because the AlertDialog hosts it through
            // setView.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.gallery_music_options, null);
            // Ringtone and notification options are only offered for audio files
            int visibility = FileUtils.isAudioFile(songPath) ? View.VISIBLE : View.GONE;
            view.findViewById(R.id.button_make_default_notification).setVisibility(visibility);
            view.findViewById(R.id.button_make_default_ringtone).setVisibility(visibility);

            // The debouncing listener drops rapid repeated taps, so one tap starts at most one
            // permission check or prompt.
            view.findViewById(R.id.button_make_default_ringtone).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // With write-settings access the ringtone is set at once. Otherwise the prompt
                    // carries request code 2, which onActivityResult maps back to
                    // setDefaultRingtone.
                    if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                        setDefaultRingtone();
                        return;
                    }
                    showSettingsPrompt(getString(R.string.msg_need_write_ringtone_settings), 2);
                }
            });
            view.findViewById(R.id.button_make_default_notification).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // This follows the same flow as the ringtone button, but with request code 1,
                    // which onActivityResult maps to the notification path.
                    if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                        setDefaultNotification();
                        return;
                    }
                    showSettingsPrompt(getString(R.string.msg_need_write_notification_settings), 1);
                }
            });
            view.findViewById(R.id.button_share).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // A null share intent and an intent with no handling app both end in the same
                    // toast. The dialog is dismissed in either case.
                    Intent intent = CommonUtils.createShareIntent(getActivity(), songPath);
                    if (intent == null || intent.resolveActivity(getActivity().getPackageManager()) == null) {
                        CommonUtils.showToast(getActivity().getApplicationContext(), getString(R.string.intent_no_apps_share_file), true);
                    } else {
                        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
                    }
                    dismiss();
                }
            });
            view.findViewById(R.id.button_open).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // The cast relies on the host being an AppCompatActivity, as show() also
                    // requires.
                    MusicPlayer.show((AppCompatActivity) activity, songPath);
                    dismiss();
                }
            });
            view.findViewById(R.id.details).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // There is no dismiss() here, so the options dialog stays open under the
                    // details dialog.
                    MediaInfoDialog.show((AppCompatActivity) activity, songPath, activity.getString(R.string.details));
                }
            });
            view.findViewById(R.id.delete).setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // The delete screen is started from this fragment with request code 3.
                    // onActivityResult returns early for that code, so the deletion outcome is not
                    // handled here.
                    DeleteFileActivity.startFromFragment(SongOptionsDialog.this, false, songPath, 3);
                    dismiss();
                }
            });
            // A cancelable dialog closes on back press or an outside tap without running any
            // action.
            return new AlertDialog.Builder(activity).setView(view).setTitle(null).setCancelable(true).create();
        }
        dismiss();
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The prompt is shown only while the fragment is attached. "Settings" opens the write-settings
     * screen, and its result returns to onActivityResult with the given code. "Cancel" closes both
     * the prompt and this dialog. The prompt itself cannot be cancelled, so the user must pick one
     * of the two.
     */
    public void showSettingsPrompt(String message, final int requestCode) {
        if (isAdded() && getActivity() != null) {
            new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    CommonUtils.openWriteSettingsForFragment(SongOptionsDialog.this, requestCode);
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dismiss();
                }
            }).setCancelable(false).create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Code 3 comes from the delete action and needs no follow-up here.
        if (requestCode == 3) {
            return;
        }
        // The result code is ignored. Whether access was granted is decided only by checking the
        // permission again, so a grant counts even if the settings screen reports cancel.
        if (requestCode == 1) {
            if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                setDefaultNotification();
                return;
            } else {
                if (getActivity() != null) {
                    // A failed grant shows a toast only when an activity is still attached; the
                    // dialog is dismissed either way.
                    CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_notification, true);
                }
                dismiss();
                return;
            }
        }
        if (requestCode == 2) {
            if (PermissionsRequestActivity.canWriteSettings(getActivity())) {
                setDefaultRingtone();
                return;
            }
            if (getActivity() != null) {
                CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_ringtone, true);
            }
            dismiss();
        }
    }

    /**
     * RingtoneHelper returns true on success, which picks the success or failure toast. The dialog
     * closes after both outcomes.
     */
    private void setDefaultRingtone() {
        if (RingtoneHelper.setAsRingtone(getActivity(), songPath)) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.default_ringtone_success_message, true);
        } else {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_ringtone, true);
        }
        dismiss();
    }

    /**
     * This mirrors setDefaultRingtone but uses the notification helper and notification messages.
     */
    private void setDefaultNotification() {
        if (RingtoneHelper.setAsNotification(getActivity(), songPath)) {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.default_notification_success_message, true);
        } else {
            CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.failed_set_default_notification, true);
        }
        dismiss();
    }
}
