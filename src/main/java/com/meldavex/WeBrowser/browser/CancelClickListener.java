/*
 * Dialog button listener that holds the browser but does nothing on click, leaving the dialog's
 * own handling unchanged.
 */
package com.meldavex.WeBrowser.browser;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  final WeBrowser browser;

  CancelClickListener(WeBrowser browser)
  {
    this.browser = browser;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
