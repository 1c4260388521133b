/*
 * Describes an audio channel layout as a channel count, a display name and an integer layout mask,
 * with MONO and STEREO as shared presets. The shorter constructors fill in the name and the mask
 * from the count through nameFor and layoutMaskFor, while the three-argument constructor takes all
 * three values as given. Instances can be sent through a Parcel, and static helpers turn a list of
 * layouts into display names or find a layout's position by channel count.
 */
package com.calvoto.ffmpeg.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AudioChannel implements Parcelable{

    public static final AudioChannel MONO = new AudioChannel(1);

    public static final AudioChannel STEREO = new AudioChannel(2);

    private int channels;
    private String name;
    private int layoutMask;
    /**
     * The mask comes from the count alone, so a custom name still gets the mask that layoutMaskFor
     * gives for that count.
     */
    public AudioChannel(int channels, String name) {
        this(channels, name, layoutMaskFor(channels));
    }

    public AudioChannel(int channels) {
        this(channels, nameFor(channels));
    }

    public AudioChannel(int channels, String name, int layoutMask) {
        this.channels = channels;
        this.name = name;
        this.layoutMask = layoutMask;
    }

    public int getChannels() {
        return channels;
    }

    public String getName() {
        return name;
    }

    public int getLayoutMask() {
        return layoutMask;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.channels);
        dest.writeString(this.name);
        dest.writeInt(this.layoutMask);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (count, name, mask), so
     * changing one order without the other breaks the round trip.
     */
    protected AudioChannel(Parcel in) {
        this.channels = in.readInt();
        this.name = in.readString();
        this.layoutMask = in.readInt();
    }

    public static final Parcelable.Creator<AudioChannel> CREATOR = new Parcelable.Creator<AudioChannel>() {
        @Override
        public AudioChannel createFromParcel(Parcel source) {
            return new AudioChannel(source);
        }

        @Override
        public AudioChannel[] newArray(int size) {
            return new AudioChannel[size];
        }
    };

    public static List<String> toNames(List<AudioChannel> channels) {
        List<String> names = new ArrayList<>();
        for (AudioChannel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    /**
     * Matches on channel count only and ignores names and masks, so any 2-channel layout finds
     * STEREO's index. Returns -1 when no entry matches or the list is empty.
     */
    public static int indexOf(List<AudioChannel> channels, AudioChannel channel) {
        for (int i = 0, l = channels.size(); i < l; i++) {
            if (channel.getChannels() == channels.get(i).getChannels()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts outside 1 to 8, including 0 and negatives, fall back to the name "Mono".
     */
    private static String nameFor(int channels) {
        switch (channels) {
            case 1:
                return "Mono";
            case 2:
                return "Stereo";
            case 3:
                return "3.0";
            case 4:
                return "3.1";
            case 5:
                return "5.0";
            case 6:
                return "5.1";

            case 7:
                return "7.0";
            case 8:
                return "7.1";
            default:
                return "Mono";
        }
    }

    /**
     * Each mask ORs together the constants listed for its layout, e.g. 3.0 is 4 | 3 = 7 and 3.1
     * adds 8 for 15. Unknown counts get the same mask as one channel.
     */
    private static int layoutMaskFor(int channels) {
        switch (channels) {
            case 1:
                return 4;
            case 2:
                return 3;
            case 3: // 3.0
                return 4 | 3;
            case 4: // 3.1
                return 4 | 3 | 8;
            case 5: // 5.0
                return 4 | 3 | 16 | 32;
            case 6: // 5.1
                return 4 | 3 | 16 | 32 | 8;
            case 7: // 7.0
                return 4 | 3 | 16 | 32 | 512 | 1024;
            case 8: // 7.1
                return 4 | 3 | 16 | 32 | 512 | 1024 | 8;
            default:
                return 4;
        }
    }
}
