/*
 * Describes an audio channel layout as a numeric channel count, a display label and a layout bit
 * mask, and carries it across a Parcel. The one-argument constructor gets the label from labelFor,
 * and the two-argument one gets the mask from layoutMaskFor, so new AudioChannel(6) ends up
 * labelled "5.1" with mask 0x3F. Static helpers turn free text into a code, collect labels from a
 * list, and find a channel in a list by its code.
 */
package com.calvoto.ffmpeg.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioChannel implements Parcelable {

    private String name;
    private int code;
    private int layoutMask;  // channel layout bit mask, e.g. 0x3f for 5.1

    /**
     * Code 0 has its own label, but layoutMaskFor has no case for 0, so this constant carries the
     * mono mask 0x4.
     */
    public static final AudioChannel INVALID = new AudioChannel(0);
    public static final AudioChannel MONO = new AudioChannel(1);
    public static final AudioChannel STEREO = new AudioChannel(2);

    public AudioChannel(int code, String name) {
        this(code, name, layoutMaskFor(code));
    }

    public int getLayoutMask() {
        return layoutMask;
    }

    public AudioChannel(int code, String name, int layoutMask) {
        this.code = code;
        this.name = name;
        this.layoutMask = layoutMask;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public AudioChannel(int code) {
        this(code, labelFor(code));
    }

    public static String labelFor(int code) {
        switch (code) {
            case 0:
                return "INVALID";
            case 1:
                return "Mono (1.0)";
            case 2:
                return "Stereo (2.0)";
            case 3:
                return "2.1";
            case 4:
                return "Quad (4)";
            case 5:
                return "5.0";
            case 6:
                return "5.1";
            case 7:
                return "7.0";
            case 8:
                return "7.1";
            default:
                // Codes outside 0 to 8 fall back to their decimal text, so 12 is labelled "12".
                return String.valueOf(code);
        }
    }

    public static int parseCode(String stringChannel) {
        if (TextUtils.isEmpty(stringChannel)) return 0;
        // The root locale keeps lowercasing independent of the device language, and trimming lets
        // " 5.1 " match.
        String s = stringChannel.toLowerCase(Locale.ROOT).trim();

        // Word checks use contains, so "Joint Stereo" gives 2, while numeric forms must match
        // exactly. Stereo is tested before mono, so text holding both words gives 2.
        if (s.contains("stereo") || s.equals("2") || s.equals("2.0")) return 2;
        if (s.contains("mono") || s.equals("1") || s.equals("1.0")) return 1;
        if (s.equals("2.1") || s.equals("3") || s.equals("3.0")) return 3;
        if (s.contains("quad") || s.equals("4") || s.equals("4.0")) return 4;
        if (s.equals("5") || s.equals("5.0")) return 5;
        if (s.equals("5.1") || s.equals("6") || s.equals("6.0")) return 6;
        if (s.equals("7") || s.equals("7.0")) return 7;
        if (s.equals("7.1") || s.equals("8") || s.equals("8.0")) return 8;

        // Any unmatched text, such as "6.1", maps to 0, the INVALID code.
        return 0;
    }

    public static List namesOf(List<AudioChannel> list) {
        List names = new ArrayList<String>();
        for (AudioChannel a : list) names.add(a.getName());
        return names;
    }

    /**
     * Matches on code alone, ignoring name and mask, and returns the first matching position or
     * -1.
     */
    public static int indexOfChannel(List<AudioChannel> list, AudioChannel channel) {
        for (int i = 0, n = list.size(); i < n; i++) {
            if (channel.getCode() == list.get(i).getCode()) return i;
        }
        return -1;
    }

    // Channel layout bit mask for a channel code.
    private static int layoutMaskFor(int channels) {
        switch (channels) {
            case 2:
                return 0x3;
            case 3:
                return 0xB;        // 2.1
            case 4:
                return 0x33;       // quad
            case 5:
                return 0x37;
            case 6:
                return 0x3F;       // 5.1
            case 7:
                return 0x637;      // 7.0
            case 8:
                return 0x63F;      // 7.1
            // Code 1, code 0 and every code without its own case get the mono mask.
            case 1:
            default:
                return 0x4;        // mono
        }
    }

    public static final Creator<AudioChannel> CREATOR = new Creator<AudioChannel>() {
        @Override
        public AudioChannel createFromParcel(Parcel parcel) {
            return new AudioChannel(parcel);
        }

        @Override
        public AudioChannel[] newArray(int i) {
            return new AudioChannel[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is code, name, mask; the Parcel constructor reads back by position in this
        // same order.
        parcel.writeInt(code);
        parcel.writeString(name);
        parcel.writeInt(layoutMask);
    }

    protected AudioChannel(Parcel parcel) {
        code = parcel.readInt();
        name = parcel.readString();
        layoutMask = parcel.readInt();
    }
}
