/*
 * Groups video cursor rows into folder buckets for a gallery view. build reads each row by column
 * position following the video projection and makes one MediaEntry per row. It records each bucket
 * id once and appends the entry to that bucket's list. It then puts an extra bucket with id 0,
 * holding every entry, first in the list. getBuckets and getItems return the collections from the
 * last build; before any build, getItems returns null.
 */
package com.calvoto.videotomp3.cursor;

import android.content.Context;
import android.database.Cursor;

import com.calvoto.videotomp3.model.FileEntry;
import com.calvoto.videotomp3.model.MediaEntry;
import com.calvoto.videotomp3audioconverter.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaGroupBuilder {
    /**
     * Weak so the builder does not keep an activity alive; it is used only for the label of the
     * all-items bucket.
     */
    private WeakReference<Context> contextRef;
    private List<MediaEntry> items;
    private List<FileEntry> buckets;
    private HashMap<FileEntry, List<MediaEntry>> itemsByBucket;
    private MediaGroupBuilder(Context context) {
        contextRef = new WeakReference<>(context);
        items = new ArrayList<>();
        buckets = new ArrayList<>();
        itemsByBucket = new HashMap<>();
    }
    public static MediaGroupBuilder create(Context context) {
        return new MediaGroupBuilder(context);
    }
    public void build(Cursor cursor) {

        // Each build replaces all three collections, so lists returned by an earlier build are
        // left unchanged.
        itemsByBucket = new HashMap<>();
        buckets = new ArrayList<>();
        items = new ArrayList<>();

        // A null or empty cursor leaves every collection empty, with no all-items bucket.
        if (cursor == null || !cursor.moveToFirst())
            return;
        do {
            String bucketName = cursor.getString(2);
            long bucketId = cursor.getLong(3);
            FileEntry bucket = new FileEntry();
            bucket.title = bucketName;
            bucket.bucketId = bucketId;
            String path = cursor.getString(4);
            long duration = cursor.getLong(7);
            long id = cursor.getLong(10);
            String resolution = cursor.getString(9);
            MediaEntry item = new MediaEntry();
            // The folder matching below compares FileEntry.bucketId.
            item.bucketId = bucketId;
            item.duration=duration;
            item.id=id;
            item.path = path;
            item.width = 0;
            item.height = 0;
            String[] tokens;
            if (resolution != null) {
                try {
                    // "1920x1080" gives width 1920 and height 1080. Any other shape or a
                    // non-number keeps both at 0.
                    tokens = resolution.split("x"); // resolution format is width x height
                    if (tokens.length == 2) { // 2 columns
                        int width = Integer.parseInt(tokens[0]);
                        int height = Integer.parseInt(tokens[1]);
                        item.width = width;
                        item.height = height;
                    }
                } catch (NumberFormatException ignored) {
                }
             }
            // searching folders
            boolean isExist = false;
            // Linear search by id keeps only the first FileEntry seen for each bucket id.
            for (FileEntry bucket1 : buckets) {
                if (bucket1.bucketId == bucket.bucketId) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist)
                buckets.add(bucket);
            // fill items
            isExist = false;
            // The map is searched by bucketId because each row creates a new FileEntry. The first
            // key with a matching id, the one created at that bucket's first row, receives the
            // item.
            for (Map.Entry<FileEntry, List<MediaEntry>> next : itemsByBucket.entrySet()) {
                FileEntry key = next.getKey();
                if (key.bucketId != bucket.bucketId)
                    // if it is different
                    continue;
                List<MediaEntry> items = next.getValue();
                if (items == null) {
                    // if missing
                    items = new ArrayList<>();
                }
                items.add(item);
                itemsByBucket.put(next.getKey(), items);
                isExist = true;
                break;
            }
            // First row of a new bucket: the same FileEntry object becomes both the list entry and
            // the map key, so getItems with an entry from getBuckets finds it.
            if (!isExist) {
                // if key does not exist
                List<MediaEntry> items = new ArrayList<>();
                items.add(item);
                itemsByBucket.put(bucket, items);
            }
            this.items.add(item);
        } while (cursor.moveToNext());

        FileEntry allBucket = new FileEntry();
        allBucket.bucketId = 0;
        // If the context has been collected, a fixed English title is used in place of the
        // resource string.
        Context context = contextRef.get();
        if (context != null)
            allBucket.title = context.getString(R.string.gallery);
        else
            allBucket.title = "Gallery";
        
        // Index 0 makes the all-items bucket first. Its list is the same object as the full item
        // list.
        buckets.add(0, allBucket);
        itemsByBucket.put(allBucket, items);
    }
    public List<FileEntry> getBuckets() {
        return buckets;
    }
    /**
     * Lookup uses HashMap with FileEntry's equals and hashCode, so pass an entry taken from
     * getBuckets. An unknown bucket yields null.
     */
    public List<MediaEntry> getItems(FileEntry bucket) {
        return itemsByBucket.get(bucket);
    }
}
