/*
 * Lets the web layer pick a folder with the system document-tree picker, list its audio files, and
 * copy chosen ones into the cache's music-folder directory. The calls chain together: choose
 * returns a tree URI. list takes that URI and returns document IDs. copy takes the same URI plus
 * one document ID and returns a local file path. Copies get UUID names that keep only a recognized
 * extension, and load deletes the whole directory each time the plugin starts.
 */
package com.dalsanix.autodj;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.UUID;

/**
 * Exposes Android's system folder picker and copies the supported audio files it
 * returns into app-private storage.
 */
@CapacitorPlugin(name = "MusicFolder")
public final class MusicFolderPlugin extends Plugin {
	/**
	 * Cap on files listed across the whole tree. The walk stops once it is reached, so large
	 * folders return a truncated list.
	 */
	private static final int MAX_FILES = 5000;
	/**
	 * Matched case-insensitively against the end of display names. In list, a name matching none
	 * is skipped; in copy, it is saved with no extension.
	 */
	private static final String[] AUDIO_EXTENSIONS = {
		".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg", ".oga", ".opus", ".webm"
	};

	@Override
	public void load() {
		// Clears copies left behind by an earlier run.
		deleteRecursively(cacheRoot());
	}

	@PluginMethod
	public void choose(PluginCall call) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(call, intent, "folderPicked");
	}

	@ActivityCallback
	private void folderPicked(PluginCall call, ActivityResult result) {
		if (call == null) return;
		JSObject response = new JSObject();
		Intent data = result.getData();
		// A cancelled picker or a missing URI resolves with an empty object rather than rejecting,
		// so callers must check for uri.
		if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
			call.resolve(response);
			return;
		}

		Uri tree = data.getData();
		response.put("uri", tree.toString());
		response.put("name", readableName(tree));
		call.resolve(response);
	}

	@PluginMethod
	public void list(PluginCall call) {
		String folder = call.getString("uri");
		if (folder == null) {
			call.reject("A folder is required.");
			return;
		}

		try {
			Uri tree = Uri.parse(folder);
			ContentResolver resolver = getContext().getContentResolver();
			JSArray files = new JSArray();
			ArrayDeque<String> pending = new ArrayDeque<>();
			// Breadth-first walk: the queue holds document IDs of folders still to be read,
			// starting with the picked tree's root.
			pending.add(DocumentsContract.getTreeDocumentId(tree));
			String[] columns = {
				DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				DocumentsContract.Document.COLUMN_MIME_TYPE,
				DocumentsContract.Document.COLUMN_SIZE
			};

			// Both loops test MAX_FILES, so listing can stop partway through a folder once 5000
			// files are collected.
			while (!pending.isEmpty() && files.length() < MAX_FILES) {
				Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, pending.removeFirst());
				// A null cursor ends the inner loop at once, so that folder counts as empty.
				try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
					while (cursor != null && cursor.moveToNext() && files.length() < MAX_FILES) {
						String documentId = cursor.getString(0);
						String name = cursor.getString(1);
						String mimeType = cursor.getString(2);
						// Subfolders are queued rather than recursed into, so deep trees do not
						// grow the call stack.
						if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
							pending.add(documentId);
							continue;
						}
						if (extensionOf(name).isEmpty()) continue;

						JSObject file = new JSObject();
						file.put("document", documentId);
						file.put("name", name);
						file.put("sizeBytes", cursor.isNull(3) ? 0L : cursor.getLong(3));
						file.put("mimeType", mimeType == null ? "audio/*" : mimeType);
						files.put(file);
					}
				}
			}

			JSObject response = new JSObject();
			response.put("files", files);
			call.resolve(response);
		} catch (RuntimeException error) {
			// Provider errors and malformed URIs end here; getTreeDocumentId throws
			// IllegalArgumentException for a URI that is not a tree.
			call.reject("Could not read the folder.", error);
		}
	}

	@PluginMethod
	public void copy(PluginCall call) {
		String folder = call.getString("uri");
		String document = call.getString("document");
		String name = call.getString("name", "");
		if (folder == null || document == null) {
			call.reject("A folder and a file are required.");
			return;
		}

		File root = cacheRoot();
		// The directory may not exist after load cleared it, so it is created on demand.
		if (!root.isDirectory() && !root.mkdirs()) {
			call.reject("Could not make room for the music.");
			return;
		}

		// For example, Song.MP3 becomes a UUID followed by .mp3. The UUID keeps copies of
		// same-named files from clashing.
		File output = new File(root, UUID.randomUUID().toString() + extensionOf(name));
		Uri tree = Uri.parse(folder);
		Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, document);
		try (InputStream input = getContext().getContentResolver().openInputStream(documentUri);
			OutputStream file = new FileOutputStream(output)) {
			// openInputStream can return null; throwing here reuses the delete-and-reject path.
			if (input == null) throw new IOException("The file could not be opened.");
			// Copies in 64 KiB chunks, so a whole audio file is never held in memory at once.
			byte[] buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) != -1) file.write(buffer, 0, count);
		} catch (IOException | RuntimeException error) {
			//noinspection ResultOfMethodCallIgnored
			output.delete();
			call.reject("Could not copy " + name + ".", error);
			return;
		}

		JSObject response = new JSObject();
		// The copy stays in the cache directory until load deletes that directory.
		response.put("path", output.getAbsolutePath());
		call.resolve(response);
	}

	private File cacheRoot() {
		return new File(getContext().getCacheDir(), "music-folder");
	}

	private static String extensionOf(String name) {
		if (name == null) return "";
		String lower = name.toLowerCase(Locale.ROOT);
		for (String extension : AUDIO_EXTENSIONS) {
			if (lower.endsWith(extension)) return extension;
		}
		return "";
	}

	/**
	 * Trims the tree's document ID to its last segment. For example, primary:Music/Mixes becomes
	 * Music/Mixes after the colon step, then Mixes after the slash step. A trailing separator
	 * leaves the ID unchanged at that step.
	 */
	private static String readableName(Uri treeUri) {
		String id = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = id.lastIndexOf(':');
		if (colon >= 0 && colon < id.length() - 1) id = id.substring(colon + 1);
		int slash = id.lastIndexOf('/');
		if (slash >= 0 && slash < id.length() - 1) id = id.substring(slash + 1);
		return id;
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. Failures are ignored.
	 */
	private static void deleteRecursively(File path) {
		if (path == null || !path.exists()) return;
		File[] children = path.listFiles();
		if (children != null) for (File child : children) deleteRecursively(child);
		//noinspection ResultOfMethodCallIgnored
		path.delete();
	}
}
