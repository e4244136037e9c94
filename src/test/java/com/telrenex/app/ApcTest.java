/*
 * Checks the passenger counter link end to end over loopback UDP to port 10076, with two sockets
 * standing in for the counter and the device. After apcOn, a datagram from the counter must reach
 * the page as an app.apc.response script. Each counter command sent by exec must come back the
 * same way. awaitPage reads the reply from the exec result or from later polls, then strips the
 * bridge framing so the asserts compare plain scripts.
 */
package com.telrenex.app;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.cordova.plugin.UDPServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The passenger counter, at apc.address (127.0.0.1 in every Maven run). Port 10076 opens once in
 * a run, so this is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class ApcTest
{
	@Test
	public void counterMessagesReachThePageAndCommandsReachTheCounter() throws Exception
	{
		App app = new App();
		app.exec("apcOn", "[]");
		// The second apcOn exercises a repeated call; the datagrams below only arrive if the
		// listener still works after it.
		app.exec("apcOn", "[]");

		// The device socket binds to the address UDPServer.getIPAddress() reports, on a free port
		// (0), and the counter socket binds anywhere; try-with-resources closes both.
		try (DatagramSocket counter = new DatagramSocket(); DatagramSocket device = new DatagramSocket(0, InetAddress.getByName(UDPServer.getIPAddress())))
		{
			// The device speaks first, before any counter message is sent.
			send(device, "own");
			send(counter, "say \"hi\"");
			// The quotes in the counter's text must come back escaped as \" inside the JS string
			// literal; null means no exec reply, so only polls are read.
			assertEquals("app.apc.response(\"say \\\"hi\\\"\", \"127.0.0.1\");", awaitPage(app, null));

			// The exec reply is passed in because the echo may already ride back with it.
			assertEquals("app.apc.response(\"VDV2bE1\", \"127.0.0.1\");", awaitPage(app, app.exec("apcPassengerCount", "[]")));
			assertEquals("app.apc.response(\"VDV2bF1\", \"127.0.0.1\");", awaitPage(app, app.exec("apcStopLeft", "[]")));
		}
	}

	private static void send(DatagramSocket socket, String text) throws Exception
	{
		byte[] data = text.getBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 10076));
	}

	/**
	 * Polls the page's message queue for up to five seconds; answers the first script it got. An
	 * echo may already come back with the exec that sent it, in messages.
	 */
	private static String awaitPage(App app, String messages) throws InterruptedException
	{
		messages = messages == null ? "" : messages;
		// The loop stops at the first non-empty batch or after 5000 ms, sleeping 20 ms between
		// polls, so a non-empty exec reply is returned without polling.
		for (long end = System.currentTimeMillis() + 5000; messages.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
		{
			messages = app.poll();
		}
		// each message is framed as "<length> J<script>"
		return messages.isEmpty() ? "" : messages.substring(messages.indexOf(" J") + 2);
	}
}
