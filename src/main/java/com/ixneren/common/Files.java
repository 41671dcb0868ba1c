package com.ixneren.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path and file helpers working on path strings.
 */
public class Files {

	/**
	 * Joins the parts with "/", adding one only where the left part does not already end with it,
	 * so "a/" and "b" give "a/b". Works for URLs too.
	 */
	public static String join(String path, String... parts) {
		StringBuilder sb = new StringBuilder(path);
		for (String part : parts) {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
				sb.append('/');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void createDirectory(String path, boolean recursive) {
		File dir = new File(path);
		if (recursive) {
			dir.mkdirs();
		} else {
			dir.mkdir();
		}
	}

	/**
	 * Returns the text after the last dot of the file name, without the dot, or "" when it has none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the directory with everything in it. A missing directory is left as it is.
	 */
	public static void deleteDirectory(String path) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child.getPath());
				} else {
					child.delete();
				}
			}
		}
		delete(path);
	}

	public static void copy(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Renames the file; where that fails (e.g. across file systems) it is copied and then deleted.
	 */
	public static void move(String from, String to) throws IOException {
		if (!new File(from).renameTo(new File(to))) {
			copy(from, to);
			delete(from);
		}
	}

	public static String readAsString(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return readAsString(in, new byte[8192]);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end as UTF-8, using buf for the reads. The stream is left open.
	 */
	public static String readAsString(InputStream in, byte[] buf) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
