/*
 * Starts MainActivity through Page and checks, on its bridge, that both plugins are registered and
 * that the WebView uses CrossOriginIsolatedWebViewClient and loaded the app URL. It also checks
 * that the client adds the isolation headers only for requests under the bridge's local URL.
 * Requests come from a hand-built WebResourceRequest describing a plain main-frame GET with no
 * headers.
 */
package com.dalsanix.autodj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app start and the cross-origin isolation of its page. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
	@Test
	public void startRegistersPluginsAndServesThePageThroughTheIsolatingClient() {
		Bridge bridge = Page.start().getBridge();

		assertTrue(bridge.getPlugin("ExportFiles").getInstance() instanceof ExportFilesPlugin);
		assertTrue(bridge.getPlugin("MusicFolder").getInstance() instanceof MusicFolderPlugin);
		assertTrue(shadowOf(bridge.getWebView()).getWebViewClient() instanceof CrossOriginIsolatedWebViewClient);
		assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void onlyAppOriginResponsesAreIsolated() {
		Bridge bridge = Page.start().getBridge();
		WebView webView = bridge.getWebView();
		CrossOriginIsolatedWebViewClient client = (CrossOriginIsolatedWebViewClient) shadowOf(webView).getWebViewClient();

		// An app-origin request is answered by the client itself, with require-corp and
		// same-origin, the header pair that makes a page cross-origin isolated.
		WebResourceResponse page = client.shouldInterceptRequest(webView, request(bridge.getLocalUrl() + "/index.html"));
		assertNotNull(page);
		assertEquals("require-corp", page.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
		assertEquals("same-origin", page.getResponseHeaders().get("Cross-Origin-Opener-Policy"));

		// null leaves a foreign URL to the WebView's own loading, with no added headers.
		assertNull(client.shouldInterceptRequest(webView, request("https://example.com/index.html")));
	}

	/**
	 * Only getUrl varies between the checks; the other members give the fixed values of a
	 * top-level GET.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return false;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return new HashMap<>();
			}
		};
	}
}
