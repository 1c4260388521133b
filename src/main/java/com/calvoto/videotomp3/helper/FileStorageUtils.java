/*
 * Copies, moves and deletes files on storage that may not be directly writable, such as a
 * removable volume, and tells the media scanner about changes. When plain java.io writes fail,
 * writes and deletes go through a Storage Access Framework tree whose URI is stored under the
 * "tree_uri" key in the default shared preferences. findDocumentFile maps a filesystem path onto
 * that tree by working out which volume and folder the tree points at. Volume paths come from
 * matching the tree's volume id against StorageManager's volume list through reflection, or from
 * the app's per-volume external files directories. moveFile builds on copyFile and deleteFile, and
 * testTreeWrite lets callers check a tree before it is stored.
 */
package com.calvoto.videotomp3.helper;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.storage.file.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public final class FileStorageUtils {
    /**
     * Copies sourceFile to destFile and returns true on success. A directly writable destination
     * is copied with one FileChannel.transferTo call. Otherwise an output stream is opened through
     * the document tree on Lollipop and later, or through the content resolver on KitKat, and
     * bytes are pumped in 4096-byte chunks. Any exception gives false, as does failing to get a
     * stream.
     */
    public static boolean copyFile(Context context, File sourceFile, File destFile) {
        FileInputStream inStream = null;
        OutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inStream = new FileInputStream(sourceFile);

            // isWritable probes by opening the file in append mode, so the check does not truncate
            // an existing destination.
            if (isWritable(destFile)) {
                outStream = new FileOutputStream(destFile);
                inChannel = inStream.getChannel();
                outChannel = ((FileOutputStream) outStream).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
                return true;
            } else {
                if (isLollipopOrLater()) {
                    // Passing createIfNotPresent as true makes the lookup create any missing
                    // folders and the file itself in the tree, so a new destination can be
                    // written.
                    DocumentFile file = findDocumentFile(context, destFile, false, true);
                    if (file != null) {
                        // "wt" truncates, so a longer file that was there before leaves no bytes
                        // behind.
                        outStream = context.getContentResolver().openOutputStream(file.getUri(), "wt");
                    }
                } else if (isKitKat()) {
                    File fileDir = new File(destFile.getAbsolutePath());
                    Uri uri = Uri.fromFile(fileDir);
                    if (uri != null)
                        outStream = context.getContentResolver().openOutputStream(uri);
                }
            }

            // Before KitKat, or when the tree lookup fails, no stream exists and the copy reports
            // false.
            if (outStream != null) {
                int len;
                byte[] buf = new byte[4096];
                while ((len = inStream.read(buf)) != -1) {
                    outStream.write(buf, 0, len);
                }

            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Each close has its own try, so a null or failing handle does not stop the others
            // from being closed. Which handles are open depends on the branch taken.
            try {
                inStream.close();
            } catch (Exception ignored) {
            }

            try {
                outStream.close();
            } catch (Exception ignored) {
            }

            try {
                inChannel.close();
            } catch (Exception ignored) {
            }

            try {
                outChannel.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns true when the file no longer exists afterwards. FileUtils.deleteFile is called first
     * with the absolute path. On Lollipop and later, a file that still exists is then deleted
     * through the document tree without creating anything. On KitKat, the matching MediaStore row
     * is deleted through the content resolver by its _data path.
     */
    public static boolean deleteFile(Context context, File file) {
        FileUtils.deleteFile(file.getAbsolutePath());

        if (isLollipopOrLater()) {
            Log.i("Deleted::", "DFd");
            DocumentFile documentFile = findDocumentFile(context, file, false, false);
            Log.i("Deleted::", documentFile != null ? "Not Null" : "null");


            // If file doesn't exist, then it's a success.
            // If file exists, then we need to do the delete through DocumentFile.
            if (!file.exists() || (documentFile != null && documentFile.delete())) {
                return true;
            }
            return false;

        } else if (isKitKat()) {
            final ContentResolver resolver = context.getContentResolver();
            try {
                Uri uri = FileUtils.getContentUri(file.getAbsolutePath());
                resolver.delete(uri, "_data=?", new String[]{file.getPath()});
            } catch (Exception e) {
                // Even when the content resolver call throws, the result depends only on whether
                // the file is still present.
                return !file.exists();
            }
        }
        return !file.exists();
    }

    /**
     * Tries a rename first and falls back to copy and delete when the rename fails. A false result
     * after a successful copy means the destination was written but the source still exists.
     */
    public static boolean moveFile(Context context, File sourceFile, File destinationFile) {
        boolean success = sourceFile.renameTo(destinationFile);
        if (!success) {
            success = copyFile(context, sourceFile, destinationFile);
            if (success) {
                success = deleteFile(context, sourceFile);
            }
        }
        return success;
    }

    /**
     * Sends a scan broadcast for the path, then lets broadcastMediaScan send its version-specific
     * broadcast. Any exception from that second step is swallowed, so the caller is never
     * interrupted.
     */
    public static void scanMediaFile(Context context, String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        try {
            broadcastMediaScan(context, filePath);
        } catch (Exception e) {

        }
    }

    private static void broadcastMediaScan(Context context, String filePath) {
        File file = new File(filePath);
        // For a missing file, the row is removed from the table of its type instead of scanning. Before
        // KitKat, the whole external storage is announced as mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                context.sendBroadcast(intent);
            } else {
                try {
                    FileUtils.removeFromMediaStore(context, file);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            Intent inte = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(inte);
        }
    }

    /**
     * Returns whether the file can be written by opening it for append and then calling canWrite.
     * Opening creates a missing file, so a file that did not exist beforehand is deleted again,
     * leaving the directory as it was.
     */
    public static boolean isWritable(File file) {
        boolean existed = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
            return false;
        }
        boolean result = file.canWrite();
        if (!existed) {
            file.delete();
        }
        return result;
    }

    /**
     * Lists the root of every external volume except the primary one. Each app-specific directory
     * from getExternalFilesDirs is cut before "/Android/data": for example,
     * "/storage/X/Android/data/pkg/files/external" gives "/storage/X", canonicalised when
     * possible. The primary volume is skipped because its directory equals getExternalFilesDir.
     */
    private static String[] getSecondaryStorageRoots(Context context) {
        List<String> result = new ArrayList<>();
        final File[] dirs = context.getExternalFilesDirs("external");
        for (File f : dirs) {
            if (f != null && !f.equals(context.getExternalFilesDir("external"))) {
                int index = f.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = f.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                    }
                    result.add(path);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the first secondary root that the file's canonical path starts with. Returns null
     * when no root matches or the path cannot be resolved.
     */
    public static String findStorageRoot(Context context, File file) {
        String[] roots = getSecondaryStorageRoots(context);
        try {
            for (String root : roots) {
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    public static boolean isInStorageRoot(Context context, File file) {
        return null != findStorageRoot(context, file);
    }

    /**
     * Maps a filesystem path to a DocumentFile inside the tree saved under "tree_uri". Returns
     * null when no tree is saved, when the path lies outside the tree, or when a segment is
     * missing and createIfNotPresent is false. It works with the canonical path so that symlinked
     * paths match the volume roots.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static DocumentFile findDocumentFile(Context context, File file, boolean isDirectory, boolean createIfNotPresent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String treeUri = sp.getString("tree_uri", null);
        if (treeUri == null) {
            return null;
        }

        Uri sdDirUri = Uri.parse(treeUri);
        if (sdDirUri == null) {
            return null;
        }

        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }

        // tree URI will return: [volume-id] ':' [relative-path]
        String root = getTreeVolumePath(context, sdDirUri);

        // The appended separator means only paths strictly inside the tree's folder count; the
        // tree folder itself does not match.
        if (root == null || !path.startsWith(root + File.separator)) {
            root = null;
        }
        // A path from the volume root can be walked from the tree only when the tree is the whole
        // volume.
        if (root == null && File.separator.equals(getTreeRelativePath(sdDirUri))) {
            root = findStorageRoot(context, file);
        }

        if (root == null) {
            return null;
        }

        // The separator after the root is dropped. Example: root "/storage/X" and path
        // "/storage/X/Music/a.mp3" give "Music/a.mp3".
        String relative = path.substring(root.length()).replaceFirst("^/", "");
        DocumentFile document = DocumentFile.fromTreeUri(context, sdDirUri);
        if (document == null) {
            return null;
        }

        // Walks the tree one segment at a time. Missing segments are created only when
        // createIfNotPresent is set: the last one as a directory or a file according to
        // isDirectory, a file with the MIME type of its extension.
        String[] parts = relative.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            // createDirectory or createFile can return null. In that case the walk ends here, or
            // the method returns null when it was the last segment.
            if (document == null) {
                return null;
            }

            DocumentFile nextDocument = document.findFile(parts[i]);
            if (nextDocument == null) {
                if (i < parts.length - 1) {
                    if (createIfNotPresent) {
                        nextDocument = document.createDirectory(parts[i]);
                    } else {
                        return null;
                    }
                } else if (!createIfNotPresent) {
                    return null;
                } else if (isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    String mimeType = FileUtils.getMimeType(parts[i]);
                    nextDocument = document.createFile(mimeType != null ? mimeType : "application/octet-stream", parts[i]);
                }
            }
            document = nextDocument;
        }
        return document;
    }

    /**
     * Builds the filesystem path the tree URI points at: the volume's mount path plus the tree's
     * relative path, with no trailing separator. Example: document id "X:Music" on a volume
     * mounted at "/storage/X/" gives "/storage/X/Music". Document id "X:" gives a relative path of
     * "/", which shrinks to empty and leaves "/storage/X".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getTreeVolumePath(Context context, Uri treeUri) {
        if (treeUri == null) {
            return null;
        }

        String volumeId = getTreeVolumeId(treeUri);
        String volumePath = getVolumePathById(context, volumeId);
        // An unknown volume yields null, so findDocumentFile falls back to findStorageRoot.
        if (volumePath == null) {
            return null;
        }
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        String documentPath = getTreeRelativePath(treeUri);
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }

        if (documentPath.length() > 0) {
            if (documentPath.startsWith(File.separator)) {
                volumePath += documentPath;
            } else {
                volumePath += File.separator + documentPath;
            }
        }
        return volumePath;
    }

    /**
     * Finds a volume's mount path through reflection on StorageManager.getVolumeList and on
     * StorageVolume's getUuid, getPath and isPrimary. The id "primary" matches the volume flagged
     * as primary, and any other id must equal a volume's UUID; the first match wins. Returns null
     * before Lollipop, when nothing matches, or when any reflective call fails.
     */
    private static String getVolumePathById(Context context, String volumeId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getUuid = Class.forName("android.os.storage.StorageVolume").getMethod("getUuid");
            Method getPath = Class.forName("android.os.storage.StorageVolume").getMethod("getPath");
            Object result = getVolumeList.invoke(mStorageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Method isPrimary = Class.forName("android.os.storage.StorageVolume").getMethod("isPrimary");
                boolean primary = (boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && VOLUME_ID_PRIMARY.equals(volumeId)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null) {
                    if (uuid.equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }
                }
            }


            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes the part of the tree document id before the first colon, for example "primary" from
     * "primary:Music".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getTreeVolumeId(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] split = docId.split(VOLUME_SPLITTER);
        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    /**
     * Returns the text between the first colon and any second colon, or "/" when nothing follows
     * the first colon. A tree covering a whole volume is therefore reported as "/".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getTreeRelativePath(Uri treeUri) {
        String path = File.separator;
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] split = docId.split(VOLUME_SPLITTER);
        if (split.length >= 2) {
            String segment = split[1];
            if (segment != null) {
                path = segment;
            }
        }
        return path;
    }

    /**
     * True only on API 19 itself; later releases take the Lollipop branches instead.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Probes write access by creating a file under the first unused TMPFILE<n> name, writing to it
     * and deleting it. Returns false when the Uri cannot be parsed, no file can be created in the
     * tree or an I/O error occurs.
     */
    public static boolean testTreeWrite(Context context, String treeUri) {
        Uri folder = null;
        try {
            folder = Uri.parse(treeUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (folder == null) {
            return false;
        }

        DocumentFile dstPathDoc = DocumentFile.fromTreeUri(context, folder);
        int iter = 0;

        try {
            while (true) {
                // Tries TMPFILE0, TMPFILE1 and so on. The loop ends only by returning once a free
                // name is found, or through an I/O error.
                String fn = "TMPFILE" + (iter++);
                if (dstPathDoc.findFile(fn) == null) {
                    DocumentFile newFile = dstPathDoc.createFile("text/plain", fn);
                    if (newFile == null) {
                        return false;
                    }
                    OutputStream fout = context.getContentResolver().openOutputStream(newFile.getUri());
                    if (fout != null) {
                        try {
                            fout.write("...".getBytes());
                        } finally {
                            fout.close();
                        }
                    }
                    newFile.delete();
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the same "tree_uri" preference that findDocumentFile uses, or null when none is
     * stored.
     */
    public static String getTreeUri(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("tree_uri", null);
    }

    /**
     * Separates the volume id from the relative path in a tree document id.
     */
    private static final String VOLUME_SPLITTER = ":";
    /**
     * Volume id that tree document ids use for the primary volume; getVolumePathById matches it to
     * the volume flagged as primary.
     */
    private static final String VOLUME_ID_PRIMARY = "primary";

}
