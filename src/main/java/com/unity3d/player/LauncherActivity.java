/*
 * On creation, builds the player and an event uploader over the app's files/events folder. It then
 * starts one connect to the server URL from the resources, with the connect name and empty
 * headers, and logs the outcome under its own tag.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tapjoy.TJConnectListener;
import com.tapjoy.internal.ConnectManager;
import com.tapjoy.internal.EventUploader;
import com.tapjoy.internal.HttpConnectManager;

import java.io.File;
import java.util.Hashtable;

public class LauncherActivity extends Activity {
        private static final String TAG = "LauncherActivity";

        UnityPlayer player;
        EventUploader uploader;
        ConnectManager connectManager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                player = new UnityPlayer();
                uploader = new EventUploader(new File(getFilesDir(), "events"));
                final String url = getString(R.string.server_url);
                // The uploader is handed to the manager so that a successful connect can make the
                // manager its sender.
                connectManager = new HttpConnectManager(url, uploader);
                connectManager.connect(this, getString(R.string.connect_name), new Hashtable(), new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                                // Runs on the connect thread, not the main thread, since
                                // HttpConnectManager calls listeners from the thread it starts.
                                Log.i(TAG, "Connected to " + url);
                        }

                        @Override
                        public void onConnectFailure() {
                                Log.w(TAG, "Could not connect to " + url + "; retrying");
                        }
                });
        }
}
