/*
 * Positive button listener: shows a short toast saying the download is running and installation
 * follows, then calls browser.downloadUpdate.
 */
package com.meldavex.WeBrowser.browser;

import android.content.DialogInterface;
import android.widget.Toast;

final class DownloadConfirmListener implements DialogInterface.OnClickListener
{
  final WeBrowser browser;

  DownloadConfirmListener(WeBrowser browser)
{
    this.browser = browser;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    Toast.makeText(this.browser, "下载中...,完成后开始安装", Toast.LENGTH_SHORT).show();

    this.browser.downloadUpdate();
  }
}
