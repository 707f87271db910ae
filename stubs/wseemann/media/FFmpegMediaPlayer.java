/*
 * Stand-in for the FFmpegMediaPlayer library, whose Android build carries native FFmpeg libraries
 * that can't load on a JVM. It opens the stream over HTTP and reads it while playing, dropping the
 * bytes: there is no audio device here. A stream it can't open or read goes to the error listener.
 */
package wseemann.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FFmpegMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private Map<String, String> headers;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private volatile HttpURLConnection connection;
    private boolean playing;
    private boolean released;

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.url = uri.toString();
        this.headers = headers;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Opens the stream on a background thread; the prepared call comes on the main looper. */
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isReleased() && onPreparedListener != null) {
                                onPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                            }
                        }
                    });
                    byte[] buffer = new byte[4096];
                    while (awaitPlaying() && in.read(buffer) != -1) {
                    }
                    connection.disconnect();
                } catch (IOException | InterruptedException e) {
                    if (!isReleased()) {
                        Log.e("FFmpegMediaPlayer", "cannot play " + url, e);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isReleased() && onErrorListener != null) {
                                    onErrorListener.onError(FFmpegMediaPlayer.this, 1, 0);
                                }
                            }
                        });
                    }
                }
            }
        }, "FFmpegMediaPlayer").start();
    }

    private synchronized boolean awaitPlaying() throws InterruptedException {
        while (!playing && !released) {
            wait();
        }
        return !released;
    }

    private synchronized boolean isReleased() {
        return released;
    }

    public synchronized void start() {
        playing = true;
        notifyAll();
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * The library also frees its native FFmpeg player on release. This one has no native part, so
     * release only ends the reading thread and drops the connection.
     */
    public void release() {
        synchronized (this) {
            released = true;
            playing = false;
            notifyAll();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }
}
