/*
 * Each call starts a new thread that runs the GET synchronously on one shared OkHttpClient, and
 * the handler then processes the reply on its own looper's thread. The message id lets one handler
 * tell replies apart, and callers choose text or image only by which public method they call.
 */
package util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GETs a URL off the main thread and hands the reply to the handler as message `what`: text
 * under "result", image bytes under "imgdata". Text is decoded as the reply's charset names, else
 * as HTTP's default ISO-8859-1 (the login handler recovers UTF-8 names from that). A failed
 * request sends no message.
 */
public class HttpRequester {

    private static final OkHttpClient client = new OkHttpClient();

    public static void requestText(Handler handler, String url, int what) {
        request(handler, url, what, false);
    }

    public static void requestImage(Handler handler, String url, int what) {
        request(handler, url, what, true);
    }

    private static void request(Handler handler, String url, int what, boolean image) {
        new Thread(() -> {
            // try-with-resources closes the response and releases its connection whether or not
            // reading succeeded.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                Bundle data = new Bundle();
                if (image) {
                    data.putByteArray("imgdata", response.body().bytes());
                } else {
                    MediaType type = response.body().contentType();
                    // charset(default) returns the default when Content-Type has no charset
                    // parameter: text/html gives ISO-8859-1, while text/html; charset=utf-8 gives
                    // UTF-8.
                    Charset charset = type == null ? StandardCharsets.ISO_8859_1 : type.charset(StandardCharsets.ISO_8859_1);
                    // bytes() reads the whole body into memory before decoding.
                    data.putString("result", new String(response.body().bytes(), charset));
                }
                // Handler.sendMessage may be called from this worker thread, and the message is
                // processed on the handler's thread.
                Message message = handler.obtainMessage(what);
                message.setData(data);
                handler.sendMessage(message);
            } catch (IOException e) {
                // No status check is made, so an HTTP error reply still reaches the handler with
                // its body; only I/O failures land here, are logged, and the caller hears nothing.
                Log.e("HttpRequester", "request failed: " + url, e);
            }
        }).start();
    }
}
