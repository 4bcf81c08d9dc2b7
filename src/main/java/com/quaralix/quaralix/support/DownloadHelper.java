/*
 * Hands file downloads to the system DownloadManager and reports their progress from its records.
 * setSourceURL must be called before download, which queues a request from that URL to an absolute
 * local path and returns the id that getProgress and cancel take. getAppDirectoryFile builds paths
 * inside a "quaralix" folder on external storage for use as destinations.
 */
package com.quaralix.quaralix.support;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.quaralix.quaralix.MainApp;

import java.io.File;

public class DownloadHelper {
    private static final String TAG = "CPF.DownloadHelper";
    private Context mContext;
    private DownloadManager dm;
    private Uri mUri;

    /**
     * Creates the "quaralix" folder under external storage if it is absent; the returned file
     * itself is not created.
     */
    public static File getAppDirectoryFile(String name) {
        File path = new File(Environment.getExternalStorageDirectory(), "quaralix");
        if (!path.exists()) {
            path.mkdir();
        }

        return new File(path, name);
    }

    /**
     * The DownloadManager is looked up once here and reused by download and cancel; getProgress is
     * static and fetches its own from the application context.
     */
    public DownloadHelper(Context context) {
        mContext = context;
        dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setSourceURL(String url) {
        this.mUri = Uri.parse(url);
    }

    public long download(String dst) {
        DownloadManager.Request request = new DownloadManager.Request(mUri);
        request.setDestinationUri(Uri.parse("file://" + dst));
        return dm.enqueue(request);
    }

    /**
     * Returns a percentage: 100 with no cursor or for a failed download, which ends as one done
     * does, 0 when the id is unknown. Doubles avoid integer division: 512 of 2048 bytes gives 25.
     */
    public static int getProgress(long downloadId) {
        DownloadManager dm = (DownloadManager) MainApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        // Filtering by a single id yields at most one row.
        Cursor cursor = dm.query(q);
        int progress = 100;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                double bytes_downloaded = cursor.getLong(cursor
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                double bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                boolean failed = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
                cursor.close();
                // The cursor is closed before the value is computed, since every needed column has
                // already been read.
                progress = failed ? 100 : (int) ((bytes_downloaded / bytes_total) * 100);
            } else {
                progress = 0;
                cursor.close();
            }
        }

        return progress;
    }

    public void cancel(long downloadId) {
        dm.remove(downloadId);
    }
}
