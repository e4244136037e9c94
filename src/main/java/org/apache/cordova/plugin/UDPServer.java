/*
 * Listens for UDP text on a socket opened elsewhere and forwards each packet to the web page.
 * doInBackground blocks on receive in a loop, skips packets whose sender equals this device's
 * address from getIPAddress, and calls app.apc.response with the text and sender. The loop ends on
 * the first exception, such as the socket being closed.
 */
package org.apache.cordova.plugin;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class UDPServer extends AsyncTask<Object, Void, Void> 
{
	public static String getIPAddress()
	{
		try 
		{
			// Rescanned on every call, so a changed address after a reconnect is picked up.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces) 
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				
				for (InetAddress addr : addrs)
				{
					if (!addr.isLoopbackAddress()) 
					{
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						
						if (isIPv4)
						{
							return sAddr;
						}
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			// no usable address, fall through to the empty result
		}  
		
		// An empty result never matches a sender address, so then no packet is skipped as the
		// device's own.
		return "";   
	}
	
	@Override
	protected Void doInBackground(Object... params)
	{
		DatagramSocket ds = (DatagramSocket) params[0];
		CordovaWebView view = (CordovaWebView) params[1];

		// Packets longer than 4096 bytes are cut to that size.
		byte[] data = new byte[4096];
		DatagramPacket dp = new DatagramPacket(data, data.length);

		while (true) 
		{
			try 
			{
				ds.receive(dp);
				// Decoded with the platform's default charset.
				String command = new String(data, 0, dp.getLength());
				
				// ignore packets sent by this device
				if(UDPServer.getIPAddress().equals(dp.getAddress().getHostAddress()) == false)
				{
					// quote the received text so it cannot break out of the javascript string
					final String cmd = String.format("app.apc.response(%s, %s);", JSONObject.quote(command), JSONObject.quote(dp.getAddress().getHostAddress()));
					view.sendJavascript(cmd);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				// A closed socket makes receive throw, which ends the task here.
				break;
			}
		}

		return null;
	}
}
