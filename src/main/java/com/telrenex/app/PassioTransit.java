package com.telrenex.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.IOException;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

/**
 * Launcher activity. It rebuilds the local-storage database, turns airplane mode off and Wi-Fi on,
 * then starts Cordova and loads the configured start page.
 */
public class PassioTransit extends CordovaActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try 
		{
			// The .dump output is replayed into a new file, which then replaces the original. The
			// second sqlite3 runs only after the first has finished writing. A dump that stops on an
			// error ends in ROLLBACK and leaves the new file empty, so the move runs only when the
			// replay succeeded and the new file holds data.
			String cmd = "sqlite3 /data/data/com.telrenex.app/app_database/localstorage/file__0.localstorage .dump | sqlite3 /data/data/com.telrenex.app/app_database/localstorage/file__0.localstorage.dump && [ -s /data/data/com.telrenex.app/app_database/localstorage/file__0.localstorage.dump ] && mv /data/data/com.telrenex.app/app_database/localstorage/file__0.localstorage.dump /data/data/com.telrenex.app/app_database/localstorage/file__0.localstorage";
			Process p = Runtime.getRuntime().exec(new String[] { "/system/bin/sh", "-c", cmd});
			// Waits so the replacement is in place before the WebView opens local storage.
			p.waitFor();
		} 
		catch (IOException e) 
		{
			// Failures are only logged, and startup goes on with the existing file.
			e.printStackTrace();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		// force airplane mode to be OFF.
		Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		// keep wifi on.
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);

		// app init stuff.
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate and come before loadUrl, which needs the initialised WebView.
        super.init();

		// keep screen light on while the app is running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// load the config url.
		super.loadUrl(Config.getStartUrl());
    }
}
