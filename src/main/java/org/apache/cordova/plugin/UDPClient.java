package org.apache.cordova.plugin;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one text command. params[0] is the DatagramSocket and params[1] is the String.
 */
public class UDPClient extends AsyncTask<Object, Void, Void> 
{
	@Override
	protected Void doInBackground(Object... params) 
	{
		DatagramSocket ds = (DatagramSocket) params[0];
		
		try 
		{
			// convert text command to byte array.
			byte[] message = ((String) params[1]).getBytes();
			
			// send packet to the counter: broadcast, unless the system property apc.address names it.
			DatagramPacket dp = new DatagramPacket(message, message.length, InetAddress.getByName(System.getProperty("apc.address", "255.255.255.255")), 10076);
			ds.send(dp);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return null;
	}
}
