package com.ixneren.common.android;

import android.content.Context;

import com.ixneren.common.callbacks.Callback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches a packed file over HTTP and unpacks it into a folder.
 */
public class Layer {
	private static final String TAG = Layer.class.getSimpleName();

	public enum FileFormat {
		/**
		 * The CRC-32 of a zip archive, as an 8-byte big-endian long, followed by the archive.
		 */
		CHECKSUMMED_ZIP
	}

	/**
	 * The file is saved under the app's external files folder by the last part of its url, checked
	 * against its checksum, and only then unpacked, so a damaged file leaves nothing in destDir.
	 *
	 * @param keepDownload whether the downloaded file stays after unpacking
	 * @param progressListener told the percentage fetched so far; may be null
	 * @return true if the file was fetched, matched its checksum and was unpacked
	 */
	public static boolean download(Context context, String url, FileFormat format, String destDir, boolean keepDownload, Callback<Integer> progressListener) {
		File file = new File(context.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
		try {
			fetch(url, file, progressListener);
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				long checksum = in.readLong();
				CheckedInputStream zip = new CheckedInputStream(in, new CRC32());
				copy(zip, null);
				if (checksum != zip.getChecksum().getValue()) {
					throw new IOException("Checksum mismatch");
				}
			} finally {
				in.close();
			}
			unzip(file, 8, new File(destDir));
			return true;
		} catch (IOException e) {
			AppLog.warn(TAG, "Failed downloading " + url + ": " + e);
			return false;
		} finally {
			if (!keepDownload) {
				file.delete();
			}
		}
	}

	private static void fetch(String url, File file, Callback<Integer> progressListener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					if (progressListener != null && length > 0 && done * 100 / length > percent) {
						percent = (int) (done * 100 / length);
						progressListener.call(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void unzip(File file, int offset, File destDir) throws IOException {
		InputStream in = new FileInputStream(file);
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
		try {
			in.skip(offset);
			String destPath = destDir.getCanonicalPath();
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File target = new File(destDir, entry.getName());
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					throw new IOException("Entry outside destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						copy(zip, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Reads in to its end, writing what it reads to out unless out is null.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			if (out != null) {
				out.write(buffer, 0, n);
			}
		}
	}
}
