package com.ixneren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the device's downloadable fonts provider (authority com.google.android.gms.fonts), which this
 * host lacks. It answers the FontsContract query (selection "query = ?", the argument a bare family name or
 * "name=Family&weight=700&italic=1.0&...") from a folder of font files: <folder>/<Family Name>.ttf serves every
 * style of the family, its row giving the weight and italic the query asks for (400 and upright when it gives
 * none); a family with no file gets RESULT_CODE_FONT_NOT_FOUND. A row's file id opens its file.
 * The tests and the start command register it as the package com.google.android.gms.
 */
public class FontsProvider extends ContentProvider {
	private final File folder;
	private final List<File> files = new ArrayList<File>();

	public FontsProvider(File folder) {
		this.folder = folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : selectionArgs[0].split("&")) {
			int equals = pair.indexOf('=');
			query.put(equals < 0 ? "name" : pair.substring(0, equals), pair.substring(equals + 1));
		}
		File file = new File(folder, query.get("name") + ".ttf");
		MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
				Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
		if (!file.isFile()) {
			cursor.addRow(new Object[] {0, 0, 0, null, 400, 0, Columns.RESULT_CODE_FONT_NOT_FOUND});
			return cursor;
		}
		files.add(file);
		String weight = query.get("weight");
		String italic = query.get("italic");
		cursor.addRow(new Object[] {files.size() - 1, files.size() - 1, 0, null, weight == null ? 400 : Integer.parseInt(weight),
				italic == null ? 0 : (int) Float.parseFloat(italic), Columns.RESULT_CODE_OK});
		return cursor;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
