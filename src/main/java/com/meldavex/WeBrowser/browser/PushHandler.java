/*
 * Sends the text of each message with what 100, the lines SocketClient reads, to
 * PushService.handlePush. It returns false, so the Handler's own handleMessage still runs
 * afterwards.
 */
package com.meldavex.WeBrowser.browser;

import android.os.Handler;
import android.os.Message;

final class PushHandler implements Handler.Callback
{
	final PushService pushService;

	PushHandler(PushService service)
	{
		this.pushService = service;
	}
	
	@Override
	public final boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100:
				PushService.handlePush(this.pushService, msg.obj.toString());
				break;
		}
		return false;
	}
}
