/*
 * Connects on a background thread by asking url/connect with the URL-encoded name and the given
 * headers. A 200 answer makes this manager the uploader's sender, asks the uploader to upload, and
 * releases the networkReady latch. After that, send() posts each batch's lines to url/events.
 * Every finished attempt reports its outcome to the Notifier.connectResult observers first and
 * then to the listener, if one was given.
 */
package com.tapjoy.internal;

import android.content.Context;

import com.tapjoy.TJConnectListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

// The program's connection to the ad/analytics server at url: connects over HTTP and, once
// connected, sends the app's stored events there.
public final class HttpConnectManager extends ConnectManager implements EventSender {
        private final String url;
        private final EventUploader uploader;

        public HttpConnectManager(String url, EventUploader uploader) {
                this.url = url;
                this.uploader = uploader;
        }

        // Refuses an empty name; otherwise asks the server on a thread of its own, since connect()
        // holds its lock around this call and sets the state once it returns.
        @Override
        public boolean doConnect(Context context, final String name, final Hashtable headers, final TJConnectListener listener) {
                if (name == null || name.isEmpty()) {
                        return false;
                }
                // Stored for NetworkState.isConnected(), which answers false until some connect
                // attempt has set a context.
                NetworkState.context = context;
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                boolean connected = false;
                                try {
                                        // The name is encoded as UTF-8 form data, so a name such
                                        // as "a b" goes out as name=a+b.
                                        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/connect?name=" + URLEncoder.encode(name, "UTF-8")).openConnection();
                                        if (headers != null) {
                                                for (Object header : headers.entrySet()) {
                                                        Map.Entry entry = (Map.Entry) header;
                                                        // The Hashtable is raw, so keys and values are
                                                        // turned into header strings with String.valueOf
                                                        // rather than cast.
                                                        connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                                                }
                                        }
                                        // Only a 200 answer counts; any other code, or an
                                        // IOException caught below, leaves connected false.
                                        connected = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                                        connection.disconnect();
                                } catch (IOException ex) {
                                }
                                if (connected) {
                                        // The latch starts at one, so the first success releases
                                        // every waiter, and counting down after a later success
                                        // changes nothing.
                                        Signals.networkReady.countDown();
                                        // Set before requestUpload() so that the upload it starts
                                        // already has this manager to send through.
                                        uploader.sender = HttpConnectManager.this;
                                        uploader.requestUpload();
                                }
                                // Observers hear the result before the listener does, and both
                                // hear it on this background thread, not on the caller's.
                                Notifier.connectResult.notifyObservers(connected);
                                if (listener != null) {
                                        if (connected)
                                                listener.onConnectSuccess();
                                        else
                                                listener.onConnectFailure();
                                }
                        }
                }).start();
                // True only means an attempt has started; its outcome arrives later through the
                // listener and the observers.
                return true;
        }

        @Override
        public void send(EventBatch batch) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url + "/events").openConnection();
                connection.setDoOutput(true);
                // The body is the batch's lines in UTF-8, and closing the stream before reading
                // the response code completes the request.
                try (OutputStream out = connection.getOutputStream()) {
                        out.write(batch.lines.toString().getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Any answer but 200 is thrown as an IOException, which tells the caller the batch
                // was not delivered.
                if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("The server answered " + code);
                }
        }
}
