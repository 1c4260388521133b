package streamloader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a String model, a file path or a Uri, as an InputStream through the ContentResolver.
 */
public class StringStreamLoader implements ModelLoader<String, InputStream> {

    private final Context context;

    public StringStreamLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(final String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new DataFetcher<InputStream>() {
            private InputStream stream;

            @Override
            public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                Uri uri = model.startsWith("/") ? Uri.fromFile(new File(model)) : Uri.parse(model);
                try {
                    stream = context.getContentResolver().openInputStream(uri);
                    callback.onDataReady(stream);
                } catch (Exception e) {
                    callback.onLoadFailed(e);
                }
            }

            @Override
            public void cleanup() {
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
            }

            @Override
            public void cancel() {
            }

            @Override
            public Class<InputStream> getDataClass() {
                return InputStream.class;
            }

            @Override
            public DataSource getDataSource() {
                return DataSource.LOCAL;
            }
        });
    }

    @Override
    public boolean handles(String model) {
        return true;
    }
}
