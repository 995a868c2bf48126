/*
 * Drives the MusicFolder plugin's choose, list and copy through Page, with
 * StorageDocumentsProvider registered under the system documents authority. Tree and document URIs
 * therefore resolve to real files under the app's files/storage folder. Each test writes files
 * there with write, calls the plugin, and compares its JSON with those files and with the
 * music-folder cache. choose stays pending until a picker result is fed back to the activity by
 * hand.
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MusicFolder's choose, list and copy, called through the started app's bridge. */
@RunWith(RobolectricTestRunner.class)
public final class MusicFolderPluginTest {
	/** The tree that the picker hands out for Music/House. */
	private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AMusic%2FHouse";

	/** Android's documents provider is the host's part; the tests play it. */
	@Before
	public void registerDocumentsProvider() {
		// Registering under AUTHORITY makes the content resolver route every TREE and document URI
		// to this class in each test.
		Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(StorageDocumentsProvider.AUTHORITY);
	}

	@Test
	public void chooseResolvesThePickedFolderOrNothing() throws Exception {
		MainActivity activity = Page.start();

		// choose answers only when the picker returns, so the call is still pending here.
		assertNull(Page.call(activity, "MusicFolder", "choose", new JSONObject()));
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The picked tree comes back as the result intent's data, as the system picker gives it.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
		JSONObject folder = Page.result(activity).getJSONObject("data");
		assertEquals(TREE, folder.getString("uri"));
		// The name is the last segment of the decoded tree id primary:Music/House.
		assertEquals("House", folder.getString("name"));

		Page.call(activity, "MusicFolder", "choose", new JSONObject());
		// A cancelled picker resolves with an empty data object, not an error.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, Page.result(activity).getJSONObject("data").length());
	}

	@Test
	public void listWalksTheTreeForAudioFiles() throws Exception {
		MainActivity activity = Page.start();
		// An upper-case extension, a non-audio file and a nested folder test the filter's case
		// handling, its audio-only choice and its walk into subfolders.
		write("Music/House/a.MP3", "aaa");
		write("Music/House/notes.txt", "n");
		write("Music/House/Deep/b.flac", "bb");

		JSONArray files = Page.call(activity, "MusicFolder", "list", new JSONObject().put("uri", TREE)).getJSONObject("data").getJSONArray("files");
		// Two of the three files pass: a.MP3 and Deep/b.flac, but not notes.txt.
		assertEquals(2, files.length());
		JSONObject mp3 = files.getJSONObject(0);
		// Document ids are built by the provider as parent id, then /, then the file name.
		assertEquals("primary:Music/House/a.MP3", mp3.getString("document"));
		assertEquals("a.MP3", mp3.getString("name"));
		// The size comes from the provider's COLUMN_SIZE: "aaa" is 3 bytes.
		assertEquals(3, mp3.getLong("sizeBytes"));
		assertEquals("audio/*", mp3.getString("mimeType"));
		assertEquals("primary:Music/House/Deep/b.flac", files.getJSONObject(1).getString("document"));

		assertRejected(Page.call(activity, "MusicFolder", "list", new JSONObject()), "A folder is required.");
	}

	@Test
	public void copyPutsTheDocumentInCacheAndRejectsWhatItCannotCopy() throws Exception {
		MainActivity activity = Page.start();
		write("Music/House/a.MP3", "track");

		JSONObject copied = Page.call(activity, "MusicFolder", "copy", new JSONObject().put("uri", TREE).put("document", "primary:Music/House/a.MP3").put("name", "a.MP3"));
		// The result is an absolute file path, not a content URI.
		File copy = new File(copied.getJSONObject("data").getString("path"));
		assertEquals(musicCache(), copy.getParentFile());
		// The extension is lower-cased in the copy's name, so a.MP3 gives a file ending in .mp3.
		assertTrue(copy.getName().endsWith(".mp3"));
		assertArrayEquals("track".getBytes(), Files.readAllBytes(copy.toPath()));

		// A call with no document is refused before anything is opened.
		assertRejected(Page.call(activity, "MusicFolder", "copy", new JSONObject().put("uri", TREE)), "A folder and a file are required.");
		// A missing document makes the provider's openFile throw, and the message names the file.
		assertRejected(Page.call(activity, "MusicFolder", "copy", new JSONObject().put("uri", TREE).put("document", "primary:Music/House/gone.mp3").put("name", "gone.mp3")), "Could not copy gone.mp3.");
		// The failed copy leaves no partial file, so only the first copy remains.
		assertEquals(1, musicCache().list().length);
	}

	private static void assertRejected(JSONObject result, String message) throws JSONException {
		assertFalse(result.getBoolean("success"));
		assertEquals(message, result.getJSONObject("error").getString("message"));
	}

	/** Makes a file in the storage that the documents provider serves. */
	private static void write(String path, String text) throws IOException {
		// The root comes from the provider, so the files written here are exactly what the plugin
		// reads.
		File file = new File(StorageDocumentsProvider.root(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	private static File musicCache() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "music-folder");
	}
}
