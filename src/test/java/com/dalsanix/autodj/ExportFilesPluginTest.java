/*
 * Drives the ExportFiles plugin's shareFiles through Page, which starts MainActivity and posts
 * calls as the page's script does. The tests then inspect the chooser intent that Robolectric
 * records and the exports folder in the app cache. The pending call resolves only when a chooser
 * result is fed back to the activity by hand, and that result also decides when the exported files
 * are removed.
 */
package com.dalsanix.autodj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** ExportFiles' shareFiles, called through the started app's bridge. */
@RunWith(RobolectricTestRunner.class)
public final class ExportFilesPluginTest {
	/** Each test's app has a new cache folder, but FileProvider keeps the roots it first read in a static cache. */
	@Before
	public void forgetFileProviderRoots() throws ReflectiveOperationException {
		// getDeclaredField throws if the field is absent, so every test would then fail in setup
		// instead of reading stale roots.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void sharesFilesThroughTheFileProviderAndCleansUpAfterTheSheet() throws Exception {
		MainActivity activity = Page.start();
		JSONArray files = new JSONArray().put(file("set.txt", "text/plain", "tracks")).put(file("set.json", "application/json", "{}"));
		// null means the call is still pending, because shareFiles answers only after the sheet
		// closes.
		assertNull(Page.call(activity, "ExportFiles", "shareFiles", new JSONObject().put("files", files)));

		// The share is wrapped in a chooser, and the chooser's EXTRA_INTENT carries the actual
		// send intent.
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The two files here have different types, text/plain and application/json, and the
		// combined intent carries the wildcard type.
		assertEquals("*/*", send.getType());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("com.dalsanix.autodj.fileprovider", uris.get(0).getAuthority());
		// Reading through the content resolver proves the FileProvider URI resolves to the bytes
		// decoded from base64.
		assertArrayEquals("tracks".getBytes(), read(activity, uris.get(0)));
		assertArrayEquals("{}".getBytes(), read(activity, uris.get(1)));
		// Two files leave a single entry in exports, so one share keeps its files together under
		// one child.
		assertEquals(1, exports().list().length);

		// Even a cancelled chooser counts as success, and closing it removes the share's entry.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Page.result(activity).getBoolean("success"));
		assertEquals(0, exports().list().length);
	}

	@Test
	public void rejectsBadSharesAndClearsOldExports() throws Exception {
		// A leftover from an earlier share, made before the app starts.
		File leftover = new File(exports(), "earlier/set.txt");
		assertTrue(leftover.getParentFile().mkdirs() && leftover.createNewFile());
		MainActivity activity = Page.start();
		// Starting the app removed the whole exports folder, not only its contents.
		assertFalse(exports().exists());

		assertRejected(activity, new JSONArray(), "At least one export file is required.");
		// A name that climbs out with ../ gets the generic preparation message, not a specific
		// one.
		assertRejected(activity, new JSONArray().put(file("../set.txt", "text/plain", "x")), "Could not prepare the export for sharing.");
		// Two files with the same name are refused the same way.
		assertRejected(activity, new JSONArray().put(file("a", "text/plain", "x")).put(file("a", "text/plain", "y")), "Could not prepare the export for sharing.");
		// Refused shares leave nothing behind in exports.
		assertEquals(0, exports().list().length);

		JSONArray files = new JSONArray().put(file("a", "text/plain", "x"));
		assertNull(Page.call(activity, "ExportFiles", "shareFiles", new JSONObject().put("files", files)));
		// The first share still waits on its chooser, so a second one is refused while it is open.
		assertRejected(activity, files, "Another export share is already open.");
	}

	private static void assertRejected(MainActivity activity, JSONArray files, String message) throws JSONException {
		JSONObject result = Page.call(activity, "ExportFiles", "shareFiles", new JSONObject().put("files", files));
		assertFalse(result.getBoolean("success"));
		assertEquals(message, result.getJSONObject("error").getString("message"));
	}

	private static JSONObject file(String name, String mimeType, String text) throws JSONException {
		// NO_WRAP keeps the base64 text on one line without line breaks.
		return new JSONObject().put("name", name).put("mimeType", mimeType).put("base64", Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
	}

	private static byte[] read(Activity activity, Uri uri) throws IOException {
		try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
			return input.readAllBytes();
		}
	}

	private static File exports() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
	}
}
