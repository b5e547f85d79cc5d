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
	public final boolean handleMessage(Message param)
	{
		boolean bool = false;

		switch (param.what)
		{
			case 100:
				String str1 = param.obj.toString();
				PushService.handlePush(PushHandler.this.pushService, str1);
				break;
		}
		return bool;
	}
}
