/*
 * Fetches a URL with the WebView's cookie and user agent, then passes the response stream to a new
 * FileSaver. download returns the saved File, or null when the connection or the save fails, and
 * always closes the stream and disconnects.
 */
package com.meldavex.WeBrowser.browser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpDownloader
{
	/**
	 * Set by openStream and read by download's finally block. Because download is synchronized,
	 * one download cannot replace another's connection while it is in use.
	 */
	HttpURLConnection connection;
	public WeBrowser browser;

	public HttpDownloader(WeBrowser browser)
	{
		this.browser = browser;
	}

	private InputStream openStream(String url, String cookie, String userAgent)
	{
		InputStream inputStream = null;
		try
		{
			URL location = new URL(url);
			this.connection = ((HttpURLConnection)location.openConnection());
			this.connection.setRequestProperty("User-Agent", userAgent);
			this.connection.setRequestProperty("Cookie", cookie);
			// HttpURLConnection throws here for error responses (status 400 and above), so those
			// are logged and end up as a null stream.
			inputStream = this.connection.getInputStream();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return inputStream;
	}

	public final synchronized File download(String url, String fileDir, String fileName, String cookie, String userAgent)
	{
		File file = null;
		InputStream stream = null;

		try
		{
			FileSaver saver = new FileSaver(this);
			stream = openStream(url, cookie, userAgent);

			// A null stream means no file is written and null is returned.
			if (stream != null) {
				file = saver.saveStream(fileDir, fileName, stream);
			}
		}
		catch (Exception e)
		{
			file = null;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stream != null) {
					stream.close();
				}
				// The connection is dropped only after its stream has been closed.
				if (this.connection != null) {
					this.connection.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}
}
