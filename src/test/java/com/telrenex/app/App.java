/*
 * Stands in for the page by handing prompts straight to the web view's chrome client and reading
 * the string set on each prompt result. The constructor must run first: it launches the activity
 * and sends gap_init: to obtain the bridge secret. Every later gap: and gap_poll: prompt carries
 * that secret.
 */
package com.telrenex.app;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts PassioTransit as the launcher does and talks to its Cordova bridge as cordova.js does:
 * through the web view's chrome client, with gap_init:, gap: and gap_poll: prompts.
 */
class App
{
	final PassioTransit activity;
	final WebView webView;
	private final int secret;
	private int callbacks;

	App()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telrenex.app");
		activity = Robolectric.buildActivity(PassioTransit.class, launch).setup().get();
		// PassioActionsTest casts this view to Cordova's engine view, so the view with id 100 must
		// be that engine view.
		webView = activity.findViewById(100);
		secret = Integer.parseInt(prompt("", "gap_init:0"));
	}

	/** Sends one action to the Passio plugin; answers the encoded messages the bridge returns. */
	String exec(String action, String args)
	{
		// callbacks is incremented before use, so callback ids run Passio1, Passio2 and onward,
		// unique within one App.
		return prompt(args, "gap:" + new JSONArray().put(secret).put("Passio").put(action).put("Passio" + ++callbacks));
	}

	/** Answers the messages queued for the page, such as UDPServer's app.apc.response calls. */
	String poll()
	{
		return prompt("", "gap_poll:" + secret);
	}

	private String prompt(String message, String defaultValue)
	{
		// The listener is a no-op because only the string result is read.
		JsPromptResult result = new JsPromptResult(r -> {});
		webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", message, defaultValue, result);
		return result.getStringResult();
	}
}
