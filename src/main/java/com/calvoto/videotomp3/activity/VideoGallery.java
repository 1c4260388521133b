/*
 * Lists device videos in a three-column grid grouped into buckets chosen from a spinner, and hands
 * the picked paths to the next screen. initContent reads the selection limit, builds the adapter
 * and, once storage permission is held, starts a cursor loader. When the load finishes,
 * MediaGroupBuilder groups the cursor into buckets for the spinner, and the selected bucket fills
 * the adapter. In single mode a tap sends the file on at once; in multi mode taps toggle a
 * selection that the Next button sends. Paths from the file browser and the camera also go through
 * returnFiles. Request codes 10 to 13 pair each launch with its branch in onActivityResult.
 */
package com.calvoto.videotomp3.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.storage.file.utils.FileUtils;
import com.calvoto.videotomp3.MyApp;
import com.calvoto.videotomp3.adapter.VideoListAdapter;
import com.calvoto.videotomp3.cursor.MediaCursorLoader;
import com.calvoto.videotomp3.cursor.MediaGroupBuilder;
import com.calvoto.videotomp3.dialog.MediaInfoDialog;
import com.calvoto.videotomp3.dialog.MusicPlayer;
import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3.helper.DebouncedClickListener;
import com.calvoto.videotomp3.helper.GridSpacingItemDecoration;
import com.calvoto.videotomp3.mediabrowse.BrowseMediaActivity;
import com.calvoto.videotomp3.model.FileEntry;
import com.calvoto.videotomp3.model.MediaEntry;
import com.calvoto.videotomp3.videoplayer.VideoPlayer;
import com.calvoto.videotomp3.widget.CheckableFrameLayout;
import com.calvoto.videotomp3audioconverter.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoGallery extends ToolbarActivity {

    /**
     * Created with the activity on the main thread; used only to re-enable the pick-file menu item
     * after the current click has been handled.
     */
    private final Handler handler = new Handler();

    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.spinner_loading)
    ProgressBar mSpinnerLoading;

    @BindView(R.id.buckets)
    AppCompatSpinner mBucketsSpinner;

    @BindView(R.id.btn_next)
    FrameLayout mNext;


    private VideoListAdapter adapter;
    private MediaGroupBuilder bucketHelper;

    /**
     * 1 means single-pick mode. createIntent maps zero or negative to -1, which means no limit,
     * and any other positive value caps the selection. It stays 1 when the extra is absent.
     */
    private int maxSelect = 1;
    /**
     * Set just before the camera launch and read back when result code 13 arrives.
     */
    private File captureFile;


    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // show the loading spinner only while nothing is listed yet
            if (adapter == null || adapter.getItemCount() == 0) {
                mSpinnerLoading.setVisibility(View.VISIBLE);
            }
            // The grid stays hidden until onLoadFinished makes it visible again.
            mRecyclerView.setVisibility(View.INVISIBLE);
            return MediaCursorLoader.createVideoLoader(VideoGallery.this, null, 0);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mSpinnerLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            loadBuckets(data);
            adapter.removeMissingSelections();
            // Runs last, so the count shown reflects the selection after buckets are rebuilt and
            // selections are pruned.
            updateCheckedLabel();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.setVideos(null);
        }
    };
    private VideoListAdapter.OnVideoClickListener itemListener = new VideoListAdapter.OnVideoClickListener() {
        @Override
        public void onVideoClick(View v, int position) {
            final MediaEntry video = adapter.getVideo(position);
            // No entry at that position: the tap is ignored.
            if (video == null) return;

            String path = video.path;
            //sometimes file may be deleted
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                CommonUtils.showToastFromResource(getApplicationContext(), R.string.file_not_exist, true);
                return;
            }

            if (maxSelect == 1) {
                returnFiles(video.path);
            } else {
                // Only adding a new item is blocked at the cap; deselecting still works, and -1
                // skips the check. Example: with maxSelect 3 and three chosen, tapping a fourth
                // shows the limit toast, while tapping one of the three unselects it.
                if (maxSelect > 0 && !adapter.isSelected(video.id)
                        && adapter.getSelectedCount() == maxSelect) {
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.select_files_limit_msg, maxSelect), true);
                    return;
                }
                // Selection is keyed by video.id. The views are updated in place to avoid
                // rebinding the whole grid.
                final boolean selected = adapter.toggleSelection(video.id, video.path);
                CheckableFrameLayout checkbox = v.findViewById(R.id.check);
                checkbox.setChecked(selected);
                v.findViewById(R.id.active).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                updateCheckedLabel();
            }
        }

        @Override
        public boolean onVideoLongClick(View v, int position) {
            final MediaEntry video = adapter.getVideo(position);
            if (video == null) return false;

            Context context = VideoGallery.this;
            new AlertDialog.Builder(VideoGallery.this, R.style.DarkDialogStyle)
                    .setItems(R.array.video_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the order of R.array.video_options: 0 play, 1 play as
                            // audio, 2 share, 3 details, 4 delete.
                            if (which == 0) { //play video
                                VideoPlayer.start(context, video.path, null);
                            } else if (which == 1) {
                                //play as audio
                                MusicPlayer.show(VideoGallery.this, video.path);
                            } else if (which == 2) {
                                //share
                                CommonUtils.shareFiles(VideoGallery.this, "video/*", new String[]{video.path});
                            } else if (which == 3) {
                                //detail
                                MediaInfoDialog.show(VideoGallery.this, video.path,
                                        getString(R.string.details));
                            } else if (which == 4) {
                                //delete video
                                DeleteFileActivity.start(VideoGallery.this, false, video.path);
                            }
                        }
                    }
                    )
                    .create().show();

            return true;

        }
    };


    /**
     * The action is kept on the intent because returnFiles reads it to choose the target screen.
     * Example: maxSelectFiles 0 becomes -1 (no limit); 5 stays 5.
     */
    public static Intent createIntent(Context context, String actionFrom, int maxSelectFiles) {
        int maxSelect = maxSelectFiles <= 0 ?
                -1 : maxSelectFiles;
        return new Intent(context, VideoGallery.class).setAction(actionFrom)
                .putExtra("ARG_MAX_SELECT_VIDEO_FILES", maxSelect);
    }


    /**
     * Does not set a result; it starts the next activity directly. The target class is picked from
     * the launch action, and calls with no paths do nothing.
     */
    private void returnFiles(String... paths) {
        if (paths == null || paths.length == 0) return;

        String action = getIntent().getAction();
        // The mode comes from maxSelect, not from the number of paths. In multi mode even a single
        // camera capture goes out as a one-element "m_paths" list; in single mode only paths[0] is
        // sent, as a file URI.
        boolean multiSelect = maxSelect != 1;
        Intent intent = new Intent();
        if(multiSelect) {
            intent.putStringArrayListExtra("m_paths",
                    new ArrayList<>(Arrays.asList(paths)));
        } else
            intent.setData(Uri.fromFile(new File(paths[0])));

        if ("com.calvoto.videotomp3audioconverter.cutter".equals(action)) {
            intent.setClass(this, VideoCutter.class);
        } else if ("com.calvoto.videotomp3audioconverter.toaudio".equals(action)) {
            intent.setClass(this, ToAudioConverter.class);
        }
        startActivity(intent);
    }


    private void loadBuckets(Cursor data) {
        // The bucket list and per-bucket items are rebuilt from the fresh cursor before any are
        // read.
        bucketHelper.build(data);
        List<FileEntry> buckets = bucketHelper.getBuckets();
        // The current spinner choice is kept across reloads by matching the bucket id, falling
        // back to index 0.
        FileEntry selected = (FileEntry) mBucketsSpinner.getSelectedItem();
        int selectedIndex = 0;
        if (selected != null) {
            for (int i = 0; i < buckets.size(); i++) {
                FileEntry bucket = buckets.get(i);
                if (bucket != null && bucket.bucketId == selected.bucketId) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // Each spinner choice replaces the grid content with the items of the chosen bucket.
        mBucketsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                FileEntry bucket = (FileEntry) mBucketsSpinner.getItemAtPosition(position);
                adapter.setVideos(bucketHelper.getItems(bucket));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // With no buckets, the spinner stays hidden and the adapter is not refilled here.
        if (!buckets.isEmpty()) {
            BucketAdapter bucketAdapter = new BucketAdapter(VideoGallery.this, buckets);
            mBucketsSpinner.setAdapter(bucketAdapter);
            // A non-zero index relies on the selection listener to fill the grid. Index 0 is
            // filled directly, so the first bucket shows even when no selection callback follows.
            if (selectedIndex != 0) {
                mBucketsSpinner.setSelection(selectedIndex);
            } else {
                adapter.setVideos(bucketHelper.getItems(buckets.get(0)));
            }
            mBucketsSpinner.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // In multi mode the first back press only clears the selection; a second press leaves.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            updateCheckedLabel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

        // ToolbarActivity's setContentView finds the toolbar here. ButterKnife must bind after the
        // layout is set, since it looks the views up in the content.
        setContentView(R.layout.activity_video_gallery);
        ButterKnife.bind(VideoGallery.this);

        // Clears the app-name title that ToolbarActivity applied in setContentView.
        setToolbarTitle(null);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        bucketHelper = MediaGroupBuilder.create(VideoGallery.this);

        // Read before the adapter is built, because the adapter's multi-select flag depends on it.
        maxSelect = getIntent().getIntExtra("ARG_MAX_SELECT_VIDEO_FILES", maxSelect);
        adapter = new VideoListAdapter(this, null, maxSelect != 1);
        adapter.setEmptyView(findViewById(R.id.no_data));
        adapter.setSelectionListener(itemListener);

        // Hidden in single mode, where a tap returns the file at once.
        mNext.setVisibility(maxSelect == 1 ? View.GONE : View.VISIBLE);
        mNext.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                List<String> paths = adapter.getSelectedPaths();
                returnFiles(paths.toArray(new String[0]));
            }
        });

        updateCheckedLabel();
        setupRecycler();

        mBucketsSpinner.setVisibility(View.INVISIBLE);

        // Without permission, the loader waits: request code 11 starts it from onActivityResult if
        // the request comes back OK.
        if (!PermissionsRequestActivity.hasStoragePermissions(VideoGallery.this)) {
            PermissionsRequestActivity.requestStoragePermissions(this,
                    new String[]{getString(R.string.permission_storage_need_list_videos),
                            getString(R.string.permission_storage_need_list_videos_settings)
                    }, 11);
        } else {
            //load in background
            getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
        }

        findViewById(R.id.no_data).setVisibility(View.INVISIBLE);

        ImageButton vidcam = findViewById(R.id.videocam);

        if (hasCamera()) {
            vidcam.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // createVideoFile may return null; captureVideo then launches without an
                    // output URI, and the path is taken from the returned data instead.
                    captureFile = createVideoFile();
                    captureVideo();
                }
            });
        } else {
            vidcam.setVisibility(View.GONE);
        }
    }

    private void updateCheckedLabel() {
        // Single mode has no Next button to label.
        if(maxSelect == 1) return;

        int checkedCount = adapter.getSelectedCount();
        mNext.setEnabled(checkedCount > 0);
        TextView textView = mNext.findViewById(R.id.next_txt);
        // Example: 2 chosen with a cap of 5 shows "2/5"; with no cap (-1) it shows "2".
        textView.setText(getString(R.string.media_browse_checked_text,
                maxSelect > 0 ? String.format(Locale.getDefault(), "%d/%d", checkedCount, maxSelect) :
                        String.format(Locale.getDefault(), "%d", checkedCount)));

    }

    private void setupRecycler() {

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // Three columns here match the span of the grid manager above, with 2dp spacing between
        // cells.
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(this, 3, CommonUtils.dpToPx(this, 2), true);

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(adapter);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_gallery_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_pick_file) {
            // The item is disabled, then re-enabled by a message posted to the main loop, so
            // repeated taps delivered in the same pass are dropped.
            item.setEnabled(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setEnabled(true);
                }
            });

            // Without permission, request code 12 retries pickFile once the permission request
            // returns OK.
            if (PermissionsRequestActivity.hasStoragePermissions(VideoGallery.this)) {
                pickFile();
            } else {
                PermissionsRequestActivity.requestStoragePermissions(this,
                        new String[]{getString(R.string.permission_storage_need_pick_file),
                                getString(R.string.permission_storage_need_pick_file_settings)
                        },
                        12);
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    private void pickFile() {
        // The browser receives the same limit, and its result returns under request code 10.
        startActivityForResult(BrowseMediaActivity.createIntent(this,
                BrowseMediaActivity.MediaType.VIDEO, null,
                maxSelect), 10);
    }


    @Override
    public Intent getParentActivityIntent() {
        // Clear-top makes up-navigation return to an existing parent instance instead of stacking
        // a new one.
        Intent intent = super.getParentActivityIntent();
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }


    private boolean hasCamera() {
        // Both an app that handles the capture intent and a camera feature are required; otherwise
        // the camera button is removed.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(getPackageManager()) != null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }


    private void captureVideo() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (captureFile != null) {
            CommonUtils.scanFile(this, captureFile.getAbsolutePath());
            Uri uri = CommonUtils.getFileUri(captureFile, this);
            // From API 24 the grant flags let the receiving camera app read and write the output
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        }
        // Value 1 requests the high-quality capture setting.
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Launches only if some app handles the intent; otherwise the tap does nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 13);
        }
    }


    /**
     * Returns a path only; the file is not created here. The name is VID_ plus a yyyyMMdd_HHmmss
     * stamp plus .mp4, and Locale.US keeps the digits ASCII whatever the device locale. It returns
     * null when the directory is missing and cannot be made.
     */
    private File createVideoFile() {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;

        File dir = MyApp.cameraDirectory;
        if (!dir.exists() && !dir.mkdirs()) return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = dateFormat.format(new Date());
        String fileName = "VID_" + timeStamp + ".mp4";
        return new File(dir, fileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Browser result: the "extra_files" list is used when present. Otherwise the data URI is
        // turned into a path and kept only if that file exists; when both are empty, nothing is
        // sent.
        if (requestCode == 10) {
            if (data != null) {
                ArrayList<String> pickedFiles = data.getStringArrayListExtra("extra_files");
                if (pickedFiles == null || pickedFiles.isEmpty()) {
                    pickedFiles = new ArrayList<>();
                    String filePath = FileUtils.getPathFromUri(VideoGallery.this, data.getData());
                    if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                        pickedFiles.add(filePath);
                    }
                }
                if (!pickedFiles.isEmpty()) {
                    returnFiles(pickedFiles.toArray(new String[0]));
                }
            }
        } else if (requestCode == 11) {
            // A denied listing permission closes the gallery, since it has nothing to show.
            if (resultCode == RESULT_OK) {
                //load in background
                getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
            } else {
                CommonUtils.showToast(getApplicationContext(), getString(R.string.permission_storage_not_granted), true);
                finish();
            }
        } else if (requestCode == 12) {
            // A denied pick permission only shows a toast; the gallery stays open.
            if (resultCode == RESULT_OK) {
                pickFile();
            } else {
                CommonUtils.showToast(getApplicationContext(), getString(R.string.permission_storage_not_granted), true);
            }
        } else if (requestCode == 13) {
            // Capture result: captureFile is preferred, with the returned data URI as a fallback.
            // A cancelled capture is ignored.
            if (resultCode == RESULT_OK) {
                if (captureFile != null) {
                    returnFiles(captureFile.getAbsolutePath());
                } else if (data != null) {
                    String path = FileUtils.getPathFromUri(VideoGallery.this, data.getData());
                    if (!TextUtils.isEmpty(path)) {
                        returnFiles(path);
                    }
                }
            }
        }
    }

    /**
     * Spinner adapter with one layout for the closed header and another for drop-down rows; both
     * show the bucket title in text1. Resource 0 is passed to super because both view methods are
     * overridden.
     */
    private class BucketAdapter extends ArrayAdapter<FileEntry> {

        private LayoutInflater inflater;

        private BucketAdapter(Context context, List<FileEntry> buckets) {
            super(context, 0, 0, buckets);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when one is given and inflates only when there is none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.toolbar_spinner_header_item, parent, false);
            }

            TextView txtView = convertView.findViewById(android.R.id.text1);
            FileEntry item = getItem(position);
            if (item != null && txtView != null) {
                txtView.setText(item.title);
            }
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.toolbar_spinner_drop_down_item, parent, false);
            }

            TextView txtView = convertView.findViewById(android.R.id.text1);
            FileEntry item = getItem(position);
            if (item != null && txtView != null) {
                txtView.setText(item.title);
            }
            return convertView;
        }
    }
}
