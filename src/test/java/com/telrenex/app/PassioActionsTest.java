/*
 * Sends each Passio action with JSON arguments through a fresh App. Each test then checks either
 * the side effect Robolectric records or the encoded reply. The side effects are started intents,
 * window attributes, component enabled state, stream volume and log lines. Replies are matched by
 * suffix or substring, which keeps the asserts free of the length prefix and callback id. "
 * s<value>" marks a string result, and " F0<ordinal> " marks a failure status.
 */
package com.telrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each Passio action, sent through Cordova's bridge as the page sends it. */
@RunWith(RobolectricTestRunner.class)
public class PassioActionsTest
{
	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity and bridge.
	 */
	private final App app = new App();

	@Test
	public void installAsksTheSystemInstaller()
	{
		app.exec("install", "[\"file:///sdcard/update.apk\"]");

		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("file:///sdcard/update.apk"), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void brightnessIsReadBackAsSetOrAsOneWhenUnset()
	{
		// Before any setBrightness the reply is 1.0.
		assertTrue(app.exec("getBrightness", "[]").endsWith(" s1.0"));

		app.exec("setBrightness", "[\"0.4\"]");

		// The window must hold exactly 0.4f (delta 0), and getBrightness must then read it back as
		// s0.4.
		assertEquals(0.4f, app.activity.getWindow().getAttributes().screenBrightness, 0f);
		assertTrue(app.exec("getBrightness", "[]").endsWith(" s0.4"));
	}

	@Test
	public void autorunEnablesAndDisablesTheAutorunAlias()
	{
		PackageManager pm = app.activity.getPackageManager();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage("com.telrenex.app");
		ComponentName autorun = new ComponentName("com.telrenex.app", "com.telrenex.app.PassioTransitAutorun");
		// The home query finds nothing in the package while the alias is off. After autorunOn it
		// finds the alias, and after autorunOff it finds nothing again.
		assertEquals(0, pm.queryIntentActivities(home, 0).size());

		app.exec("autorunOn", "[]");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(autorun));
		assertEquals(autorun.getClassName(), pm.queryIntentActivities(home, 0).get(0).activityInfo.name);

		app.exec("autorunOff", "[]");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(autorun));
		assertEquals(0, pm.queryIntentActivities(home, 0).size());
	}

	@Test
	public void wifiSettingsStartsTheWifiSettingsScreen()
	{
		app.exec("wifiSettings", "[]");

		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void volumeIsSetAndReadBackAsDecimalStrings()
	{
		AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);

		app.exec("setVolume", "[3]");

		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(app.exec("getVolume", "[]").endsWith(" s3"));
		assertTrue(app.exec("getMaxVolume", "[]").endsWith(" s" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
	}

	@Test
	public void hashCodeLogsTheWebViewsHashCode()
	{
		app.exec("hashCode", "[]");

		int hash = ((CordovaWebViewEngine.EngineView) app.webView).getCordovaWebView().hashCode();
		// The action answers nothing checked here; its only trace is a "passio" log line holding
		// the Cordova web view's hash.
		assertTrue(ShadowLog.getLogsForTag("passio").stream().anyMatch(log -> log.msg.equals("hashCode " + hash)));
	}

	@Test
	public void unknownActionAnswersInvalidAction()
	{
		// reboot is not a Passio action, and the status is encoded as its ordinal after F0.
		assertTrue(app.exec("reboot", "[]").contains(" F0" + PluginResult.Status.INVALID_ACTION.ordinal() + " "));
	}

	@Test
	public void missingArgumentAnswersJsonExceptionAndChangesNothing()
	{
		AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
		// The volume is recorded first so the failing call can be shown to leave it unchanged.
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		assertTrue(app.exec("setVolume", "[]").contains(" F0" + PluginResult.Status.JSON_EXCEPTION.ordinal() + " "));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
