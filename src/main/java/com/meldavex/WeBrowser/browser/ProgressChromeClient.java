/*
 * Turns WebView progress into UI feedback: the window title shows the loading string, the window
 * progress bar is scaled, and the progress dialog shows the percentage. At 100 it calls
 * WeBrowser.onPageLoaded.
 */
package com.meldavex.WeBrowser.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient
{
	final WeBrowser browser;

	ProgressChromeClient(WeBrowser browser)
	{
		this.browser = browser;
	}

	public final void onProgressChanged(WebView view, int progress)
	{
		this.browser.activity.setTitle(R.string.net_loading);
		if (progress == 100)
		{
			WeBrowser.onPageLoaded(this.browser);
		}
		// Activity progress runs from 0 to 10000, so 45% becomes 4500.
		this.browser.activity.setProgress(progress * 100);
		
		if (progress != 100) {
			this.browser.progressDialog.setMessage("加载中 (" + progress + "%)");
		}
	}

	public final void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		// Grants twice the space requested, e.g. a request for 5 MB raises the quota to 10 MB.
		quotaUpdater.updateQuota(spaceNeeded * 2L);
	}
}
