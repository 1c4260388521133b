/*
 * Feeds a list of conversion tasks to a list widget, one row per task, and sends row button taps
 * back to the host. The adapter keeps its own list of tasks, guarded by lock for reads by position
 * and for the update, replace and append methods, and each of those methods asks the widget to
 * redraw. getView gets a row's ViewHolder back through the view tag and calls bind. bind sets
 * text, progress and visibility from the task's status and attaches new click listeners that hold
 * that task. Cancel, share and open taps go to the callback given to setActionListener, and the
 * more button goes to the listener given at construction.
 */
package com.calvoto.videotomp3.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvoto.ffmpeg.audio.ConvertTask;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProcessesAdapter extends BaseAdapter {

    /**
     * Held while processes is read by position, updated in place, replaced or appended to.
     */
    private final Object lock = new Object();

    private android.view.LayoutInflater inflater;
    private AppCompatActivity activity;
    /**
     * Set from a copy of the caller's list in the constructor and in setProcesses, so later
     * changes to that list don't show here. The ConvertTask objects themselves are shared, and
     * updateProcess writes into them.
     */
    private List<ConvertTask> processes;
    /**
     * May be null, in which case taps on the more button do nothing.
     */
    private final ProcessClickListener clickListener;
    /**
     * Unset until setActionListener is called; while null, cancel, share and open taps do nothing.
     */
    private ProcessActionCallback actionListener;

    public ProcessesAdapter(AppCompatActivity activity, List<ConvertTask> items, ProcessClickListener clickListener) {
        this.inflater = android.view.LayoutInflater.from(activity);
        this.activity = activity;
        // A null list becomes empty, so getCount returns 0 instead of failing.
        if (items == null) {
            processes = new ArrayList<>();
        } else {
            processes = new ArrayList<>(items);
        }
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return processes.size();
    }

    /**
     * Returns null for any position outside 0 to size minus 1, for example -1 or size. getView
     * passes that null on, and bind then leaves the row unchanged.
     */
    public ConvertTask getProcess(int position) {
        synchronized (lock) {
            if (position >= 0 && position < processes.size()) {
                return processes.get(position);
            }
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getProcess(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, or -1 when out of range, so an id does not follow a task
        // when entries move.
        synchronized (lock) {
            if (position >= 0 && position < processes.size()) {
                return position;
            }
        }
        return -1L;
    }

    public void setActionListener(ProcessActionCallback actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its holder stored as the view tag. A recycled row gets its
        // holder back from the tag, so the ButterKnife lookups happen once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.processing_process_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConvertTask process = getProcess(position);
        // A recycled row may still show the previous task. bind therefore sets the visibility of
        // the bar, message box, more and cancel on every call.
        holder.bind(process);

        return convertView;
    }

    public interface ProcessClickListener {
        public void onProcessClick(ConvertTask process);
    }

    /**
     * Holds the task of the row it was attached to. bind creates a new instance each time, so a
     * recycled row reports its current task.
     */
    private class MoreClickListener extends DebouncedClickListener {
        private ConvertTask process;

        public MoreClickListener(ConvertTask process) {
            this.process = process;
        }

        @Override
        public void onDebouncedClick(View v) {
            if (clickListener != null) {
                clickListener.onProcessClick(process);
            }
        }
    }

    /**
     * Serves the cancel, share and open buttons, telling them apart by the clicked view's id; any
     * other id is ignored. actionListener is read at click time, so a callback set after binding
     * still takes effect.
     */
    private class ProcessActionListener extends DebouncedClickListener {
        private ConvertTask process;

        private ProcessActionListener(ConvertTask process) {
            this.process = process;
        }

        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            if (id == R.id.cancel) {
                if (actionListener != null) {
                    actionListener.onProcessCancel(process);
                }
            } else if (id == R.id.share) {
                if (actionListener != null) {
                    actionListener.onProcessShare(process);
                }
            } else if (id == R.id.open) {
                if (actionListener != null) {
                    actionListener.onProcessOpen(process);
                }
            }
        }
    }

    public interface ProcessActionCallback {
        public void onProcessCancel(ConvertTask process);

        public void onProcessShare(ConvertTask process);

        public void onProcessOpen(ConvertTask process);
    }

    /**
     * Entries are matched on processId, not on identity, and the values are written into the
     * existing object, so other references to it see the change. The list is redrawn even when
     * nothing matched; null input does nothing.
     */
    public void updateProcess(ConvertTask updatedProcess) {
        synchronized (lock) {
            if (updatedProcess != null) {
                // Copy the new state onto the first matching entry
                for (ConvertTask process : processes) {
                    // Tasks are matched by processId value, and null entries in the list are
                    // skipped.
                    if (process != null && process.processId == updatedProcess.processId) {
                        process.duration = updatedProcess.duration;
                        process.progress = updatedProcess.progress;
                        process.status = updatedProcess.status;
                        process.errorMessage = updatedProcess.errorMessage;
                        process.output = updatedProcess.output;
                        process.command = updatedProcess.command;
                        process.type = updatedProcess.type;
                        break;
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Null clears the current list in place; otherwise the list is replaced by a copy of the
     * argument. Both paths redraw.
     */
    public void setProcesses(List<ConvertTask> processes) {
        synchronized (lock) {
            if (processes == null) {
                this.processes.clear();
            } else {
                this.processes = new ArrayList<>(processes);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the existing entries and keeps duplicates. A null list is ignored and causes
     * no redraw.
     */
    public void addProcesses(List<ConvertTask> processes) {
        synchronized (lock) {
            if (processes == null) return;
            this.processes.addAll(processes);
            notifyDataSetChanged();
        }
    }

    /**
     * One instance per row view, kept in the row's tag; its annotated fields are filled by
     * ButterKnife.bind in the constructor.
     */
    class ViewHolder {

        @BindView(R.id.file_type)
        AppCompatTextView mFileType;
        @BindView(R.id.process_title)
        AppCompatTextView mTitle;
        @BindView(R.id.process_subtitle)
        AppCompatTextView mSubTitle;
        @BindView(R.id.process_progress)
        ProgressBar mProgressBar;
        @BindView(R.id.canceled_failed_content)
        FrameLayout mCanceledFailedContent;
        @BindView(R.id.txt_process_canceled_failed)
        AppCompatTextView mTxtProcessCanceledFailed;
        @BindView(R.id.cancel)
        FrameLayout mCancel;
        @BindView(R.id.more)
        FrameLayout mMore;
        @BindView(R.id.share)
        FrameLayout mShare;
        @BindView(R.id.open)
        FrameLayout mOpen;

        private View rootView;

        ViewHolder(View rootView) {
            // With a null root, no views are bound and rootView stays null, so every later bind
            // returns at once.
            if (rootView == null) return;
            this.rootView = rootView;
            ButterKnife.bind(this, rootView);
        }

        void bind(ConvertTask process) {
            if (process == null || rootView == null) return;

            // New listeners on each bind replace the ones that held the row's previous task.
            mOpen.setOnClickListener(new ProcessActionListener(process));
            mShare.setOnClickListener(new ProcessActionListener(process));
            mCancel.setOnClickListener(new ProcessActionListener(process));
            mMore.setOnClickListener(new MoreClickListener(process));

            Context context = rootView.getContext();

            String extension = FileUtils.getExtension(process.output);
            // Drop the leading dot of the extension
            String type = extension.length() > 1
                    ? extension.substring(1)
                    : extension;

            // For example, an extension of .mp3 shows as MP3. An extension of one character or
            // fewer is shown upper-cased without trimming.
            mFileType.setText(type.toUpperCase());
            mTitle.setText(FileUtils.getFileName(process.output));

            ConvertTask.TaskStatus status = process.status;

            String subtitle;

            // Re-enabled on every bind so a row recycled from a finished RUNNING task does not
            // keep a disabled button. Only the RUNNING case can turn it off again.
            mCancel.setEnabled(true);
            // status must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (status) {
                case PENDING:
                    // In PENDING, process.duration is shown as the total and paired with a zero
                    // elapsed time.
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s / %s",
                            CommonUtils.formatDateEnglish("HH:mm:ss.SSS", 0L),
                            subtitle
                    );
                    mSubTitle.setText(subtitle);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mCanceledFailedContent.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.VISIBLE);
                    mTxtProcessCanceledFailed.setText(null);
                    break;
                case RUNNING:
                    int progress;
                    // The percentage of process.progress over process.duration, e.g. 30000 of
                    // 60000 gives 50; the check on duration avoids dividing by zero.
                    if (process.duration > 0) {
                        progress = (int) ((float) process.progress / process.duration * 100f);
                    } else {
                        progress = 0;
                    }
                    // Disabled once the computed percentage reaches 100, for example a progress of
                    // 60000 over a duration of 60000. A progress above the duration also gives
                    // more than 100.
                    mCancel.setEnabled(progress < 100);

                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    String progressDateTime = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.progress);
                    subtitle = String.format(Locale.getDefault(), "%s / %s", progressDateTime, subtitle);
                    mSubTitle.setText(subtitle);

                    mProgressBar.setProgress(progress);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mCanceledFailedContent.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.VISIBLE);
                    mTxtProcessCanceledFailed.setText(null);
                    break;
                // A finished task shows only its total time. The bar is hidden without giving up
                // its space, and the more button takes the place of cancel.
                case SUCCESS:
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s", subtitle);
                    mSubTitle.setText(subtitle);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mCanceledFailedContent.setVisibility(View.GONE);
                    mMore.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.GONE);
                    mTxtProcessCanceledFailed.setText(null);
                    break;
                // CANCEL, FAIL and NO_LEFT_SPACE_ERROR each show how far the task got against its
                // total, hide the bar and show the message box. They differ only in the message
                // string and its color.
                case CANCEL:
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s / %s",
                            CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.progress),
                            subtitle
                    );
                    mSubTitle.setText(subtitle);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mCanceledFailedContent.setVisibility(View.VISIBLE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    mTxtProcessCanceledFailed.setText(context.getString(R.string.canceled));
                    mTxtProcessCanceledFailed.setTextColor(ContextCompat.getColor(context, R.color.converter_canceled_txt_color));
                    break;
                case FAIL:
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s / %s",
                            CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.progress),
                            subtitle
                    );
                    mSubTitle.setText(subtitle);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mCanceledFailedContent.setVisibility(View.VISIBLE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    mTxtProcessCanceledFailed.setText(context.getString(R.string.process_failed));
                    mTxtProcessCanceledFailed.setTextColor(ContextCompat.getColor(context, R.color.converter_failed_txt_color));
                    break;
                case NO_LEFT_SPACE_ERROR:
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s / %s",
                            CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.progress),
                            subtitle
                    );
                    mSubTitle.setText(subtitle);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mCanceledFailedContent.setVisibility(View.VISIBLE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    mTxtProcessCanceledFailed.setText(context.getString(R.string.converter_no_space_error));
                    mTxtProcessCanceledFailed.setTextColor(ContextCompat.getColor(context, R.color.converter_failed_txt_color));
                    break;
                // DELETED shows only the total time and sets the message in italics.
                case DELETED:
                    subtitle = CommonUtils.formatDateEnglish("HH:mm:ss.SSS", process.duration);
                    subtitle = String.format(Locale.getDefault(), "%s", subtitle);
                    mSubTitle.setText(subtitle);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mCanceledFailedContent.setVisibility(View.VISIBLE);
                    mMore.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);

                    String deleted = context.getString(R.string.deleted);
                    SpannableString spanString = new SpannableString(deleted);
                    // The span covers 0 to the string's length, so every character of the message
                    // is italic.
                    spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTxtProcessCanceledFailed.setText(spanString);
                    mTxtProcessCanceledFailed.setTextColor(ContextCompat.getColor(context, R.color.converter_deleted_txt_color));
                    break;
            }
        }
    }
}
