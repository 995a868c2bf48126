/*
 * Takes base64-encoded files from the web layer and writes them into a fresh UUID-named folder
 * under the cache's exports directory. It then opens a chooser that sends them as content URIs
 * with read access granted. Only one share can be open at a time: activeExportDirectory is set
 * just before the chooser launches. That field is cleared, and the folder deleted, when the
 * chooser returns or the plugin is destroyed. Any failure during preparation removes the partial
 * folder and rejects the call. load wipes the whole exports directory when the plugin starts.
 */
package com.dalsanix.autodj;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/** Writes export files to cache and opens Android's native share sheet. */
@CapacitorPlugin(name = "ExportFiles")
public final class ExportFilesPlugin extends Plugin {
	/**
	 * Folder of the share in progress, or null when none is open. While it is non-null, shareFiles
	 * rejects new requests.
	 */
	private File activeExportDirectory;

	@Override
	public void load() {
		deleteRecursively(exportRoot());
	}

	@PluginMethod
	public void shareFiles(PluginCall call) {
		JSArray files = call.getArray("files");
		if (files == null || files.length() == 0) {
			call.reject("At least one export file is required.");
			return;
		}
		if (activeExportDirectory != null) {
			call.reject("Another export share is already open.");
			return;
		}

		// mkdirs returns false if the folder cannot be made, which rejects the call before any
		// file is written.
		File directory = new File(exportRoot(), UUID.randomUUID().toString());
		if (!directory.mkdirs()) {
			call.reject("Could not create the temporary export directory.");
			return;
		}

		try {
			ArrayList<Uri> uris = new ArrayList<>(files.length());
			String mimeType = null;
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.optJSONObject(i);
				if (file == null) throw new IOException("An export file is invalid.");
				String name = file.optString("name", "");
				String fileMimeType = file.optString("mimeType", "application/octet-stream");
				String base64 = file.optString("base64", "");
				// The name is checked before the File is built, so the output always stays
				// directly inside the share folder.
				validateName(name);
				File output = new File(directory, name);
				// The folder starts empty, so an existing file means two entries in this request
				// share a name.
				if (output.exists()) throw new IOException("Export file names must be unique.");

				byte[] data;
				try {
					data = Base64.decode(base64, Base64.DEFAULT);
				} catch (IllegalArgumentException error) {
					// Rewrapping as IOException sends malformed base64 through the same cleanup
					// path as write failures.
					throw new IOException("An export file has invalid data.", error);
				}
				try (FileOutputStream stream = new FileOutputStream(output)) {
					stream.write(data);
				}

				// The authority is the package name plus .fileprovider. getUriForFile throws
				// IllegalArgumentException for a path the provider does not cover, and the
				// RuntimeException catch handles that case.
				uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", output));
				if (mimeType == null) mimeType = fileMimeType;
				else if (!mimeType.equals(fileMimeType)) mimeType = "*/*";
			}

			Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
			send.setType(mimeType == null ? "*/*" : mimeType);
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The ClipData repeats every stream URI so the read-grant flag applies to all of them.
			// uris is non-empty here because files had at least one entry.
			ClipData clip = ClipData.newUri(getContext().getContentResolver(), "AutoDJ export", uris.get(0));
			for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
			send.setClipData(clip);

			// Marked open only after all preparation succeeds, so an earlier failure never blocks
			// later shares.
			activeExportDirectory = directory;
			startActivityForResult(call, Intent.createChooser(send, call.getString("title", "Share AutoDJ export")), "shareResult");
		} catch (IOException | RuntimeException error) {
			deleteRecursively(directory);
			call.reject("Could not prepare the export for sharing.", error);
		}
	}

	@ActivityCallback
	private void shareResult(PluginCall call, ActivityResult result) {
		// Cleanup and resolve run whatever the result code, so a cancelled chooser also frees the
		// slot.
		deleteRecursively(activeExportDirectory);
		activeExportDirectory = null;
		call.resolve();
	}

	@Override
	protected void handleOnDestroy() {
		// Removes a still-open share's files when the plugin goes away. The pending call is not
		// resolved here.
		deleteRecursively(activeExportDirectory);
		activeExportDirectory = null;
	}

	private File exportRoot() {
		return new File(getContext().getCacheDir(), "exports");
	}

	private static void validateName(String name) throws IOException {
		// Rejects blank names and names containing either slash style. The getName comparison also
		// requires the name to be a single path component.
		if (name.isBlank() || name.contains("/") || name.contains("\\") || !name.equals(new File(name).getName())) {
			throw new IOException("An export file name is invalid.");
		}
	}

	/**
	 * Deletes children first because File.delete cannot remove a non-empty directory. Failed
	 * deletes are ignored.
	 */
	private static void deleteRecursively(File path) {
		if (path == null || !path.exists()) return;
		File[] children = path.listFiles();
		if (children != null) for (File child : children) deleteRecursively(child);
		path.delete();
	}
}
