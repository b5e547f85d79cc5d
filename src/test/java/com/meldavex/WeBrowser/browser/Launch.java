/*
 * Plays a session rather than checking anything. The device id is fixed so that PushService has a
 * token, the activity starts from the package's launch intent, and the service is built from the
 * intent the activity started. The loop then idles the main looper every 100 ms. It prints a
 * snapshot of the page, dialog, toast and notification texts whenever that snapshot changes.
 */
package com.meldavex.WeBrowser.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// The start, not a test: Robolectric plays Android, the app's host. It launches WeBrowser, creates the
// PushService that WeBrowser starts, keeps the main looper running for -Dseconds (60) and prints the screen.
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Must come before buildService, since PushService.onCreate reads this value as its token.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
		WeBrowser browser = Robolectric.buildActivity(WeBrowser.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Robolectric.buildService(PushService.class, shadowOf(browser).getNextStartedService()).create();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Starting from an empty string means the first snapshot is always printed.
		String shown = "";
		// Reads the system property "seconds", so -Dseconds=5 runs five seconds; without it the
		// loop runs 60 000 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		while (System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String screen = "page: " + shadowOf(browser.webView).getLastLoadedUrl()
					+ "\ndialog: " + (dialog == null ? null : shadowOf(dialog).getMessage())
					+ "\ntoast: " + ShadowToast.getTextOfLatestToast();
			for (Notification notification : shadowOf(manager).getAllNotifications())
			{
				screen += "\nnotification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			}
			if (!screen.equals(shown))
			{
				System.out.println(screen + "\n");
				shown = screen;
			}
		}
	}
}
