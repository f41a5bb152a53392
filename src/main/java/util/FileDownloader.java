/*
 * Keeps one process-wide downloader whose single OkHttpClient runs every request asynchronously.
 * download enqueues a GET, and the listener is then called from OkHttp's callback thread, not the
 * caller's, so UI code must post back itself. The body is streamed in 8 KB chunks to the target
 * file, progress is reported after each chunk, and the call ends in either success or failure.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL into dir/fileName on OkHttp's background thread, reporting progress in percent,
 * then the saved file or the failure. A failed download leaves no file behind.
 */
public class FileDownloader {

    /**
     * Created lazily in the synchronized getInstance, so concurrent first calls still share one
     * instance and one connection pool.
     */
    private static FileDownloader instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    public void download(String url, String dir, String fileName, DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Built before the try so that the catch can delete a partly written file.
                File file = new File(dir, fileName);
                try {
                    // A non-2xx reply takes the same failure path as a network error, so a 404
                    // reaches onDownloadFailed with its code and URL.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    // The result of mkdirs is ignored, so a directory that cannot be made shows up
                    // as the FileOutputStream's IOException.
                    new File(dir).mkdirs();
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported at all.
                    long total = response.body().contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // The long product is taken before dividing, so small chunks are
                                // not lost to integer division: 4096 of 8192 bytes gives 50. The
                                // same percent can repeat across chunks.
                                listener.onDownloading((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    // Any I/O error after the file was opened removes the partial file before the
                    // listener hears of it.
                    file.delete();
                    listener.onDownloadFailed(e);
                } finally {
                    // Closing in finally releases the connection on every path, failures included.
                    response.close();
                }
            }
        });
    }

    public interface DownloadListener {
        void onDownloading(int progress);

        void onDownloadFailed(Exception e);

        void onDownloadSuccess(File file);
    }
}
