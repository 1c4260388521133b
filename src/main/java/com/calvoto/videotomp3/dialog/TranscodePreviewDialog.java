/*
 * Renders a short audio preview of a file, with the requested volume and speed changes, and plays
 * it in a dialog. show() packs the path, speed, gain and time range into arguments.
 * onActivityCreated picks a preview file in app storage, and startTranscode runs an ffmpeg command
 * on a worker thread whose exit code returns to the main thread through resultHandler. On success
 * a MediaPlayer is prepared and started while a seek bar and time label refresh every 200 ms.
 * Completion, any failure and onPause all dismiss the dialog, the shared dismissed flag stops
 * later callbacks, and onDismiss stops the thread, process and player and deletes the preview
 * file.
 */
package com.calvoto.videotomp3.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.ffmpeg.MediaUtils;
import com.calvoto.ffmpeg.ShellObserver;
import com.calvoto.ffmpeg.audio.FfmpegCommand;
import com.calvoto.videotomp3.debug.DebugLog;
import com.calvoto.videotomp3.helper.CommonUtils;
import androidx.core.math.MathUtils;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TranscodePreviewDialog extends DialogFragment implements DialogInterface.OnDismissListener
{
	/**
	 * Dismisses and removes any dialog already under the tag so show() does not stack a second
	 * one; a non-DialogFragment under the tag causes a ClassCastException.
	 */
	private static void removeExistingFragment(FragmentManager fragmentManager, String tag)
	{
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null)
		{
			((DialogFragment) fragment).dismiss();
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}

	/**
	 * speed is a percentage (100 plays at normal rate, 150 at 1.5x), db is a gain in decibels with
	 * 0 meaning unchanged, and both times are in milliseconds.
	 */
	public static void show(AppCompatActivity activity, String path, int speed, int db, long startTime, long endTime)
	{
		TranscodePreviewDialog dialog = new TranscodePreviewDialog();

		Bundle arguments = new Bundle();
		arguments.putString("path", path);
		arguments.putInt("speed", speed);
		arguments.putInt("amplify", db);
		arguments.putLong("start_time", startTime);
		arguments.putLong("end_time", endTime);
		dialog.setArguments(arguments);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		removeExistingFragment(fragmentManager, "TranscodePreviewDialog");

		dialog.show(fragmentManager, "TranscodePreviewDialog");
	}

	@Override
	public void dismissAllowingStateLoss()
	{
		// Set before the base dismissal so callbacks already queued on the main thread, or running
		// on the worker, see it.
		dismissed = true;

		super.dismissAllowingStateLoss();
	}

	/**
	 * Becomes true on the first dismissal and is never reset. The worker callbacks, resultHandler
	 * and the error listener read it to stop acting on a closed dialog.
	 */
	private boolean dismissed;
	@BindView(R.id.play_seek)
	SeekBar mPlaySeek;
	@BindView(R.id.play_time)
	TextView mPlayTime;
	@BindView(R.id.play_container)
	LinearLayout mPlayContainer;
	@BindView(R.id.pb_loading)
	ProgressBar mProgressBar;

	/**
	 * isPlayerActive counts PREPARED, PLAYING, PAUSED and STOPPED as usable; FAILED, UNDEFINED and
	 * PREPARING block starting and pausing.
	 */
	private static final int PLAYER_STATE_FAILED = -1;
	private static final int PLAYER_STATE_UNDEFINED = 0;
	private static final int PLAYER_STATE_PREPARING = 1;
	private static final int PLAYER_STATE_PREPARED = 2;
	private static final int PLAYER_STATE_PLAYING = 3;
	private static final int PLAYER_STATE_PAUSED = 4;
	private static final int PLAYER_STATE_STOPPED = 5;

	private static final int TRANSCODE_SUCCESS = 0;
	private static final int TRANSCODE_FAILED = 1;

	private MediaPlayer mediaPlayer;
	private Handler uiHandler;
	private int playerState = PLAYER_STATE_UNDEFINED;
	private Process ffmpegProcess;
	private File previewFile;
	private Thread processThread;

	public TranscodePreviewDialog()
	{
		uiHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View customView = LayoutInflater.from(getContext()).inflate(R.layout.to_audio_preview, null);
		ButterKnife.bind(this, customView);

		// Views are bound before this check, so the fields are set even when the plain base dialog
		// is returned.
		if (getActivity() == null)
		{
			return super.onCreateDialog(savedInstanceState);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.to_audio_preview_title)
				.setView(customView)
				.setCancelable(true)
				.setOnDismissListener(this)
				.create();
	}

	private Bundle arguments;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null)
		{
			dismissAllowingStateLoss();
			return;
		}

		File preDir = new File(getActivity().getFilesDir(), "mergemixpreview");

		// mkdirs also returns false when the directory already exists, so the files directory
		// itself is used only when creation failed or the path is not a directory.
		if (!preDir.mkdirs())
		{
			if (!preDir.exists() || !preDir.isDirectory())
			{
				preDir = getActivity().getFilesDir();
				//noinspection ResultOfMethodCallIgnored
				preDir.mkdirs();
			}
		}

		previewFile = new File(preDir, "preview.wav");

		arguments = getArguments();

		if (dismissed)
		{
			return;
		}

		if (arguments == null)
		{
			CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_create_preview, true);
			dismissAllowingStateLoss();
			return;
		}

		mPlayTime.setText("--:--");
		startTranscode();
	}

	private void startTranscode()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		mPlayContainer.setVisibility(View.INVISIBLE);

		String path = arguments.getString("path");
		int speed = arguments.getInt("speed");
		int amplify = arguments.getInt("amplify");

		if (path == null || !new File(path).exists())
		{
			if (getActivity() != null)
			{
				CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.cut_file_not_exist, true);
			}
			dismissAllowingStateLoss();
			return;
		}

		long startTime = arguments.getLong("start_time");
		long endTime = arguments.getLong("end_time");
		// the preview covers at most 15 seconds
		long limit = startTime + 15000;
		// For example, start 5000 and end 40000 give a limit of 20000, so end becomes 20000 and
		// the -t value below is 15.0. An end before start is raised to start, giving 0.0.
		endTime = MathUtils.clamp(endTime, startTime, limit);

		StringBuilder filterBuilder = new StringBuilder();
		String audioMap = "[0:a]";

		// audioMap always names the label of the last filter output, starting from the input's
		// audio stream. With amplify 6 and speed 150, the graph becomes
		// [0:a]volume=6dB[a_volume];[a_volume]atempo=1.5[a_atempo] and [a_atempo] is mapped.
		if (amplify != 0)
		{
			filterBuilder.append("[0:a]")
					.append("volume=").append(amplify).append("dB")
					.append("[a_volume]")
					.append(";");
			audioMap = "[a_volume]";
		}

		float speedValue = speed / 100.0f;

		// Speed 100 gives exactly 1.0f, so no tempo filter is added. If amplify is also 0, no
		// filter graph or -map is passed at all.
		if (speedValue != 1.0f)
		{
			filterBuilder.append(audioMap)
					.append("atempo=").append(speedValue)
					.append("[a_atempo]")
					.append(";");
			audioMap = "[a_atempo]";
		}

		FfmpegCommand.CommandBuilder builder = new FfmpegCommand.CommandBuilder();
		builder.addDefaults();
		String formattedStartTime = CommonUtils.formatDateInLocale(Locale.US, "HH:mm:ss.SSS", startTime);
		// Placing -ss before -i makes ffmpeg seek in the input, and -vn drops any video stream so
		// only audio is written.
		builder.addOption("-ss", formattedStartTime);
		builder.addOption("-i", path);
		builder.addFlag("-vn");

		if (filterBuilder.length() > 0)
		{
			// Drops the trailing semicolon left by the last filter in the chain.
			filterBuilder.deleteCharAt(filterBuilder.length() - 1);
			builder.addOption("-filter_complex", filterBuilder.toString());
			builder.addOption("-map", audioMap);
		}

		// The duration is passed in seconds as a float string, so 15000 ms becomes "15.0".
		float duration = (float) endTime - startTime;
		float seconds = duration / 1000f;
		String durationFloat = "" + seconds;

		builder.addOption("-t", durationFloat);

		builder.addInput(previewFile.getAbsolutePath(), true);

		final FfmpegCommand command = builder.build();

		// The command runs off the main thread. Its callbacks touch no views and only hand the
		// exit code back through resultHandler.
		processThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MediaUtils.runCommand(getContext(), command, new ShellObserver()
				{
					@Override
					public void onOutputLine(String line)
					{
						DebugLog.log("shell", line);
					}

					@Override
					public void onProcessStarted(Process process)
					{
						// Stored so onDismiss can destroy the process while it is still running.
						TranscodePreviewDialog.this.ffmpegProcess = process;
						// A dialog closed before this found no process to stop in onDismiss.
						if (dismissed)
						{
							process.destroy();
						}
					}

					@Override
					public void onExitCode(int exitCode)
					{
						if (dismissed)
						{
							return;
						}

						Message message = new Message();
						message.what = exitCode == 0 ? TRANSCODE_SUCCESS : TRANSCODE_FAILED;
						resultHandler.sendMessage(message);
					}
				});
			}
		});

		processThread.start();
	}

	/**
	 * Runs on the main looper and checks dismissed again, since the dialog can close between
	 * sending and handling the message.
	 */
	private Handler resultHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (dismissed)
			{
				return;
			}

			switch (msg.what)
			{
				case TRANSCODE_SUCCESS:
					preparePlayer();
					break;
				case TRANSCODE_FAILED:
					if (getActivity() != null)
					{
						CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_create_preview, true);
					}
					dismissAllowingStateLoss();
					break;
			}
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The preview file is deleted only after the worker is interrupted, any running process is
		// destroyed and the player is released.
		super.onDismiss(dialog);
		dismissed = true;

		if (processThread != null && processThread.isAlive())
		{
			processThread.interrupt();
			processThread = null;
		}

		if (isFfmpegRunning())
		{
			ffmpegProcess.destroy();
			ffmpegProcess = null;
		}

		releasePlayer();

		FileUtils.deleteRecursive(previewFile.getAbsolutePath());
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Every call here also ends in dismissAllowingStateLoss().
		dismissAllowingStateLoss();
	}

	private void preparePlayer()
	{
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(previewFile.getAbsolutePath());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);

			// Set before the synchronous prepare because the prepared listener ignores callbacks
			// in any other state. The seek bar maximum is taken from the duration here and again
			// in onPrepared.
			playerState = PLAYER_STATE_PREPARING;
			mediaPlayer.prepare();

			mPlaySeek.setMax(mediaPlayer.getDuration());
		}
		catch (IOException | IllegalArgumentException | SecurityException e)
		{
			playerState = PLAYER_STATE_FAILED;

			if (getActivity() != null)
			{
				CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_play_preview, true);
			}
			dismissAllowingStateLoss();
		}
	}

	private void startPlayback()
	{
		if (isPlayerActive())
		{
			mediaPlayer.start();
			playerState = PLAYER_STATE_PLAYING;
			uiHandler.postDelayed(progressUpdater, 200);
		}
	}

	private void pausePlayback()
	{
		if (isPlayerActive())
		{
			mediaPlayer.pause();
			playerState = PLAYER_STATE_PAUSED;
			uiHandler.removeCallbacks(progressUpdater);
		}
	}

	private void releasePlayer()
	{
		// Pausing first also stops progress polling. The reference is kept after release, but
		// state UNDEFINED makes isPlayerActive false, so later start or pause calls skip the
		// released player.
		pausePlayback();

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			playerState = PLAYER_STATE_UNDEFINED;
		}
	}

	private boolean isPlayerActive()
	{
		return mediaPlayer != null && playerState != PLAYER_STATE_FAILED && playerState != PLAYER_STATE_UNDEFINED && playerState != PLAYER_STATE_PREPARING;
	}

	/**
	 * Reschedules itself every 200 ms only while playing, so it stops on its own after pause,
	 * completion or release.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (isPlayerActive() && playerState == PLAYER_STATE_PLAYING && mediaPlayer.isPlaying())
			{
				mPlaySeek.setProgress(mediaPlayer.getCurrentPosition());
				mPlayTime.setText(formatTime(mPlaySeek.getProgress()));
				uiHandler.postDelayed(this, 200);
			}
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (playerState != PLAYER_STATE_FAILED && !dismissed)
			{
				playerState = PLAYER_STATE_FAILED;

				if (getActivity() != null)
				{
					CommonUtils.showToastFromResource(getActivity().getApplicationContext(), R.string.unable_play_preview, true);
				}

				dismissAllowingStateLoss();
			}

			// Returning true marks the error as handled, so the completion listener is not called
			// for it.
			return true;
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (playerState != PLAYER_STATE_PREPARING)
			{
				return;
			}

			playerState = PLAYER_STATE_PREPARED;
			mPlaySeek.setMax(mp.getDuration());
			mProgressBar.setVisibility(View.INVISIBLE);
			mPlayContainer.setVisibility(View.VISIBLE);
			startPlayback();
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// The preview plays once, and completion stops polling and closes the dialog.
			playerState = PLAYER_STATE_STOPPED;
			uiHandler.removeCallbacks(progressUpdater);

			dismissAllowingStateLoss();
		}
	};

	private boolean isFfmpegRunning()
	{
		if (ffmpegProcess == null)
		{
			return false;
		}

		try
		{
			// exitValue throws IllegalThreadStateException while the process is alive, and that
			// exception is what marks it as running.
			ffmpegProcess.exitValue();
		}
		catch (IllegalThreadStateException e)
		{
			return true;
		}

		return false;
	}

	/**
	 * Shows whole seconds only, with the hour field appearing from one hour up. For example, 75000
	 * gives 01:15 and 3725000 gives 1:02:05.
	 */
	private String formatTime(long milli)
	{
		long seconds = milli / 1000;

		long s = seconds % 60;
		long m = (seconds / 60) % 60;
		long h = (seconds / (60 * 60));

		if (h > 0)
		{
			return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
		}
		else
		{
			return String.format(Locale.getDefault(), "%02d:%02d", m, s);
		}
	}
}
