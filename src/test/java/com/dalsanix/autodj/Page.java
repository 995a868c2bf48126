/*
 * Gives the tests one way to start the app and call a plugin. start sets a WebView package and
 * builds the activity, and call posts a JSON message to the androidBridge interface. result then
 * drains the loopers and parses the last evaluated fromNative script. nextCallbackId is shared
 * static state: result accepts only a reply carrying the last id handed out, so it must be read
 * after the call it belongs to and before any later call.
 */
package com.dalsanix.autodj;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host and the page: launches MainActivity and calls plugins as the page's JavaScript does. */
final class Page {
	/** Gives every call its own callback id, so a result is never taken for another call's. */
	private static int nextCallbackId;

	private Page() {}

	/** Launches the app as the host does. A device always has a WebView package; Robolectric needs one given. */
	static MainActivity start() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup takes the activity through create, start and resume, so the bridge and its WebView
		// exist on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Posts a call to androidBridge and returns its result, or null while the call is pending. */
	static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws JSONException {
		// These are the keys a bridge message carries; the callback id is how the reply is matched
		// to the call.
		JSONObject message = new JSONObject()
			.put("callbackId", String.valueOf(++nextCallbackId))
			.put("pluginId", pluginId)
			.put("methodName", methodName)
			.put("options", options);
		WebView webView = activity.getBridge().getWebView();
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
		return result(activity);
	}

	/** Runs the plugins' thread and then the main thread, and reads the result of the last call, or null. */
	static JSONObject result(MainActivity activity) throws JSONException {
		// Idling the other loopers first lets anything they post to the main looper run in the
		// idle that follows.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
		// No script yet, or a script that is not a fromNative reply, counts as pending.
		if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
		// Strips the prefix and the closing parenthesis, so window.Capacitor.fromNative({...})
		// leaves {...}.
		JSONObject result = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
		// A reply to an earlier call, such as id 3 when the last call was 4, is treated as
		// pending.
		return String.valueOf(nextCallbackId).equals(result.getString("callbackId")) ? result : null;
	}
}
