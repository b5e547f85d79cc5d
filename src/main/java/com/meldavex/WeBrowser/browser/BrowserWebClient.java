/*
 * Connects a WeBrowser activity's WebView to the rest of the app. When a page starts, the status
 * text is cleared and the progress dialog is shown. When it finishes, control goes to
 * WeBrowser.onPageLoaded, and load errors show a toast and stop loading. Link clicks are never
 * loaded by the WebView itself: mail, SMS and phone links are handed to other apps, http(s) links
 * are loaded only after a background status check, and anything else is refused. Downloads are
 * saved on a worker thread through browser.downloader, then opened with a VIEW intent on the UI
 * thread.
 */
package com.meldavex.WeBrowser.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;

final class BrowserWebClient
extends WebViewClient
implements DownloadListener
{
	/**
	 * Activity whose views, downloader, progress dialog and loading state every callback here
	 * reads or changes.
	 */
	final WeBrowser browser;

	BrowserWebClient(WeBrowser weBrowser)
	{
		browser = weBrowser;
	}

	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		System.out.println("WeBrowser onDownloadStart: " + url);
		// The cookie is read here, before the worker thread starts, so the download request
		// carries the WebView's session for that URL.
		String cookie = CookieManager.getInstance().getCookie(url);
		
		String name = WeBrowser.guessFileName(url, contentDisposition, mimetype);
		// Percent escapes in the guessed name are decoded, e.g. "a%20b.pdf" becomes "a b.pdf", so
		// the extension test below sees the plain name.
		name = URLDecoder.decode(name);
		
		// The first extension found anywhere after the first character wins, and it replaces the
		// server's type; "report.docx" matches ".doc" and "t.xlsx" matches ".xls". A name with
		// none of these keeps the type the server sent.
		if (name.indexOf(".doc") > 0) {
			mimetype = "application/msword";
		} else if (name.indexOf(".xls") > 0) {
			mimetype = "application/vnd.ms-excel";
		} else if (name.indexOf(".ppt") > 0) {
			mimetype = "application/vnd.ms-powerpoint";
		} else if (name.indexOf(".pdf") > 0) {
			mimetype = "application/pdf";
		} else if (name.indexOf(".txt") > 0) {
			mimetype = "text/plain";
		} else if (name.indexOf(".html") > 0) {
			mimetype = "text/html";
		} else if (name.indexOf(".jpg") > 0) {
			mimetype = "image/jpeg";
		} else if (name.indexOf(".png") > 0) {
			mimetype = "image/png";
		} else if (name.indexOf(".gif") > 0) {
			mimetype = "image/gif";
		}
		
		System.out.println("onDownloadStart:" + url + ":" + userAgent + ":"
				+ contentDisposition + ":" + mimetype + ":" + contentLength);

		name = WeBrowser.cleanFileName(name);

		// Final copies so the anonymous thread and runnable can capture the chosen name and type.
		final String fileName = name;
		final String fileType = mimetype;
		// The download runs in the background; its result is shown on the UI thread
		new Thread()
		{
			public void run()
			{
				// This call blocks on the network. Under FileSaver the file lands in "WeBrowser/"
				// below the external storage root, and a null result means nothing was saved.
				final File file = BrowserWebClient.this.browser.downloader.download(url, "WeBrowser/", fileName, cookie, userAgent);
				// The message or the viewer activity must be started on the UI thread, so the
				// result is posted back there.
				BrowserWebClient.this.browser.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (file == null) 
						{
							BrowserWebClient.this.browser.showMessage("下载失败：无法保存文件，可能因为没有存储介质或权限。请关闭程序重新启动再试");
						} 
						else
						{
							try
							{
								Intent viewIntent = new Intent("android.intent.action.VIEW");
								// The file is opened with the type picked from the extension
								// above. If no installed app accepts it, the exception is caught
								// and the user is shown the file name.
								viewIntent.setDataAndType(Uri.fromFile(file), fileType);
								BrowserWebClient.this.browser.startActivity(viewIntent);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								BrowserWebClient.this.browser.showMessage("您的手机无法打开该类型的文件：" + fileName);
							}
						}
					}
				});
			}
		}.start();
	}

	public final void onPageFinished(WebView view, String url)
	{
		Log.d("AAAAAAAAAA", "onPageFinished: " + url);
		WeBrowser.onPageLoaded(this.browser);
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.d("AAAAAAAAAA", "onPageStarted: " + url);

		// Clearing the status text first keeps text from the previous page off screen.
		// ProgressChromeClient then fills the dialog with the percentage.
		this.browser.statusText.setText("");
		this.browser.progressDialog.show();
	}

	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.d("AAAAAAAAAA", "onReceivedError: " + failingUrl);

		Toast.makeText(this.browser, "加载错误 ！", Toast.LENGTH_LONG).show();
		this.browser.stopLoading();
	}

	/**
	 * Always returns true, so the WebView never follows a link on its own; each branch either
	 * starts another app or loads the URL itself.
	 */
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("AAAAAAAAAA", "shouldOverrideUrlLoading 2: " + url);

		if (url.startsWith("mailto:"))
		{
			String address = url.replaceFirst("mailto:", "").trim();

			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("plain/text").putExtra("android.intent.extra.EMAIL", new String[] { address });
			openApp(sendIntent);
		}
		else if ((url.startsWith("smsto:")) || (url.startsWith("sms:")))
		{
			Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse(url));
			openApp(smsIntent);
		}
		else if (url.startsWith("tel:"))
		{
			Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse(url));
			openApp(dialIntent);

		}
		else if (url.startsWith("http"))
		{
			// The status check runs in the background: 200 loads the link, any other is refused
			new Thread()
			{
				public void run()
				{
					// WeBrowser.getRespStatus does network work, so it stays off the UI thread.
					// view.loadUrl must run on the UI thread, which is why the result is posted
					// back. A link starting with "http" also covers https.
					final int status = WeBrowser.getRespStatus(url);
					BrowserWebClient.this.browser.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (status == 200)
							{
								Log.d("AAAAAAAAAA", "getRespStatus 200");
								view.loadUrl(url);
							}
							else
							{
								Toast.makeText(BrowserWebClient.this.browser, "加载失败 ！", Toast.LENGTH_LONG).show();
								BrowserWebClient.this.browser.stopLoading();
							}
						}
					});
				}
			}.start();
		}
		else
		{
			// Schemes other than mailto, sms, smsto, tel and http(s) are refused and loading is
			// stopped.
			Toast.makeText(this.browser, "加载失败 ！", Toast.LENGTH_LONG).show();
			this.browser.stopLoading();
		}
		return true;
	}

	// Opens the app for a link; a device without one says the link failed
	private void openApp(Intent intent)
	{
		try
		{
			this.browser.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this.browser, "加载失败 ！", Toast.LENGTH_LONG).show();
		}
	}
}
