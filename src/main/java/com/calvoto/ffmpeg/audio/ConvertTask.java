/*
 * Holds the state of one conversion job: the FfmpegCommand to run, the output path, duration and
 * progress, a process id, a type code, a status and any error message. The fields are public and
 * mutable. copy makes a field-by-field duplicate, and the Parcelable code sends a task through a
 * Parcel by writing and reading the fields in one fixed order.
 */
package com.calvoto.ffmpeg.audio;

import android.os.Parcel;
import android.os.Parcelable;

public class ConvertTask implements Parcelable {

    public static final Parcelable.Creator<ConvertTask> CREATOR = new Parcelable.Creator<ConvertTask>() {

        @Override
        public ConvertTask createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ConvertTask[] newArray(int size) {
            return new ConvertTask[size];
        }

        public ConvertTask readFromParcel(Parcel in) {
            return new ConvertTask(in);
        }
    };

    public enum TaskStatus {
        SUCCESS,
        FAIL,
        NO_LEFT_SPACE_ERROR,
        CANCEL,
        RUNNING,
        PENDING,
        DELETED
    }

    public int duration;
    public TaskStatus status;
    public int progress;
    public int type;
    public int processId;
    public FfmpegCommand command;
    public String output;
    public String errorMessage;

    public ConvertTask() {

    }

    /**
     * Returns null for null input. The duplicate shares the original's FfmpegCommand instance
     * rather than getting its own copy.
     */
    public static ConvertTask copy(ConvertTask original) {
        if (original == null) {
            return null;
        }
        ConvertTask dup = new ConvertTask();
        dup.status = original.status;
        dup.duration = original.duration;
        dup.progress = original.progress;
        dup.processId = original.processId;
        dup.command = original.command;
        dup.output = original.output;
        dup.errorMessage = original.errorMessage;
        dup.type = original.type;
        return dup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(command, flags);
        dest.writeString(this.output);
        dest.writeInt(this.duration);
        dest.writeInt(this.progress);
        dest.writeString(this.errorMessage);
        dest.writeInt(this.processId);
        // The status is stored as its ordinal, with -1 for null, so the constructor can rebuild it
        // through TaskStatus.values(). The order of the TaskStatus constants must therefore match
        // on the writing and reading sides.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeInt(this.type);
    }

    /**
     * Must read in exactly the order writeToParcel writes: command, output, duration, progress,
     * error, process id, status, type.
     */
    protected ConvertTask(Parcel in) {
        command = in.readParcelable(FfmpegCommand.class.getClassLoader());
        this.output = in.readString();
        this.duration = in.readInt();
        this.progress = in.readInt();
        this.errorMessage = in.readString();
        this.processId = in.readInt();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : TaskStatus.values()[tmpStatus];
        this.type = in.readInt();
    }

}
