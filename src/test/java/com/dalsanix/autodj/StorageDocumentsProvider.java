/*
 * Maps document URIs to files under root: file takes the document id from the URI and drops
 * everything up to the first colon. query lists a folder's children as rows, and openFile opens
 * the mapped file read-only. The tests' write helper uses the same root, so what they write is
 * what the plugin lists and copies. Inserts, deletes, updates and types return empty values.
 */
package com.dalsanix.autodj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's documents provider (the system storage app), the host's part, for the tests: a
 * document id "primary:Music/a.mp3" is the file Music/a.mp3 under the app's files/storage folder.
 */
public final class StorageDocumentsProvider extends ContentProvider {
	/** The tree authority that the system's picker hands out. */
	static final String AUTHORITY = "com.android.externalstorage.documents";

	static File root() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
	}

	private static File file(Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		// For primary:Music/House/a.MP3 the part after the colon, Music/House/a.MP3, is resolved
		// under root; an id with no colon keeps its whole text, since indexOf gives -1 and the
		// substring starts at 0.
		return new File(root(), id.substring(id.indexOf(':') + 1));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Answers the child-document query. Files get no MIME type here. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Columns follow the caller's projection, and MatrixCursor's row builder skips any value
		// for a column the caller did not ask for.
		MatrixCursor cursor = new MatrixCursor(projection);
		String parent = DocumentsContract.getDocumentId(uri);
		for (File child : file(uri).listFiles()) {
			// Child ids are the parent id, then /, then the name, which is how
			// primary:Music/House/Deep/b.flac arises in the list test.
			cursor.newRow()
				.add(Document.COLUMN_DOCUMENT_ID, parent + "/" + child.getName())
				.add(Document.COLUMN_DISPLAY_NAME, child.getName())
				.add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR : null)
				.add(Document.COLUMN_SIZE, child.length());
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored, and a missing file makes ParcelFileDescriptor.open throw
		// FileNotFoundException, which the failed copy in the tests relies on.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
