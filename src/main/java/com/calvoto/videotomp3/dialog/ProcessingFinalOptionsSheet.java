/*
 * Shows a bottom sheet of action buttons for a finished audio or video file and reports the chosen
 * action back to the caller. show() replaces any sheet already under the same tag, hands the new
 * one the file path and a caller-owned Message, and adds it. onCreateView inflates the layout,
 * binds the container and lays the options out in rows of four. Which options appear depends on
 * the file's media type, ringtone support and installed packages, and each button's view id is its
 * action code: a click writes it into the Message's what field, sends it and dismisses the sheet.
 */
package com.calvoto.videotomp3.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.widget.OptionItemView;
import com.calvoto.videotomp3audioconverter.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.storage.file.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ProcessingFinalOptionsSheet extends BottomSheetDialogFragment
{
	/**
	 * Dismisses the fragment found under the tag and removes it in a separate transaction, so
	 * show() never leaves two sheets under one tag. The cast throws ClassCastException if
	 * something other than a DialogFragment holds the tag.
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
	 * The path and Message are set on the instance before it is added, so they must be passed
	 * here. commitAllowingStateLoss lets the add go through even after the activity has saved its
	 * state.
	 */
	public static void show(AppCompatActivity activity, String filePath, Message resultMessage)
	{
		ProcessingFinalOptionsSheet dialog = new ProcessingFinalOptionsSheet();
		dialog.setResultMessage(resultMessage);
		dialog.setFilePath(filePath);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		removeExistingFragment(fragmentManager, "ProcessingFinalOptionsSheet");

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(dialog, "ProcessingFinalOptionsSheet");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Owned by the caller, and only its what field is set here before it is sent. When it is null,
	 * a click just dismisses the sheet.
	 */
	private Message resultMessage;
	private String filePath;

	private void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	private void setResultMessage(Message resultMessage)
	{
		this.resultMessage = resultMessage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.processing_audio_options_sheet, container, false);
		ButterKnife.bind(this, view);
		buildOptionButtons();
		return view;
	}

	@BindView(R.id.container)
	LinearLayout mContainer;

	private static class OptionItem
	{
		int titleRes;
		int iconRes;
		int itemId;

		static OptionItem create(int itemId, int titleRes, int iconRes)
		{
			OptionItem instance = new OptionItem();
			instance.titleRes = titleRes;
			instance.iconRes = iconRes;
			instance.itemId = itemId;
			return instance;
		}
	}

	private class ClickHandler extends DebouncedClickListener
	{

		@Override
		public void onDebouncedClick(View v)
		{
			if (resultMessage != null)
			{
				// The option's view id is the result code, so every itemId must stay unique within
				// one sheet. Cut is 3 for video and 17 for audio.
				resultMessage.what = v.getId();
				resultMessage.sendToTarget();
			}
			ProcessingFinalOptionsSheet.this.dismiss();
		}
	}

	private void buildOptionButtons()
	{
		Context context = getContext();

		// Without a context the fragment is detached, so no rows are added and the sheet shows an
		// empty container.
		if (context == null)
		{
			return;
		}

		int containerHorizontalPadding = mContainer.getPaddingRight() + mContainer.getPaddingLeft();
		// Each of the four columns gets an equal share of the screen width less the container's
		// side padding, rounded down. For example, 1080 px with 32 px of padding gives (1080 - 32)
		// / 4 = 262 px per button.
		int buttonWidth = (getScreenWidth(getContext()) - containerHorizontalPadding) / 4;


		boolean isVideo = FileUtils.getFileType(filePath) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		boolean isAudio = FileUtils.getFileType(filePath) == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

		List<OptionItem> items = new ArrayList<>();

		items.add(OptionItem.create(1, R.string.play, R.drawable.ic_play_black_48));
		items.add(OptionItem.create(2, R.string.share, R.drawable.ic_share_black_48));

		if (isVideo)
		{
			items.add(OptionItem.create(3, R.string.cut, R.drawable.ic_cut_black_48));
			items.add(OptionItem.create(4, R.string.convert_to_audio, R.drawable.ic_music_tone_black_48));
		}

		if (isAudio)
		{
			items.add(OptionItem.create(17, R.string.cut, R.drawable.ic_cut_black_48));
		}

		// Ringtone and notification options are offered for any non-video file that FileUtils
		// accepts as a ringtone, not only for files detected as audio.
		if (!isVideo && FileUtils.canSetAsRingtone(filePath))
		{
			items.add(OptionItem.create(5, R.string.default_ringtone, R.drawable.ic_ringtone_black_48));
			items.add(OptionItem.create(6, R.string.default_notification, R.drawable.ic_notification_black_48));
		}

		// Share-target options are added only when their package is installed. The two email
		// entries exclude each other, with code 8 used only when the first package is absent. They
		// go after the type-specific options and before rename, delete and info.
		List<OptionItem> shareTemp = new ArrayList<>();

		if (CommonUtils.isPackageInstalled(context, "com.google.android.gm"))
		{
			shareTemp.add(OptionItem.create(7, R.string.email, R.drawable.ic_email_black_48));
		}
		else if (CommonUtils.isPackageInstalled(context, "com.android.email"))
		{
			shareTemp.add(OptionItem.create(8, R.string.email, R.drawable.ic_email_black_48));
		}

		if (CommonUtils.isPackageInstalled(context, "com.google.android.apps.docs"))
		{
			shareTemp.add(OptionItem.create(9, R.string.upload_drive, R.drawable.ic_drive_black_48));
		}

		if (CommonUtils.isPackageInstalled(context, "com.dropbox.android"))
		{
			shareTemp.add(OptionItem.create(10, R.string.upload_dropbox, R.drawable.ic_dropbox_black_48));
		}

		// This upload target is offered only for non-video files and the next one only for video,
		// so no file gets both.
		if (!isVideo && CommonUtils.isPackageInstalled(context, "com.soundcloud.android"))
		{
			shareTemp.add(OptionItem.create(12, R.string.upload_soundcloud, R.drawable.ic_soundcloud_black_48));
		}

		if (isVideo && CommonUtils.isPackageInstalled(context, "com.google.android.youtube"))
		{
			shareTemp.add(OptionItem.create(11, R.string.upload_youtube, R.drawable.ic_youtube_black_48));
		}

		if (CommonUtils.isPackageInstalled(context, "com.whatsapp"))
		{
			shareTemp.add(OptionItem.create(13, R.string.share_whatsapp, R.drawable.ic_whatsapp_black_48));
		}

		if (!shareTemp.isEmpty())
		{
			items.addAll(shareTemp);
		}

		items.add(OptionItem.create(14, R.string.rename, R.drawable.ic_rename_black_48));
		items.add(OptionItem.create(15, R.string.delete, R.drawable.ic_delete_black_48));
		items.add(OptionItem.create(16, R.string.more_info, R.drawable.ic_info_black_48));

		// Rows is the count divided by four, rounded up. A video with no share packages has play,
		// share, cut, convert, rename, delete and info, so its 7 items give 7 / 4 = 1, plus one
		// for the remainder, making 2 rows.
		int count = items.size();
		int rows = count / 4;

		if (count % 4 != 0)
		{
			rows++;
		}

		for (int i = 0; i < rows; i++)
		{
			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every row gets four slots of the same width, and slots past the last item are filled
			// with empty FrameLayouts. In the 7-item case, the second row holds three buttons and
			// one filler and stays aligned with the first.
			for (int j = i * 4; j < i * 4 + 4; j++)
			{
				if (j < items.size())
				{
					OptionItem item = items.get(j);
					OptionItemView optionItemView = new OptionItemView(context);
					optionItemView.setIcon(item.iconRes);
					optionItemView.setTitle(getString(item.titleRes));
					optionItemView.setId(item.itemId);
					optionItemView.setOnClickListener(new ClickHandler());
					wrapper.addView(optionItemView, lp);
				}
				else
				{
					wrapper.addView(new FrameLayout(context), lp);
				}
			}
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mContainer.addView(wrapper, rowParams);
		}
	}

	/**
	 * getRealSize reports the full display size, including areas used by system bars, so the width
	 * is not reduced by window decorations.
	 */
	private int getScreenWidth(Context context)
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		return size.x;
	}
}
