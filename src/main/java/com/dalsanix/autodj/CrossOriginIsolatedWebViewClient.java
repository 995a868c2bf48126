/*
 * Serves the app's own pages with cross-origin isolation headers added on top of the Capacitor
 * bridge's normal request handling. It sets Cross-Origin-Embedder-Policy to require-corp and
 * Cross-Origin-Opener-Policy to same-origin. Responses for other origins, and requests the bridge
 * does not answer, are left unchanged.
 */
package com.dalsanix.autodj;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds cross-origin isolation headers to every response served from the app origin.
 */
public final class CrossOriginIsolatedWebViewClient extends BridgeWebViewClient {
	/**
	 * Parsed from the bridge's local URL. Only its scheme and host are compared, so port and path
	 * never affect matching.
	 */
	private final Uri appOrigin;

	public CrossOriginIsolatedWebViewClient(Bridge bridge) {
		super(bridge);
		appOrigin = Uri.parse(bridge.getLocalUrl());
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		WebResourceResponse response = super.shouldInterceptRequest(view, request);
		// A null response means the WebView loads the request itself, so there is nothing to
		// modify.
		if (response == null || !isAppOrigin(request.getUrl())) {
			return response;
		}

		Map<String, String> headers = response.getResponseHeaders();
		// Copying keeps the existing headers and turns a null map into an empty one. The puts then
		// overwrite any policy values already stored under these exact keys.
		Map<String, String> isolatedHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
		isolatedHeaders.put("Cross-Origin-Embedder-Policy", "require-corp");
		isolatedHeaders.put("Cross-Origin-Opener-Policy", "same-origin");
		response.setResponseHeaders(isolatedHeaders);
		return response;
	}

	private boolean isAppOrigin(Uri url) {
		return equal(appOrigin.getScheme(), url.getScheme()) && equal(appOrigin.getHost(), url.getHost());
	}

	/**
	 * Null-aware equality: two nulls match, but a null never matches a value.
	 */
	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}
}
