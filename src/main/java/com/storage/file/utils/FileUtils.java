package com.storage.file.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.Locale;

/**
 * File and path helpers shared by every screen. Extensions keep their leading dot; file types are
 * the MediaStore media types: 1 image, 2 audio, 3 video, 0 anything else.
 */
public class FileUtils {

    /** Folders that are not hidden: the folder chooser lists only these. */
    public static final FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.isHidden();
        }
    };

    /** Folders first, then by name, ignoring case. */
    public static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            if (f1.isDirectory() != f2.isDirectory()) {
                return f1.isDirectory() ? -1 : 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    /**
     * The file-system path of a file: or content: Uri, or of a bare path; null when it can't be
     * resolved.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                return null;
            } finally {
                closeQuietly(cursor);
            }
        }
        return null;
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** The extension with its leading dot (".mp3"), or "" when the name has none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    /** The file name without its folder and extension. */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        return name.substring(0, name.length() - getExtension(path).length());
    }

    public static String getMimeType(String path) {
        String extension = getExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
    }

    public static int getFileType(String path) {
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        if (mimeType.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if (mimeType.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    public static boolean isAudioFile(String path) {
        return getFileType(path) == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    }

    public static boolean canSetAsRingtone(String path) {
        return isAudioFile(path);
    }

    /** Deletes a file; a null or empty path deletes nothing. */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteRecursive(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    public static void ensureDirectory(File dir) {
        dir.mkdirs();
    }

    /** The folder, made with its parents when missing, or null when it can't be made. */
    public static File createDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static File getExistingDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        return dir.isDirectory() ? dir : null;
    }

    /** Whether a file can be made in the folder: one is made and deleted again. */
    public static boolean isWritable(File dir) {
        File probe = new File(dir, ".write_test_" + System.nanoTime());
        try {
            return probe.createNewFile() && probe.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /** The external storage that holds the path, or null when it is on none. */
    public static File getExternalDir(String path) {
        File root = Environment.getExternalStorageDirectory();
        String rootPath = root.getAbsolutePath();
        return path.equals(rootPath) || path.startsWith(rootPath + File.separator) ? root : null;
    }

    /** The MediaStore table that holds files of the path's type. */
    public static Uri getContentUri(String path) {
        switch (getFileType(path)) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /** Deletes the MediaStore row of a file, found by its path. */
    public static void removeFromMediaStore(Context context, File file) {
        context.getContentResolver().delete(getContentUri(file.getAbsolutePath()),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** A byte count as text with one unit, e.g. "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
