/*
 * Transparent activity that confirms, then deletes, files whose paths arrive in the "path_list"
 * extra. It reports the outcome through the activity result and an optional static listener.
 * onCreate reads the extras and shows a confirmation dialog. On confirm, deleteFiles checks
 * whether any existing file sits in a storage root without write access. If none does, it starts
 * DeleteFilesTask; otherwise it asks the user to pick a document tree. onActivityResult persists
 * the picked tree and starts the task once a test write succeeds. The task deletes in the
 * background, rescans media and can remove database rows. finish hands the result code and paths
 * to the listener, then clears it.
 */
package com.calvoto.videotomp3.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calvoto.videotomp3.database.MediaStoreHelper;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.FileStorageUtils;
import com.calvoto.videotomp3audioconverter.R;
import com.storage.file.utils.FileUtils;

import java.io.File;
import java.util.List;

public class DeleteFileActivity extends AppCompatActivity {
    /**
     * Static so a caller can register it before launching. finish calls it and then clears it, so
     * a listener serves one launch only.
     */
    private static OnFinishListener finishListener;
    private String[] paths;
    private AlertDialog permissionDialog;
    private DeleteFilesTask deleteTask;
    /**
     * Mirrors the last code given to setResult so finish can forward it to the listener.
     */
    private int resultCode;
    private boolean deleteFromDb;
    private MediaStoreHelper database;

    public static void setFinishListener(OnFinishListener onFinishListener) {
        finishListener = onFinishListener;
    }

