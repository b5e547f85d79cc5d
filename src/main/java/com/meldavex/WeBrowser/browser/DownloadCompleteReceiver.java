/*
 * Handles a download broadcast by querying DownloadManager for the single download the browser
 * tracks in downloadId. If that download finished successfully, its local URI is turned into a
 * File and handed to browser.install.
 */
package com.meldavex.WeBrowser.browser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

final class DownloadCompleteReceiver
  extends BroadcastReceiver
{
  final WeBrowser browser;

  DownloadCompleteReceiver(WeBrowser browser)
  {
    this.browser = browser;
  }

  public final void onReceive(Context context, Intent intent)
  {
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(this.browser.downloadId);
    Cursor cursor = this.browser.downloadManager.query(query);

    // An empty cursor (unknown id) or any status other than successful skips install. The cursor
    // is closed in both cases.
    if (cursor.moveToFirst()
        && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
    {
      	String dbPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
      	File file = new File(Uri.parse(dbPath).getPath());
      	
      	this.browser.install(file);
    }
    cursor.close();
  }
}
