package com.calvoto.videotomp3.model;

/**
 * A video of the gallery, as MediaGroupBuilder fills it from a MediaStore row: duration is the
 * bucket id, startTime the length in ms, endTime the row _id (the selection key), trackIndex the
 * width and frameRate the height.
 */
public class MediaEntry {
    public String path;
    public long duration;
    public long startTime;
    public long endTime;
    public int trackIndex;
    public int frameRate;
}