    public static void startForResult(Activity activity, boolean delFromDb, String file, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DeleteFileActivity.class)
                .putExtra("path_list", new String[]{file})
                .putExtra("delete_from_db", delFromDb), requestCode);
    }

    /**
     * Accepts any number of paths and asks for no result, so only the static listener learns the
     * outcome.
     */
    public static void start(Context activity, boolean delFromDb, String... file) {
        activity.startActivity(new Intent(activity, DeleteFileActivity.class)
                .putExtra("path_list", file)
                .putExtra("delete_from_db", delFromDb));
    }

    /**
     * Does nothing when the fragment is null or not attached to an activity.
     */
    public static void startFromFragment(Fragment fragment, boolean delFromDb, String file, int requestCode) {
        if (fragment != null && fragment.getActivity() != null)
            fragment.startActivityForResult(new Intent(fragment.getActivity(), DeleteFileActivity.class)
                    .putExtra("path_list", new String[]{file})
                    .putExtra("delete_from_db", delFromDb), requestCode);
    }

    /**
     * Keeps the stored code and the activity result in step. Every result change in this class
     * goes through here.
     */
    private void setResultCode(int code, Intent data) {
        resultCode = code;
        setResult(code, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        database = new MediaStoreHelper(this);
        paths = getIntent().getStringArrayExtra("path_list");
        deleteFromDb = getIntent().getBooleanExtra("delete_from_db", false);

        // Defaults to cancelled, so leaving by back, destroy or any path that never sets OK
        // reports cancelled.
        setResultCode(RESULT_CANCELED, getIntent());
        // An empty or missing path list counts as success, and no dialog is shown.
        if (paths == null || paths.length == 0) {
            setResultCode(RESULT_OK, getIntent());
            finish();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        if (isFinishing())
            return;

        // The path count is passed twice: once to choose the plural form, once as the format
        // argument. Cancel, back or an outside tap all finish as cancelled.
        AlertDialog dialog = new AlertDialog.Builder(DeleteFileActivity.this)
                .setMessage(getResources().getQuantityString(R.plurals.delete_file_alert_msg, paths.length, paths.length))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start permission checking
                        deleteFiles();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Only non-empty paths that exist are checked. The loop stops at the first file that needs
     * tree access, so a single such file routes the whole batch through the permission dialog.
     */
    public void deleteFiles() {
        if (paths == null || paths.length == 0) {
            setResultCode(RESULT_OK, getIntent());
            finish();
            return;
        }

        boolean showPermAlert = false;
        boolean isAboveKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        for (String path : paths) {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                //check write permission
                if (isAboveKitkat && FileStorageUtils.isInStorageRoot(this, new File(path))
                        && !hasWritePermission(Uri.fromFile(new File(path)))) {
                    showPermAlert = true;
                    break;
                }
            }
        }

        if (!showPermAlert) {
            deleteTask = new DeleteFilesTask();
            deleteTask.execute();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * The views are wired before the isFinishing check, but the dialog is built only if the
     * activity is still alive. Both the cancel button and cancelling the dialog finish with a
     * cancelled result.
     */
    private void showPermissionDialog(){
        View v = LayoutInflater.from(this).inflate(R.layout.grant_sdcard_wirte_permission_alert, null);
        TextView tv = v.findViewById(R.id.msg);
        tv.setText(getResources().getQuantityString(R.plurals.grant_sdcard_write_perm_msg, paths.length, paths.length));
        Button ok = v.findViewById(R.id.ok);
        Button cancel = v.findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSdCardPermission();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        if (isFinishing()) {
            return;
        }

        permissionDialog = new AlertDialog.Builder(DeleteFileActivity.this)
                .setView(v)
                .setTitle(R.string.grant_sdcard_write_perm_title)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResultCode(RESULT_CANCELED, getIntent());
                        finish();
                    }
                })
                .create();
        permissionDialog.show();
    }

    /**
     * Only a running task counts; a finished or never-started task returns false.
     */
    private boolean isDeleting() {
        return deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Below Lollipop, access is always granted. A path under the primary external storage
     * directory is also granted. Otherwise a saved tree URI is needed, and it must match a
     * persisted permission with write access and pass a live test write. With no saved URI or no
     * persisted permissions, the result is false.
     */
    private boolean hasWritePermission(Uri uri) {
        if (!FileStorageUtils.isLollipopOrLater())
            return true;

        String path = FileUtils.getPathFromUri(this, uri);
        if (!TextUtils.isEmpty(path) && path.startsWith(Environment.getExternalStorageDirectory().getPath()))
            return true;

        String uriString = FileStorageUtils.getTreeUri(this);
        if (TextUtils.isEmpty(uriString))
            return false;

        List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
        if (perms.isEmpty())
            return false;

        boolean havePermission = false;
        for (UriPermission perm : perms) {
            if (perm != null && perm.getUri() != null && perm.getUri().toString().equals(uriString)
                    && perm.isWritePermission() && FileStorageUtils.testTreeWrite(this, uriString)) {
                havePermission = true;
                break;
            }
        }
        return havePermission;
    }

    /**
     * Request code 1 is the only one onActivityResult handles.
     */
    private void requestSdCardPermission() {
        // android 5+
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog window does not outlive the activity.
        if(permissionDialog != null) {
            permissionDialog.dismiss();
        }
        // cancel(true) means onPostExecute is skipped, so no toast or result change happens after
        // destroy; its progress dialog is dismissed here instead.
        if (isDeleting()) {
            deleteTask.progressDialog.dismiss();
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than an OK result for request 1 with a URI is ignored, which leaves the
        // permission dialog showing.
        if (requestCode != 1 || resultCode != RESULT_OK || data.getData() == null)
            return;

        Uri uri = data.getData();
        // Only a picked tree whose path ends in ":" and does not contain "primary" is accepted.
        // Picking a subfolder or the primary storage leaves the dialog up for another try.
        if (uri.getPath().endsWith(":") && !uri.getPath().contains("primary")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // commit writes synchronously, so the URI is stored before the test write below
                // runs.
                preferences.edit().putString("tree_uri", uri.toString()).commit();
            } catch (SecurityException e) {
                // If the grant cannot be persisted, nothing is saved and the user stays on the
                // permission dialog.
                return;
            }

            // The task starts only if a file can actually be written through the tree. If the test
            // fails, nothing changes on screen.
            if (FileStorageUtils.testTreeWrite(this, uri.toString())) {
                if(permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                deleteTask = new DeleteFilesTask();
                deleteTask.execute();
            }
        }
    }

    /**
     * The Message carries the result code in what and the path array in obj. The listener is
     * cleared whether or not it was set, so a later launch never reuses it.
     */
    @Override
    public void finish() {
        if(finishListener != null) {
            Message message = new Message();
            message.what = resultCode;
            message.obj = paths;
            finishListener.onFinished(message);
        }
        finishListener = null;

        super.finish();
    }

    /**
     * onPreExecute shows a non-cancelable spinner on the UI thread. doInBackground deletes off the
     * UI thread, and onPostExecute reports the outcome back on the UI thread.
     */
    private class DeleteFilesTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteAll(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(DeleteFileActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.deleting));

            progressDialog.setCancelable(false);
            progressDialog.setTitle(null);
            progressDialog.show();
        }

        /**
         * The returned flag is the outcome of the last existing file attempted; it is false if no
         * listed file existed. When deleteFromDb is set, a database row is dropped for each file
         * deleted and for each path that no longer exists. Empty paths are skipped.
         */
        protected Boolean deleteAll(Void... params) {
            boolean isDeleted = false;
            for (String path : paths) {
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    isDeleted = FileStorageUtils.deleteFile(DeleteFileActivity.this, new File(path));
                    if(isDeleted) {
                        // scan it for other applications
                        FileStorageUtils.scanMediaFile(DeleteFileActivity.this, path);
                        if(deleteFromDb) {
                            database.deleteByPath(path);
                        }
                    }
                } else if (!TextUtils.isEmpty(path)) {
                    // if file not found, remove it from db
                    if(deleteFromDb) {
                        database.deleteByPath(path);
                    }
                }
            }
            return isDeleted;
        }

        /**
         * With a single path, OK and a "deleted" toast come only when the delete succeeded;
         * otherwise the result is cancelled. With several paths, the result is always OK with a
         * "done" toast, whatever each file's outcome.
         */
        protected void onDeleteFinished(Boolean isDeleted) {
            super.onPostExecute(isDeleted);
            progressDialog.dismiss();
            if (paths.length == 1) {
                if (isDeleted) {
                    CommonUtils.showToastFromResource(getApplicationContext(), R.string.deleted, true);
                    setResultCode(RESULT_OK, getIntent());
                } else {
                    setResultCode(RESULT_CANCELED, getIntent());
                }
                finish();
            } else {
                // for multiples
                CommonUtils.showToastFromResource(getApplicationContext(), R.string.done, true);
                setResultCode(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    /**
     * In the message, what is the result code and obj is the String array of paths.
     */
    public interface OnFinishListener {
        void onFinished(Message message);
    }
}
