/*
 * Runnable that finishes the browser activity and then ends the whole process with System.exit(0).
 */
package com.meldavex.WeBrowser.browser;

final class ExitTask implements Runnable
{
  final WeBrowser browser;

  ExitTask(WeBrowser browser)
  {
    this.browser = browser;
  }

  public final void run()
  {
    this.browser.finish();
    System.exit(0);
  }
}
