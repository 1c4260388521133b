package com.calvoto.videotomp3.model;

/**
 * A video of the gallery, as MediaGroupBuilder fills it from a MediaStore row: its folder's bucket
 * id, the length in ms, the row _id (the selection key), and the width and height.
 */
public class MediaEntry {
    public String path;
    public long bucketId;
    public long duration;
    public long id;
    public int width;
    public int height;
}
