package cysania.android.activities;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.receiver.DownloadCompleteReceiver;
import app.util.AppHelper;

/**
 * Abstract class that can be inherited by other activities to automatically register and unregister
 * the broadcast receiver
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate, which always runs before onStart, so it is never null when registered.
     * Subclasses must call super.onCreate.
     */
    DownloadCompleteReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceiver = new DownloadCompleteReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(AppHelper.TAG, " onPause() BaseActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so ACTION_DOWNLOAD_COMPLETE broadcasts are received
        // only while the activity is visible.
        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(
                broadcastReceiver, new IntentFilter(AppHelper.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(broadcastReceiver);
    }
}
