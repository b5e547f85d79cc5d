/*
 * Runnable that checks a URL's status off the UI thread and reports to browser.handler. A 404
 * gives what 404; any other status gives what 200 with the URL under "openurl", which
 * WeBrowserHandler then loads.
 */
package com.meldavex.WeBrowser.browser;

import android.os.Bundle;
import android.os.Message;

final class UrlCheckTask
	implements Runnable
{
	final WeBrowser browser;
	final String url;

	UrlCheckTask(WeBrowser browser, String url)
	{
		this.browser = browser;
		this.url = url;
	}

	public final void run()
	{
		Message msg = new Message();
		if (WeBrowser.getRespStatus(this.url) == 404)
		{
			msg.what = 404;
		}
		else
		{
			Bundle data = new Bundle();
			data.putString("openurl", this.url);
			msg.setData(data);
			msg.what = 200;
		}

		this.browser.handler.sendMessage(msg);
	}
}
