/*
 * Bridges actions from the web page to device controls and to a passenger counter reached over
 * UDP. Cordova calls execute with an action name, and each branch acts on the activity's window,
 * audio service, package manager or the shared socket. apcOn opens that socket once on port 10076
 * and starts UDPServer, which keeps pushing received text into the web view; apcPassengerCount and
 * apcStopLeft send fixed commands through the same socket with UDPClient, so apcOn has to run
 * before them. onDestroy closes the socket, which also ends the listener.
 */
package org.apache.cordova.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.net.DatagramSocket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Passio extends CordovaPlugin 
{
	/**
	 * Shared by the listener and every UDPClient send; stays null until apcOn opens it, and is not
	 * reset after onDestroy closes it.
	 */
	private DatagramSocket ds = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
		super.initialize(cordova, webView);
		Log.i("passio", "init");
	}	

	@Override
	public void onDestroy()
	{
		// Frees the port for the next activity's apcOn; the listener ends on the closed socket.
		if(ds != null)
		{
			ds.close();
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		boolean status = false;

		if (action.equals("install")) 
		{
			// Taken as a URI and shown to the package installer by its APK MIME type; starting an
			// activity is done on the UI thread.
			final String file = args.getString(0);

			this.cordova.getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(file), "application/vnd.android.package-archive");
					cordova.getActivity().startActivity(intent);
				}
			});

			status = true;
		}
		else if (action.equals("apcOn")) 
		{
			Log.i("passio", "apcOn");
			
			// A second apcOn finds the socket already open and starts no second listener.
			if(ds == null)
			{
				try 
				{
					// listen for apc data
					ds = new DatagramSocket(10076);
					// Needed so UDPClient can send to the broadcast address it uses by default.
					ds.setBroadcast(true);

					// background thread which listens for apc data; it never ends, so it runs on the
					// thread pool, where it does not hold back the UDPClient tasks queued after it.
					UDPServer server = new UDPServer();
					server.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ds, this.webView);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					// The page learns that nothing listens, for example when the port is in use.
					callbackContext.error(e.toString());
				}
			}
			
			status = true;
		}
		else if (action.equals("apcPassengerCount")) 
		{
			UDPClient client = new UDPClient();
			// Sent through the socket from apcOn; the send runs on AsyncTask's serial executor, so
			// commands go out in call order.
			client.execute(ds, "VDV2bE1");
			
			status = true;
		}
		else if (action.equals("apcStopLeft"))
		{
			UDPClient client = new UDPClient();
			client.execute(ds, "VDV2bF1");
			
			status = true;
		}
		else if (action.equals("setBrightness")) 
		{
			Float brightness;
			
			Log.i("passio", "setBrightness");
			
			Log.i("passio", args.getString(0));
			
			// The text is parsed as a float, e.g. "0.5" for half brightness; window brightness
			// takes 0 to 1, and a negative value means the system default.
			if(args.getString(0) != null)
			{
				brightness = Float.parseFloat(args.getString(0));

				this.cordova.getActivity().runOnUiThread(new Runnable() 
				{
					public void run()
					{
						WindowManager.LayoutParams lp = cordova.getActivity().getWindow().getAttributes();
						lp.screenBrightness = brightness;
						cordova.getActivity().getWindow().setAttributes(lp);
					}
				});
			}
			
			status = true;
		}
		else if(action.equals("getBrightness"))
		{
			Log.i("passio", "getBrightness");
			
			String b;
			WindowManager.LayoutParams layout = cordova.getActivity().getWindow().getAttributes();
			
			b = Float.toString(layout.screenBrightness);
			
			// Float.toString gives "-1.0" when the window has no brightness override, so the page
			// is told full brightness instead.
			if(b.equals("-1.0"))
			{
				b = "1.0";
			}
			
			Log.i("passio", b);
			
			callbackContext.success(b);
			
			status = true;
		}
		else if (action.equals("autorunOn")) 
		{
			Log.i("passio", "autorunOn");
			
			PackageManager pm = cordova.getActivity().getPackageManager();
		    // Enables the autorun component of this package; DONT_KILL_APP keeps the running app
		    // alive while the setting changes.
		    ComponentName cn = new ComponentName("com.telrenex.app", "com.telrenex.app.PassioTransitAutorun");
		    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			
			status = true;
		}
		else if (action.equals("autorunOff")) 
		{
			Log.i("passio", "autorunOff");
			
			PackageManager pm = cordova.getActivity().getPackageManager();
		    ComponentName cn = new ComponentName("com.telrenex.app", "com.telrenex.app.PassioTransitAutorun");
		    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			status = true;
		}
		else if (action.equals("wifiSettings")) 
		{
			Log.i("passio", "wifiSettings");
			
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			cordova.getActivity().startActivity(intent);
			
			status = true;
		}
		else if (action.equals("setVolume")) 
		{
			Log.i("passio", "setVolume");
			
			AudioManager audio = (AudioManager)cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		    // The index is used as given, from 0 up to the value getMaxVolume reports; flags 0
		    // shows no volume UI.
		    audio.setStreamVolume(AudioManager.STREAM_MUSIC, args.getInt(0), 0);
			
			status = true;
		}
		else if(action.equals("getVolume"))
		{
			Log.i("passio", "getVolume");
			
			AudioManager audio = (AudioManager)cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		    // The level is returned as a decimal string, e.g. "7".
		    callbackContext.success(String.format("%d", audio.getStreamVolume(AudioManager.STREAM_MUSIC)));
			
			status = true;
		}
		else if(action.equals("getMaxVolume"))
		{
			Log.i("passio", "getMaxVolume");
			
			AudioManager audio = (AudioManager)cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		    callbackContext.success(String.format("%d", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
			
			status = true;
		}
		else if(action.equals("hashCode"))
		{
			// Only logs the web view's identity; no callback result is sent.
			Log.i("passio", String.format("hashCode %d", this.webView.hashCode()));
			
			status = true;
		}
		
		// Stays false for an unknown action, which Cordova reports to the page as an invalid
		// action.
		return status;
	}
}
