package com.ixneren.common.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files kept by key in a folder of the app's cache dir. A key's file is named by the MD5 of the
 * key, so any string (a url) can be a key.
 */
public class DiskCache {

	private final File dir;

	public DiskCache(Context context, String dirName) throws IOException {
		dir = new File(context.getCacheDir(), dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't create cache dir " + dir);
		}
	}

	public boolean contains(String key) {
		return new File(getPath(key)).exists();
	}

	public String getPath(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
			return new File(dir, String.format("%032x", new BigInteger(1, digest))).getAbsolutePath();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the stream to the key's file; the stream is not closed.
	 */
	public void put(InputStream in, String key) throws IOException {
		OutputStream out = new FileOutputStream(getPath(key));
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			remove(key);
			throw e;
		} finally {
			out.close();
		}
	}

	public void remove(String key) {
		new File(getPath(key)).delete();
	}
}
