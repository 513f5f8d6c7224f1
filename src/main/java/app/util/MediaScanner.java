/*
 * Asks the media scanner to index one file as video, then notifies content observers of the
 * resulting URI. scanMedia creates a ScanClient, which connects at once. Its connected callback
 * starts the scan. Its completion callback notifies observers, or retries through the static
 * scanFile when no URI came back, and then disconnects.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class MediaScanner {
    public static void scanMedia(Context context, String str) {
        new ScanClient(str, context);
    }

    private static final class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        public final Context context;
        private final MediaScannerConnection connection;
        private final String filePath;

        ScanClient(String str, Context context) {
            this.filePath = str;
            this.context = context;
            // Because the constructor connects, creating the object is enough to start the whole
            // scan.
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        private void notifyMediaChanged(String str, Uri uri) {
            if (uri != null) {
                try {
                    this.context.getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, e.toString());
                    }
                }
            }
        }

        public void onMediaScannerConnected() {
            this.connection.scanFile(this.filePath, "video/*");
        }

        public void onScanCompleted(String str, Uri uri) {
            if (uri != null) {
                try {
                    this.context.getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, e.toString());
                    }
                }
            } else {
                // Retry with the static scanner and notify once it finishes
                MediaScannerConnection.scanFile(this.context, new String[]{this.filePath}, null, (scannedPath, scannedUri) -> notifyMediaChanged(scannedPath, scannedUri));
            }
            // The connection is closed even when a retry was queued, because the retry runs
            // through its own static call and does not use this connection.
            this.connection.disconnect();
        }
    }
}
