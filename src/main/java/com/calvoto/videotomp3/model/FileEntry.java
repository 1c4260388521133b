package com.calvoto.videotomp3.model;

/**
 * A folder of the video gallery, as MediaGroupBuilder fills it: title is the bucket name, bucketId
 * the bucket id (0 for the "all" folder). It is a HashMap key with identity equality.
 */
public class FileEntry {
    public String title;
    public long bucketId;
}
