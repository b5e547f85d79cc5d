/*
 * Off the main thread, compares the integer on the first line of the host's /version page with the
 * installed versionCode, stores the verdict and reports it by message 1002, or 1003 on any
 * failure.
 */
package com.meldavex.WeBrowser.browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

final class UpdateCheckTask
	implements Runnable
{
	final WeBrowser browser;

	UpdateCheckTask(WeBrowser browser)
	{
		this.browser = browser;
	}

	public final void run()
	{
		try
		{
			URL url = new URL("http://" + this.browser.host + "/version");
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			int version = Integer.parseInt(reader.readLine().trim());
			reader.close();

			int current = this.browser.getPackageManager().getPackageInfo(this.browser.getPackageName(), 0).versionCode;
			// For example, a reply of "2\n" trims to 2; against an installed versionCode of 1 that
			// gives true, and against 2 it gives false.
			this.browser.updateAvailable = version > current;
			this.browser.handler.sendEmptyMessage(1002);
		}
		catch (Exception e)
		{
			this.browser.handler.sendEmptyMessage(1003);
		}
	}
}
