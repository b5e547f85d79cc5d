/*
 * Runnable that reloads the browser's current page when run.
 */
package com.meldavex.WeBrowser.browser;

final class ReloadTask
	implements Runnable
{
	final WeBrowser browser;

	ReloadTask(WeBrowser browser)
	{
		this.browser = browser;
	}

	public final void run()
	{
		this.browser.reload();
	}
}
