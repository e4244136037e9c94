/*
 * Checks what starting the activity does before the page acts. Airplane mode is set on and Wi-Fi
 * off first, then the app starts. Airplane mode must then be cleared and Wi-Fi on. The
 * keep-screen-on flag must be set, index.html loaded, and the Passio plugin answering through the
 * bridge.
 */
package com.telrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassioTransitTest
{
	@Test
	public void startTurnsWifiOnAndLoadsTheStartPageWithThePassioPlugin() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);

		App app = new App();

		assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertTrue(wifi.isWifiEnabled());
		// The flag bit is masked out, so other window flags do not affect the check.
		assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
		// A getBrightness reply shows the Passio plugin is registered and reachable from the
		// loaded page.
		assertTrue(app.exec("getBrightness", "[]").endsWith(" s1.0"));
	}
}
