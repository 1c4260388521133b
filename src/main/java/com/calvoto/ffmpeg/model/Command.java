/*
 * Holds an ffmpeg argument list and builds it step by step. CommandBuilder appends flags, options,
 * inputs and metadata tags to one list in call order, and build wraps that same list in a Command
 * without copying it. Builders made with fromList or fromCommand work on the caller's list itself,
 * so their edits show up in the source list or Command. Commands cross process boundaries as a
 * Parcel string list.
 */
package com.calvoto.ffmpeg.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fileutils.FileExtensions;

import java.util.ArrayList;
import java.util.List;

public class Command implements Parcelable {

    /**
     * Argument strings in the order ffmpeg receives them; an option value may be a null element.
     */
    private List arguments;

    public Command(List arguments) {
        this.arguments = arguments;
    }

    public List getArguments() {
        return arguments;
    }

    public static final Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel parcel) {
            return new Command(parcel);
        }

        @Override
        public Command[] newArray(int i) {
            return new Command[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(arguments);

    }

    protected Command(Parcel parcel) {
        arguments = parcel.createStringArrayList();
    }

    public static class CommandBuilder {
        private List args = new ArrayList();

        public static CommandBuilder fromCommand(Command command) {
            return new CommandBuilder(command);
        }

        public static CommandBuilder fromList(List args) {
            return new CommandBuilder(args);
        }

        // -------- Introspection --------
        public int size() {
            // Checks for null because a builder made from a list or a command may hold a null
            // list.
            return args != null ? args.size() : 0;
        }

        public CommandBuilder removeArgAt(int index) {
            // Out-of-range indexes leave the list unchanged instead of throwing.
            if (index < 0 || index >= args.size()) return this;
            args.remove(index);
            return this;
        }

        // -------- Metadata (-id3v2_version, -metadata k=v) --------
        public CommandBuilder addMetadata(String title, String artist,
                                          String album, String track,
                                          String albumArtist, String year,
                                          String genre) {
            // The version option is written once, ahead of all tags, and only when at least one
            // tag is non-empty; with only title "A" and genre "Rock" the arguments are
            // -id3v2_version 3 -metadata title=A -metadata genre=Rock.
            boolean any = !TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist)
                    || !TextUtils.isEmpty(album) || !TextUtils.isEmpty(year)
                    || !TextUtils.isEmpty(track) || !TextUtils.isEmpty(albumArtist)
                    || !TextUtils.isEmpty(genre);
            if (any) {
                addOption("-id3v2_version", "3");
            }
            if (!TextUtils.isEmpty(title)) addOption("-metadata", "title=" + title);
            if (!TextUtils.isEmpty(artist)) addOption("-metadata", "artist=" + artist);
            if (!TextUtils.isEmpty(album)) addOption("-metadata", "album=" + album);
            if (!TextUtils.isEmpty(track)) addOption("-metadata", "track=" + track);
            if (!TextUtils.isEmpty(albumArtist)) addOption("-metadata", "album_artist=" + albumArtist);
            // The year is written under the date key.
            if (!TextUtils.isEmpty(year)) addOption("-metadata", "date=" + year);
            if (!TextUtils.isEmpty(genre)) addOption("-metadata", "genre=" + genre);
            return this;
        }

        // -------- Overwrite / Threads --------
        public CommandBuilder addOverwriteAndThreads() {
            // The thread count follows the device's processor count, giving for example "-threads
            // 8" on an eight-core device, written after the -y flag.
            int threads = Runtime.getRuntime().availableProcessors();
            addFlag("-y");
            addOption("-threads", threads + "");
            return this;
        }

        public Command build() {
            return new Command(args);
        }


        // -------- Primitives --------
        public CommandBuilder addFlag(String flag) {
            if (flag != null) {
                // A missing leading dash is added, so "y" becomes "-y".
                if (!flag.startsWith("-")) flag = "-" + flag;
                args.add(flag.trim());
            }
            return this;
        }

        public CommandBuilder addArg(String arg) {
            if (arg != null) args.add(arg.trim());
            return this;
        }

        // Adds a path, preceded by `-strict experimental` when asked or for DTS files
        public CommandBuilder addInput(String path, boolean addStrict) {
            // The extension is compared with its dot and case-insensitively, so "clip.DTS" adds
            // the option. Only the path itself is appended; any "-i" must come from an earlier
            // call.
            if (addStrict || ".dts".equalsIgnoreCase(FileExtensions.getExtension(path))) {
                addOption("-strict", "experimental");
            }
            return addArg(path);
        }

        // -------- Options (-k v) --------
        public CommandBuilder addOption(String key, String value) {
            if (key != null) {
                if (!key.startsWith("-")) key = "-" + key;
                args.add(key.trim());
                // A null value is still added as an element, so each key keeps a value slot after
                // it.
                args.add(value != null ? value.trim() : null);
            }
            return this;
        }

        // Constructors
        public CommandBuilder() {
            this.args = new ArrayList();
        }

        private CommandBuilder(List args) {
            this.args = args;
        }

        // Builds on the given command's argument list
        private CommandBuilder(Command command) {
            // Shares the command's list, so later builder calls change that Command as well.
            this.args = command.getArguments();
        }
    }
}
