/*
 * Keeps a SocketClient running for as long as the service exists. The client identifies the device
 * by its Settings.Secure ANDROID_ID and uses the host string resource. Lines it receives reach
 * handlePush through a PushHandler-backed Handler, and handlePush posts one notification per line.
 */
package com.meldavex.WeBrowser.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

public class PushService extends Service
{
	SocketClient client;
	/**
	 * Notification id counter, pre-incremented in handlePush so pushes get ids 1, 2, 3, and a new
	 * push never replaces one still shown.
	 */
	int pushCount;

	@Override
	public void onCreate()
	{
		super.onCreate();
		String token = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// onCreate runs on the main thread, so the Handler built here delivers its callbacks
		// there.
		this.client = new SocketClient(new Handler(new PushHandler(this)), token, getString(R.string.host));
		this.client.start();
	}

	@Override
	public void onDestroy()
	{
		this.client.stopClient();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	static void handlePush(PushService service, String line)
	{
		PendingIntent openApp = PendingIntent.getActivity(service, 0, new Intent(service, WeBrowser.class), 0);
		Notification notification = new Notification.Builder(service)
			.setContentTitle(service.getString(R.string.app_name))
			.setContentText(line)
			.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setAutoCancel(true)
			.setContentIntent(openApp)
			.build();
		NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
		manager.notify(++service.pushCount, notification);
	}
}
