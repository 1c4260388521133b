/*
 * Tracks one ffmpeg job: its command, output path, time counters, type, status and identifiers.
 * The same state travels two ways, as a JSON object through toJson and fromJson, and as a Parcel.
 * copyOf makes a new record that shares the source's command. getInputPaths scans the command's
 * arguments for the values given after -i.
 */
package com.calvoto.ffmpeg.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fileutils.FileExtensions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFmpegProcess implements Parcelable {

    public String uuid;
    public String puid;
    public Command command;
    public int totalTime, convertedTime;
    public int type;
    /**
     * New records start as PENDING until a caller or a copy sets another status.
     */
    public ProcessStatus status = ProcessStatus.PENDING;
    public String outPath;
    public boolean embedSourcePic = false;



    public enum ProcessStatus {
        SUCCESS,
        FAIL,
        NO_LEFT_SPACE_ERROR,
        CANCEL,
        RUNNING,
        PENDING,
        DELETED;
    }


    private FFmpegProcess() {

    }

    /**
     * uuid and puid are optional and become empty strings when absent; every other key is
     * required, and a missing or mistyped one makes the whole call return null.
     */
    public static FFmpegProcess fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            String uuid = jsonObject.optString("uuid");
            String puid = jsonObject.optString("puid");
            int total = jsonObject.getInt("total_time");
            int conv = jsonObject.getInt("converted_time");
            int type = jsonObject.getInt("type");
            boolean embedPic = jsonObject.getBoolean("embed_source_pic");
            // The stored text must match an enum constant name exactly, as toJson writes it.
            ProcessStatus status = ProcessStatus.valueOf(jsonObject.getString("status"));
            String outPath = jsonObject.getString("out_path");
            JSONArray jsonArgs = jsonObject.getJSONArray("command");
            List args = new ArrayList();
            for (int i = 0, size = jsonArgs.length(); i < size; i++) {
                args.add(jsonArgs.getString(i));
            }
            FFmpegProcess process = new FFmpegProcess();
            process.uuid = uuid;
            process.puid = puid;
            process.command = new Command(args);
            process.totalTime = total;
            process.convertedTime = conv;
            process.type = type;
            process.embedSourcePic = embedPic;
            process.status = status;
            process.outPath = outPath;
            return process;
        } catch (JSONException jsonException) {
            return null;
        }
    }

    /**
     * Shallow copy: the Command object and its argument list are shared with the source, so edits
     * to the list affect both records.
     */
    public static FFmpegProcess copyOf(FFmpegProcess process){
        if (process == null) return null;
        FFmpegProcess copyProcess = new FFmpegProcess();
        copyProcess.status = process.status;
        copyProcess.totalTime = process.totalTime;
        copyProcess.convertedTime = process.convertedTime;
        copyProcess.uuid = process.uuid;
        copyProcess.puid = process.puid;
        copyProcess.command = process.command;
        copyProcess.outPath = process.outPath;
        copyProcess.type = process.type;
        copyProcess.embedSourcePic = process.embedSourcePic;
        return copyProcess;
    }

    public static FFmpegProcess create() {
        return new FFmpegProcess();
    }


    public static final Creator<FFmpegProcess> CREATOR = new Creator<FFmpegProcess>() {
        @Override
        public FFmpegProcess createFromParcel(Parcel parcel) {
            return new FFmpegProcess(parcel);
        }

        @Override
        public FFmpegProcess[] newArray(int i) {
            return new FFmpegProcess[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(command, i);
        parcel.writeString(outPath);
        parcel.writeInt(totalTime);
        parcel.writeInt(convertedTime);
        parcel.writeString(uuid);
        parcel.writeString(puid);
        // Status goes out as its ordinal, or -1 for null; the reader maps it back by position, so
        // both ends need the same enum constant order.
        parcel.writeInt(status == null ? -1 : status.ordinal());
        parcel.writeInt(type);
        parcel.writeInt(embedSourcePic ? 1 : 0);
    }

    public JSONObject toJson() {
        // No JSON is produced without a command or with an empty argument list.
        if (command == null) return null;
        List args = command.getArguments();
        if (args == null || args.isEmpty()) return null;
        JSONArray jsonArgs = new JSONArray();
        for (Object arg : args) {
            // Arguments keep their order, so fromJson rebuilds the same list.
            jsonArgs.put(arg);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uuid", uuid);
            jsonObject.put("puid", puid);
            jsonObject.put("command", jsonArgs);
            jsonObject.put("total_time", totalTime);
            jsonObject.put("converted_time", convertedTime);
            jsonObject.put("type", type);
            jsonObject.put("embed_source_pic", embedSourcePic);
            jsonObject.put("status", status.name());
            jsonObject.put("out_path", outPath);
            return jsonObject;
        } catch (JSONException jsonException) {
            return null;
        }
    }


    public List getInputPaths() {
        List inputs = new ArrayList<>();
        List args;
        if (command == null) return inputs;
        args = command.getArguments();
        for (int i = 0, l = args.size(); i < l; i++) {
            // A "-i" in the last position has no value after it and is skipped.
            if ("-i".equals(args.get(i)) && i < (l - 1)) {
                String val = (String) args.get(i + 1);
                // A value counts as an input path only if its extension lookup is non-empty; when
                // it is taken, the extra increment skips past it so it is not rescanned.
                if (!TextUtils.isEmpty(FileExtensions.getExtension(val))) {
                    inputs.add(val);
                    i++;
                }
            }
        }
        return inputs;
    }

    protected FFmpegProcess(Parcel parcel) {
        // The Command class loader is needed to rebuild the nested Command.
        command = parcel.readParcelable(Command.class.getClassLoader());
        outPath = parcel.readString();
        totalTime = parcel.readInt();
        convertedTime = parcel.readInt();
        uuid = parcel.readString();
        puid = parcel.readString();
        int tmpStatus = parcel.readInt();
        // -1 restores a null status; other values index ProcessStatus.values().
        status = tmpStatus == -1 ? null : ProcessStatus.values()[tmpStatus];
        type = parcel.readInt();
        embedSourcePic = parcel.readInt() != 0;
    }
}
