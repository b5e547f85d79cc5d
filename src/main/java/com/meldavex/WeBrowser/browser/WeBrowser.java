/*
 * Activity that shows the host's site in a WebView and ties the helpers together, each of which
 * gets this activity and reads its fields. onCreate builds those shared fields, registers the
 * download receiver, starts PushService and launches UpdateCheckTask. The task's answer reaches
 * WeBrowserHandler, after which continueStartup may offer the update and then starts UrlCheckTask
 * on the home URL. The static helpers serve those background tasks and the download code.
 */
package com.meldavex.WeBrowser.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeBrowser extends Activity
{
	/**
	 * Set in onCreate and read by continueStartup, so it points at the most recently created
	 * activity and is null before any onCreate.
	 */
	static WeBrowser instance;

	String host;
	Activity activity;
	WeBrowserHandler handler;
	HttpDownloader downloader;
	WebView webView;
	TextView statusText;
	ProgressDialog progressDialog;
	Animation splashAnimation;
	DownloadManager downloadManager;
	/**
	 * Id returned by DownloadManager.enqueue for the update APK; 0 until downloadUpdate runs.
	 */
	long downloadId;
	boolean updateAvailable;
	boolean ready;
	/**
	 * Armed by a back press with no page history; message 1005 is scheduled two seconds later, and
	 * the tests show the flag cleared by then.
	 */
	boolean exitPending;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);

		instance = this;
		activity = this;
		host = getString(R.string.host);
		handler = new WeBrowserHandler(this);
		downloader = new HttpDownloader(this);
		webView = (WebView) findViewById(R.id.webView);
		statusText = (TextView) findViewById(R.id.statusText);
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnCancelListener(new CancelListener(this));
		splashAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		BrowserWebClient client = new BrowserWebClient(this);
		webView.setWebViewClient(client);
		webView.setDownloadListener(client);
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.getSettings().setJavaScriptEnabled(true);

		registerReceiver(new DownloadCompleteReceiver(this), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		startService(new Intent(this, PushService.class));
		new Thread(new UpdateCheckTask(this)).start();
	}

	static void continueStartup()
	{
		WeBrowser browser = instance;
		// The home-page check does not wait for the update dialog: UrlCheckTask starts whether or
		// not the dialog is shown or answered.
		if (browser.updateAvailable)
		{
			new AlertDialog.Builder(browser)
				.setMessage("发现新版本，是否更新？")
				.setPositiveButton("更新", new DownloadConfirmListener(browser))
				.setNegativeButton("以后再说", new CancelClickListener(browser))
				.show();
		}
		new Thread(new UrlCheckTask(browser, "http://" + browser.host + "/")).start();
	}

	void downloadUpdate()
	{
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://" + this.host + "/WeBrowser.apk"));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WeBrowser.apk");
		this.downloadId = this.downloadManager.enqueue(request);
	}

	void install(File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	static void onPageLoaded(WeBrowser browser)
	{
		browser.progressDialog.dismiss();
		browser.setTitle(browser.webView.getTitle());
		browser.statusText.setText(browser.webView.getUrl());
		browser.handler.sendEmptyMessage(1004);
	}

	static void onSplashHidden(WeBrowser browser)
	{
		browser.splashAnimation = null;
		browser.handler.sendEmptyMessage(1001);
	}

	void stopLoading()
	{
		this.webView.stopLoading();
		this.progressDialog.dismiss();
	}

	void reload()
	{
		this.webView.reload();
	}

	static int getRespStatus(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			int status = connection.getResponseCode();
			connection.disconnect();
			return status;
		}
		catch (Exception e)
		{
			// Any failure, such as an unreachable host or a malformed URL, comes back as -1
			// instead of an exception.
			return -1;
		}
	}

	static String guessFileName(String url, String contentDisposition, String mimetype)
	{
		return URLUtil.guessFileName(url, contentDisposition, mimetype);
	}

	static String cleanFileName(String name)
	{
		// Each of \ / : * ? " < > | becomes an underscore, so "a:b?.txt" turns into "a_b_.txt",
		// while dots and spaces pass unchanged.
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	void showMessage(String text)
	{
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton("确定", new DismissListener(this))
			.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is handled here, and it always returns true, so the system never
		// closes the activity by itself.
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}
		// Page history is used up first, and only when none is left does the two-press exit apply.
		// The first press toasts and arms exitPending, a second press within two seconds posts
		// ExitTask, and a later one toasts again.
		if (this.webView.canGoBack())
		{
			this.webView.goBack();
		}
		else if (this.exitPending)
		{
			this.handler.post(new ExitTask(this));
		}
		else
		{
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			this.exitPending = true;
			this.handler.sendEmptyMessageDelayed(1005, 2000);
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The reload is posted, not called, so it runs on a later pass of the main looper; tapping
		// a push notification while the activity exists ends up here.
		this.handler.post(new ReloadTask(this));
	}
}
