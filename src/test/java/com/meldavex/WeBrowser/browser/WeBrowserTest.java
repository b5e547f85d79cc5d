/*
 * Robolectric tests that run WeBrowser and PushService against a real HttpServer on port 80, with
 * this class answering every request, so the app's localhost host reaches it. Background threads
 * really run, and await pumps the main looper until their posted results arrive. Each test starts
 * a fresh activity through start, which waits for the home-page load that ends startup.
 */
package com.meldavex.WeBrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeBrowserTest implements HttpHandler
{
	private HttpServer server;
	/**
	 * Cookie header of the latest request, null when none was sent; the download test uses it to
	 * see which requests carried the site cookie.
	 */
	private String cookie;

	@Before
	public void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", this);
		server.start();
	}

	@After
	public void close()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException
	{
		String path = exchange.getRequestURI().getPath();
		// /version answers 2, which the app treats as newer than the installed build, so the
		// update dialog appears; every other path gets the five bytes "hello".
		byte[] body = path.equals("/version") ? "2\n".getBytes() : "hello".getBytes();
		cookie = exchange.getRequestHeaders().getFirst("Cookie");
		// Paths containing "missing" get 404. For "broken", a length of 0 makes HttpServer use
		// chunked encoding, so the body can go out without a final chunk.
		exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("broken") ? 0 : body.length);
		exchange.getResponseBody().write(body);
		if (path.contains("broken"))
		{
			exchange.getResponseBody().flush();
			// Throwing instead of closing leaves the chunked body unfinished and drops the
			// connection, so the client sees a truncated download rather than a clean end.
			throw new java.io.IOException("connection dropped");
		}
		exchange.close();
	}

	// Lets the background threads work and runs what they post, until done
	private static void await(BooleanSupplier done) throws Exception
	{
		// Runs at most 100 rounds of 50 ms, about five seconds, and returns quietly on timeout;
		// the assertion that follows then reports the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static WeBrowser start(ActivityController<WeBrowser> controller) throws Exception
	{
		WeBrowser browser = controller.setup().get();
		// setup runs create, start and resume, but startup ends only once UpdateCheckTask and
		// UrlCheckTask have answered, so the first loaded URL marks its end.
		await(() -> shadowOf(browser.webView).getLastLoadedUrl() != null);
		return browser;
	}

	private static WeBrowser start() throws Exception
	{
		return start(Robolectric.buildActivity(WeBrowser.class));
	}

	@Test
	public void startOffersUpdateAndLoadsHome() throws Exception
	{
		WeBrowser browser = start();
		// Robolectric records the startService call from onCreate without running the service.
		assertEquals(PushService.class.getName(), shadowOf(browser).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("http://localhost/", shadowOf(browser.webView).getLastLoadedUrl());
	}

	@Test
	public void startWithoutServerToastsAndGoesOn() throws Exception
	{
		server.stop(0);
		WeBrowser browser = start();
		// With the server stopped, the version request fails, so the failure toast replaces the
		// update dialog and the home page still loads.
		assertEquals("下载新版本失败:localhost", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("http://localhost/", shadowOf(browser.webView).getLastLoadedUrl());
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception
	{
		WeBrowser browser = start();
		// Answering yes runs downloadUpdate, whose request is then found again by the stored
		// downloadId.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadManager.Request request = shadowOf(browser.downloadManager).getRequest(browser.downloadId);
		assertEquals("http://localhost/WeBrowser.apk", shadowOf(request).getUri().toString());

		// Marking the request successful and broadcasting completion drives the receiver
		// registered in onCreate into install.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(browser).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("WeBrowser.apk"));
	}

	@Test
	public void pageLoadingShowsProgressAndHidesSplash() throws Exception
	{
		WeBrowser browser = start();
		WebViewClient client = shadowOf(browser.webView).getWebViewClient();
		client.onPageStarted(browser.webView, "http://localhost/", null);
		assertTrue(browser.progressDialog.isShowing());
		shadowOf(browser.webView).getWebChromeClient().onProgressChanged(browser.webView, 50);
		assertEquals("加载中 (50%)", shadowOf(browser.progressDialog).getMessage());
		assertEquals("加载中...", browser.getTitle());

		client.onPageFinished(browser.webView, "http://localhost/");
		// onPageLoaded passes on through handler message 1004, so the looper must run before the
		// splash and ready checks hold.
		ShadowLooper.idleMainLooper();
		assertFalse(browser.progressDialog.isShowing());
		assertEquals(View.GONE, browser.findViewById(R.id.splashscreen).getVisibility());
		assertTrue(browser.ready);

		client.onPageStarted(browser.webView, "http://localhost/", null);
		browser.progressDialog.cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(browser.progressDialog.isShowing());

		client.onPageStarted(browser.webView, "http://localhost/", null);
		client.onReceivedError(browser.webView, -2, "error", "http://localhost/");
		assertEquals("加载错误 ！", ShadowToast.getTextOfLatestToast());
		assertFalse(browser.progressDialog.isShowing());
	}

	@Test
	public void linksOpenAppsOrLoadOrRefuse() throws Exception
	{
		WeBrowser browser = start();
		WebViewClient client = shadowOf(browser.webView).getWebViewClient();
		// Each of these schemes goes to another app with the intent checked below; returning true
		// means the WebView does not load it itself.
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "mailto:a@b.c"));
		Intent mail = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		client.shouldOverrideUrlLoading(browser.webView, "smsto:123");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(browser).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(browser.webView, "sms:123");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(browser).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(browser.webView, "tel:123");
		assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());

		// The status check runs in the background; the link loads once it answers 200
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "http://localhost/page"));
		// Right after the call the WebView still shows the home page, so the load waits for the
		// background status answer.
		assertEquals("http://localhost/", shadowOf(browser.webView).getLastLoadedUrl());
		await(() -> "http://localhost/page".equals(shadowOf(browser.webView).getLastLoadedUrl()));
		assertEquals("http://localhost/page", shadowOf(browser.webView).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "http://localhost/missing"));
		// A 404 status leaves the page unchanged and gives the first toast of this test.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("加载失败 ！", ShadowToast.getTextOfLatestToast());
		// Unsupported schemes are refused at once on the calling thread: the toast count rises
		// without await, and the page stays put.
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "about:x"));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("http://localhost/page", shadowOf(browser.webView).getLastLoadedUrl());

		// A device without a dialer
		shadowOf(browser.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity fail for intents that nothing resolves, and
		// the client answers with a toast instead of crashing.
		assertTrue(client.shouldOverrideUrlLoading(browser.webView, "tel:123"));
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void fileDownloadIsSavedAndViewed() throws Exception
	{
		WeBrowser browser = start();
		// The cookie is set for localhost only, so the handler's recorded header shows which
		// downloads carried it.
		CookieManager.getInstance().setCookie("http://localhost", "id=7");
		File folder = new File(Environment.getExternalStorageDirectory(), "WeBrowser");
		for (String name : new String[] { "a.txt", "a(1).txt" })
		{
			shadowOf(browser.webView).getDownloadListener().onDownloadStart("http://localhost/a.txt", "agent", null, null, 5);
			// The file is fetched in the background, so nothing has been opened yet when
			// onDownloadStart returns.
			assertNull(shadowOf(browser).getNextStartedActivity());
			await(() -> shadowOf(browser).peekNextStartedActivity() != null);
			Intent view = shadowOf(browser).getNextStartedActivity();
			assertEquals("text/plain", view.getType());
			// Files land in the WeBrowser folder of external storage and open as text/plain,
			// although the listener was given no MIME type.
			assertEquals(new File(folder, name).getPath(), view.getData().getPath());
			assertEquals("hello", new BufferedReader(new InputStreamReader(new java.io.FileInputStream(new File(folder, name)))).readLine());
		}
		assertEquals("id=7", cookie);

		// Another host doesn't get the site's cookie
		shadowOf(browser.webView).getDownloadListener().onDownloadStart("http://127.0.0.1/b.txt", "agent", null, null, 5);
		await(() -> shadowOf(browser).peekNextStartedActivity() != null);
		assertTrue(shadowOf(browser).getNextStartedActivity().getData().getPath().endsWith("b.txt"));
		assertNotEquals("id=7", cookie);
	}

	@Test
	public void failedDownloadSaysSo() throws Exception
	{
		WeBrowser browser = start();
		for (String name : new String[] { "missing.txt", "broken.txt" })
		{
			// Reset so that the await below waits for this round's dialog, not the previous one.
			ShadowAlertDialog.reset();
			// "missing" gets a 404 and "broken" a truncated body; both must end in an error dialog
			// with no viewer opened.
			shadowOf(browser.webView).getDownloadListener().onDownloadStart("http://localhost/" + name, "agent", null, "text/plain", 0);
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("下载失败"));
			assertNull(shadowOf(browser).getNextStartedActivity());
		}
		assertFalse(new File(Environment.getExternalStorageDirectory(), "WeBrowser/missing.txt").exists());
		// A name that climbs out of the folder with ../ is refused, and saveStream returns null.
		assertNull(new FileSaver(browser.downloader).saveStream("WeBrowser/", "../x.txt", new ByteArrayInputStream(new byte[1])));
	}

	@Test
	public void backGoesBackThenExitsOnSecondPress() throws Exception
	{
		WeBrowser browser = start();
		shadowOf(browser.webView).pushEntryToHistory("http://localhost/");
		shadowOf(browser.webView).pushEntryToHistory("http://localhost/page");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.exitPending);
		// Running two seconds of delayed messages fires message 1005, which clears exitPending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(browser.exitPending);

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The third press only toasts and schedules a delayed message, so nothing is due and the
		// looper reads idle; the fourth, inside the window, posts ExitTask at once.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Drops the pending ExitTask and delayed message so they do not run after the test.
		browser.handler.removeCallbacksAndMessages(null);
	}

	@Test
	public void pushLinesBecomeNotificationsThatReload() throws Exception
	{
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "token");
		// SocketClient connects to port 2196 on the host, so this server receives its connection.
		ServerSocket pushServer = new ServerSocket(2196);
		PushService service = Robolectric.buildService(PushService.class).create().get();
		Socket socket = pushServer.accept();
		String login = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		// The login line is the token, a colon, then the device model, SDK level and release, each
		// in angle brackets.
		assertEquals("token:<" + Build.MODEL + "><" + Build.VERSION.SDK_INT + "><" + Build.VERSION.RELEASE + ">", login);
		OutputStream output = socket.getOutputStream();
		output.write("one\ntwo\n".getBytes());
		output.flush();

		NotificationManager manager = (NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Each pushed line becomes its own notification, and the distinct ids from pushCount keep
		// both.
		await(() -> shadowOf(manager).size() >= 2);
		service.onDestroy();
		socket.close();
		pushServer.close();
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(2, notifications.size());
		assertEquals("one", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("two", notifications.get(1).extras.getString(Notification.EXTRA_TEXT));

		ActivityController<WeBrowser> controller = Robolectric.buildActivity(WeBrowser.class);
		WeBrowser browser = start(controller);
		// Delivering the first notification's saved intent to the running activity goes through
		// onNewIntent, which must cause exactly one reload.
		controller.newIntent(shadowOf(notifications.get(0).contentIntent).getSavedIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
	}
}
