/*
 * Dialog button listener that keeps a browser reference but takes no action on click beyond the
 * dialog's default behaviour.
 */
package com.meldavex.WeBrowser.browser;

import android.content.DialogInterface;

final class DismissListener
  implements DialogInterface.OnClickListener
{
  final WeBrowser browser;

  DismissListener(WeBrowser browser)
  {
    this.browser = browser;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
