/*
 * Handles browser messages on the handler's thread. 1001 marks the browser ready and 1004 animates
 * the splash screen away. 1005 clears exitPending, and 1002 continues startup. 1003 shows an
 * update download failure naming the host, then also continues startup. 404 shows a load failure,
 * and 200 loads the URL that UrlCheckTask stored under "openurl".
 */
package com.meldavex.WeBrowser.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

final class WeBrowserHandler extends Handler
{
	final WeBrowser browser;

	WeBrowserHandler(WeBrowser browser)
	{
		this.browser = browser;
	}

	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		case 1001:
			this.browser.ready = true;
			break;
		case 1004:
			// With no splash animation set, the splash stays visible and onSplashHidden is not
			// called.
			if (this.browser.splashAnimation != null)
			{
				LinearLayout splashLayout = (LinearLayout)this.browser.findViewById(R.id.splashscreen);
				splashLayout.startAnimation(this.browser.splashAnimation);
				// GONE is set right after the animation starts, and onSplashHidden follows at once
				// rather than when the animation ends.
				splashLayout.setVisibility(View.GONE);

				WeBrowser.onSplashHidden(this.browser);
			}
			break;
		case 1005:
			this.browser.exitPending = false;
			break;
		case 1002:
			WeBrowser.continueStartup();
			break;
		case 1003:
		{
			Toast.makeText(this.browser.getApplicationContext(), "下载新版本失败:" + this.browser.host, Toast.LENGTH_LONG).show();
			WeBrowser.continueStartup();
			break;
		}
		case 404:
			Toast.makeText(this.browser, "加载失败 ！", Toast.LENGTH_LONG).show();
			break;
		case 200:
		{
			Bundle bundle = msg.getData();
			String openurl = bundle.getString("openurl");
			// Runs on the handler's thread, so a URL checked in the background is loaded there
			// rather than on the worker.
			this.browser.webView.loadUrl(openurl);
			break;
		}
		default:
		}
	}
}
