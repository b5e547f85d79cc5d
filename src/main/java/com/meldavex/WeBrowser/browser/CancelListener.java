/*
 * Stops the browser's page loading whenever the dialog it is attached to is cancelled, for example
 * with the back key.
 */
package com.meldavex.WeBrowser.browser;

import android.content.DialogInterface;

final class CancelListener
  implements DialogInterface.OnCancelListener
{
  final WeBrowser browser;

  CancelListener(WeBrowser browser)
  {
    this.browser = browser;
  }

  public final void onCancel(DialogInterface dialog)
  {
    this.browser.stopLoading();
  }
}
