/* Stand-in for ExoPlayer 2.x (not served by the registry): file and content uris through the
   ContentResolver, everything else through the given HTTP factory. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory httpFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory httpFactory) {
        this.context = context.getApplicationContext();
        this.httpFactory = httpFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource http;
            private InputStream stream;

            @Override
            public long open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                if (scheme == null || "file".equals(scheme) || "content".equals(scheme)) {
                    stream = context.getContentResolver().openInputStream(scheme == null ? Uri.parse("file://" + uri) : uri);
                    return -1;
                }
                http = httpFactory.createDataSource();
                return http.open(uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return http != null ? http.read(buffer, offset, length) : stream.read(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                if (http != null) http.close();
                if (stream != null) stream.close();
            }
        };
    }
}
