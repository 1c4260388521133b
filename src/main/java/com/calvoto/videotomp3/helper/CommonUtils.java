/*
 * Static helpers for the conversion app. They pick a free output file path, build share and view
 * intents, register files with the media scanner, open the write-settings screen, and format
 * dates, durations, toasts and dialogs. findAvailableFile runs sanitizeFileName before it tests
 * candidate paths. The share and view builders all get their URIs from getFileUri, so the URI
 * scheme for each platform level is chosen in one place. The class has no fields and every method
 * is static.
 */
package com.calvoto.videotomp3.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calvoto.videotomp3.ConvertService;
import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CommonUtils {

    /**
     * Converts density-independent pixels with the context's display metrics and rounds to the
     * nearest int; for example 8 dp at density 2.0 gives 16.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Replaces each ? " / < > * | ; = and comma with an underscore, so the name holds no forward
     * slash; for example a?b/c becomes a_b_c.
     */
    private static String sanitizeFileName(String name) {
        name = name.replaceAll("[?]", "_");
        name = name.replaceAll("\"", "_");
        name = name.replaceAll("/", "_");
        name = name.replaceAll("<", "_");
        name = name.replaceAll(">", "_");
        name = name.replaceAll("[*]", "_");
        name = name.replaceAll("[|]", "_");
        name = name.replaceAll(";", "_");
        name = name.replaceAll("=", "_");
        name = name.replaceAll(",", "_");

        // The limit counts encoded bytes, not characters, so a name using multi-byte characters is
        // cut after fewer than 128 characters. A cut inside a character moves back to its start.
        byte[] bytes = name.getBytes(Charset.forName("UTF-8"));
        if (bytes.length > 128) {
            int end = 128;
            // Bytes of the form 10xxxxxx continue a character, and the lead byte found by stepping
            // back is excluded. If a three-byte character sits at bytes 127 to 129, the result
            // keeps 127 bytes.
            while ((bytes[end] & 0xC0) == 0x80) {
                end--;
            }
            return new String(bytes, 0, end, Charset.forName("UTF-8"));
        }

        return name;
    }

    /**
     * Tries baseDir/fileName first and then fileName(1), fileName(2) and so on from the given
     * index, adding the extension each time. It returns the first path that does not exist and for
     * which ConvertService.findJobByFile returns null. Null is returned only for a null baseDir.
     * Example: report with mp3 and index 0, where report.mp3 exists, gives report(1).mp3.
     */
    public static File findAvailableFile(File baseDir, String fileName, String extension, int index) {
        if (baseDir == null) {
            return null;
        }

        if (TextUtils.isEmpty(fileName)) {
            // An empty or null name falls back to the current time in milliseconds.
            fileName = String.valueOf(System.currentTimeMillis());
        }
        fileName = sanitizeFileName(fileName);

        String baseDirPath = baseDir.getPath();
        // A trailing slash is cut so that joining with "/" gives no double separator.
        if (baseDirPath.endsWith("/")) {
            baseDirPath = baseDirPath.substring(0, baseDirPath.length() - 1);
        }

        String fileNameWithExt;

        if (extension == null) {
            extension = "";
        }
        // The loop adds its own dot, so ".mp3" and "mp3" give the same name.
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }

        while (true) {
            // Index 0 means the bare name with no counter suffix.
            if (index == 0) {
                fileNameWithExt = baseDirPath + "/" + fileName;
            } else {
                fileNameWithExt = baseDirPath + "/" + fileName + "(" + index + ")";
            }

            // An empty extension leaves the name without a trailing dot.
            if (!TextUtils.isEmpty(extension)) {
                fileNameWithExt += "." + extension;
            }
            if (!new File(fileNameWithExt).exists() && ConvertService.findJobByFile(new File(fileNameWithExt)) == null) {
                return new File(fileNameWithExt);
            }

            index++;
        }

    }

    /**
     * centerText places the toast in the middle of the screen with no offset, rather than at its
     * default position.
     */
    public static void showToast(Context context, String message, boolean centerText) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        if (centerText) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void showToastFromResource(Context context, int resId, boolean centerText) {
        showToast(context, context.getString(resId), centerText);
    }

    /**
     * Month and day names are in English whatever the device language.
     */
    public static String formatDateEnglish(String format, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Formatted in UTC, time 0 is midnight of 1 January 1970 in any zone, daylight-saving
        // time included.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(time);
    }

    /**
     * Like formatDateEnglish, but names come from the given locale; it also uses UTC, so a time
     * prints the same clock value on any device.
     */
    public static String formatDateInLocale(Locale locale, String format, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(time);
    }

    /**
     * Shows a cancelable error dialog whose closing ends the activity; nothing is shown when the
     * activity is already finishing.
     */
    public static void showErrorDialog(final Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DarkDialogStyle)
                .setCancelable(true)
                .setTitle(R.string.alert_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, including back-press cancel, so cancelling also
                        // ends the activity.
                        activity.finish();
                    }
                })
                .create();

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Share file(s)
     */
    public static void shareFiles(Activity activity, String mimeType, String... filePaths) {
        // Does nothing for a null activity or when no paths are given.
        if (activity == null || filePaths == null || filePaths.length == 0) {
            return;
        }
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
        for (String filePath : filePaths) {
            // Each path becomes a URI through getFileUri; with more than one stream ShareCompat
            // builds a multiple-send intent.
            intentBuilder.addStream(getFileUri(new File(filePath), activity));
        }
        if (!TextUtils.isEmpty(mimeType)) {
            intentBuilder.setType(mimeType);
        }
        Intent intent = intentBuilder.getIntent();
        // From Lollipop the target opens as a new document task; older levels fall back to a new
        // task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // The chooser title and the failure toast take their plural form from the number of
            // files.
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getQuantityString(R.plurals.share_files_choose_title, filePaths.length)));
        } catch (ActivityNotFoundException e) {
            showToast(activity.getApplicationContext(), activity.getResources().getQuantityString(R.plurals.unable_share_files, filePaths.length), true);
        }
    }

    public static Intent createShareIntent(Context context, String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        Uri uri = getFileUri(new File(filepath), context);
        String mimetype;
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        mimetype = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        if (TextUtils.isEmpty(mimetype)) {
            int type = FileUtils.getFileType(filepath);
            switch (type) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                    mimetype = "audio/*";
                    break;

                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    mimetype = "video/*";
                    break;

                default:
                    mimetype = "*/*";
                    break;
            }
        }
        shareIntent.setType(mimetype);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(new File(filepath), context));
        // Grants read access so the receiving app can open a content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return shareIntent;
    }

    public static Intent createViewFileIntent(Context context, String filepath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String mimetype;
        File file = new File(filepath);
        Uri uri = getFileUri(file, context);

        mimetype = FileUtils.getMimeType(filepath);

        if (TextUtils.isEmpty(mimetype)) {
            int filetype = FileUtils.getFileType(filepath);
            if (filetype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                mimetype = "video/*";
            } else if (filetype == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                mimetype = "audio/*";
            } else if (filetype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                mimetype = "image/*";
            } else {
                mimetype = "*/*";
            }
        }

        intent.setDataAndType(uri, mimetype);
        // resolveActivity returns null when no installed app handles this type.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // unable to open the file, ask with another mimetype
            intent.setDataAndType(uri, "*/*");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Returns null for a null file. Below Nougat it gives a plain file URI; from Nougat it gives a
     * FileProvider content URI under the fixed authority. getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths.
     */
    public static Uri getFileUri(File file, Context context) {
        if (file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, "com.calvoto.videotomp3audioconverter.fileprovider", file);

        }
    }

    /**
     * Asks the media scanner to index the path and does nothing for an empty path or null context.
     * From KitKat the scan callback stamps the entry's added and modified dates with the current
     * time. When the scan yields no URI, the scan-file broadcast is sent instead.
     */
    public static void scanFile(final Context context, String path) {
        if (TextUtils.isEmpty(path) || context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri == null) {
                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                scanFileIntent.setData(Uri.fromFile(new File(path)));
                                context.sendBroadcast(scanFileIntent);
                            } else {
                                ContentResolver resolver = context.getContentResolver();
                                if (resolver == null) {
                                    return;
                                }
                                // MediaStore dates are stored in seconds, hence the division by
                                // 1000.
                                long dateNow = System.currentTimeMillis() / 1000;
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATE_ADDED, dateNow);
                                values.put(MediaStore.Images.Media.DATE_MODIFIED, dateNow);
                                resolver.update(uri, values, null, null);
                            }

                        }
                    });
        } else {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(scanFileIntent);
        }
    }

    /**
     * Opens the screen where the user lets this app change system settings, or the general
     * settings screen when no activity handles that action. The result returns to the activity
     * with requestCode.
     */
    public static void openWriteSettingsForActivity(final Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as openWriteSettingsForActivity, but the result returns to the fragment.
     */
    public static void openWriteSettingsForFragment(Fragment fragment, int requestCode) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Pins the intent to packageName only when that package has an activity matching it; otherwise
     * the intent is left unchanged for any handler.
     */
    public static void setPreferredPackage(Context context, Intent intent, String packageName) {
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : resolveInfoList) {
                if (info.activityInfo.packageName.equals(packageName)) {
                    intent.setPackage(packageName);
                    return;
                }
            }
        }
    }

    /**
     * Any lookup failure, including a runtime exception from the package manager, counts as not
     * installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Splits the value into whole hours, remaining minutes and remaining seconds, dropping
     * fractions, and shows hours only from one hour up. Example: 3,725,000 ms is 1 h 2 min 5 s and
     * prints 01:02:05, while 65,000 ms prints 01:05.
     */
    public static String formatDuration(long durationMs) {
        long hours = TimeUnit.MILLISECONDS.toHours(durationMs);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs -
                TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs -
                TimeUnit.HOURS.toMillis(hours) -
                TimeUnit.MINUTES.toMillis(minutes));
        if (hours > 0)
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
