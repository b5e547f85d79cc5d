/*
 * Worker thread that keeps a TCP connection to host on port 2196. After each connect it sends one
 * login line, then reads lines and forwards each one to the handler as a message with what 100. It
 * reconnects after a run of end-of-stream polls, or 5 seconds after any error, until stopClient
 * clears running.
 */
package com.meldavex.WeBrowser.browser;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketClient extends Thread
{
	/**
	 * Runs once when the class loads, before any socket is opened, so that IPv4 addresses are used
	 * first.
	 */
	static 
	{
		System.setProperty("java.net.preferIPv4Stack" , "true");  
		System.setProperty("java.net.preferIPv6Addresses" , "false");
	}
	
	String token;
	/**
	 * Volatile so that stopClient, called from another thread, is seen by both loops. A blocked
	 * readLine still has to return before the flag is checked.
	 */
	volatile boolean running = true;
	String host;
	private final Handler handler;

	public SocketClient(Handler handler, String token, String host)
	{
		this.handler = handler;
		this.token = token;
		this.host = host;
	}

	public final void stopClient()
	{
		this.running = false;
	}

	public final void run()
	{
		while (this.running) {
			Socket socket = null;
			try {
				socket = new Socket(host, 2196);
				System.out.println("Socket 2196 :" + host);
				
				OutputStream output = socket.getOutputStream();
				String model = Build.MODEL;
				String sdk = Build.VERSION.SDK;
				String rel = Build.VERSION.RELEASE;
				// Token plus device model, SDK and release, e.g. "abc:<Pixel><30><11>" followed by
				// a newline; the server reads it as a single line.
				String loginStr = this.token + ":<" + model + "><" + sdk + "><" + rel + ">\n";
				
				output.write(loginStr.getBytes());
				output.flush();
				InputStreamReader streamReader = new InputStreamReader(socket.getInputStream(), "UTF-8");
				
				BufferedReader reader = new BufferedReader(streamReader);
				// Counts idle polls in total; the connection is renewed after more than 10
				int count = 0;
				while (this.running) {
					// readLine returns null only once the server has closed the stream. Received
					// lines do not reset count, so the 11th null (about 5.5 s of 500 ms sleeps)
					// breaks out and a fresh connection is made straight away.
					String recv = reader.readLine();
					if (recv != null) {
						System.out.println("Socket readLine:" + recv);
						if (this.handler != null) {
							Message message = this.handler.obtainMessage(100);
							message.obj = recv;
							this.handler.sendMessage(message);
						}
					}  else {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						count++;
						if (count > 10) {
							break;
						}
					} 
				}
				 
				streamReader.close();
				output.close();
				socket.close();
			} catch (Exception e) {
				// Any failure, such as a refused connect or a read error, closes the socket and
				// waits 5 s before the outer loop tries again.
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e2) {
				}
				try {
					Thread.sleep(5000);
				} catch (Exception e2) {
				}
			}
		}

	}
}
