/*
 * Assembles an ffmpeg argument list through a fluent CommandBuilder and wraps it in a Parcelable
 * FfmpegCommand. The builder's add methods append to one list in call order, prefix option and
 * flag names with a dash when it is missing, and trim each entry. build then hands that list to
 * the command. The command exposes its arguments as a list of strings and writes them to a Parcel
 * as a string list.
 */
package com.calvoto.ffmpeg.audio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand implements Parcelable {

    private List<String> arguments;

    public static class CommandBuilder {

        private List<String> args = new ArrayList<>();

        /**
         * A null key adds nothing, but a null value still adds the key followed by a null entry.
         * For example, addOption("threads", " 4 ") appends "-threads" and "4".
         */
        public CommandBuilder addOption(String key, String value) {
            if (key != null) {
                if (!key.startsWith("-")) {
                    key = "-" + key;
                }
                args.add(key.trim());
                args.add(value == null ? null : value.trim());
            }
            return this;
        }

        public CommandBuilder addFlag(String flag) {
            if (flag != null) {
                if (!flag.startsWith("-")) {
                    flag = '-' + flag;
                }
                args.add(flag.trim());
            }
            return this;
        }

        public CommandBuilder addArg(String arg) {
            if (arg != null) {
                args.add(arg.trim());
            }
            return this;
        }

        public CommandBuilder addMetadata(String title, String artist, String album, String genre) {
            // The id3v2 option is added once, ahead of any metadata pairs, when at least one field
            // is non-empty. For example, a title of "Song" with the other fields empty yields
            // -id3v2_version 3 -metadata title=Song.
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist) || !TextUtils.isEmpty(album) || !TextUtils.isEmpty(genre)) {
                // force using id3v2
                addOption("-id3v2_version", "3");
            }
            if (!TextUtils.isEmpty(title)) {
                addOption("-metadata", "title=" + title);
            }
            if (!TextUtils.isEmpty(artist)) {
                addOption("-metadata", "artist=" + artist);
            }
            if (!TextUtils.isEmpty(album)) {
                addOption("-metadata", "album=" + album);
            }
            if (!TextUtils.isEmpty(genre)) {
                addOption("-metadata", "genre=" + genre);
            }
            return this;
        }

        public FfmpegCommand build() {
            // The command keeps the builder's own list, so later calls on the same builder also
            // change the arguments of a command that has already been built.
            return new FfmpegCommand(args);
        }

        public CommandBuilder addDefaults() {
            // With 8 available processors, this appends -y, -threads and 8.
            int cores = Runtime.getRuntime().availableProcessors();
            addFlag("-y")
                    .addOption("-threads", cores + "");
            return this;
        }

        public CommandBuilder addInput(String url, boolean experimental) {
            // When experimental is set, -strict experimental is appended ahead of the url.
            if (experimental) {
                addOption("-strict", "experimental");
            }
            addArg(url);
            return this;
        }
    }

    private FfmpegCommand(List<String> arguments) {
        this.arguments = arguments;
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.arguments);
    }

    protected FfmpegCommand(Parcel in) {
        this.arguments = in.createStringArrayList();
    }

    public static final Parcelable.Creator<FfmpegCommand> CREATOR = new Parcelable.Creator<FfmpegCommand>() {
        @Override
        public FfmpegCommand createFromParcel(Parcel source) {
            return new FfmpegCommand(source);
        }

        @Override
        public FfmpegCommand[] newArray(int size) {
            return new FfmpegCommand[size];
        }
    };
}
