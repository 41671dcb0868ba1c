/*
 * Exercises the Files helpers inside a JUnit temporary folder: path joining, then copy, move, read
 * and recursive delete.
 */
package com.ixneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void joinAddsOneSlashBetweenParts() {
		assertEquals("a/b/c.txt", Files.join("a", "b", "c.txt"));
		// When the first part already ends with a slash, join adds none, so the URL keeps single
		// slashes.
		assertEquals("http://cdn.example/fonts/x.ttf", Files.join("http://cdn.example/fonts/", "x.ttf"));
	}

	@Test
	public void copyMoveReadAndDeleteDirectory() throws Exception {
		String dir = Files.join(tmp.getRoot().getPath(), "doc", "mix");
		// The doc parent does not exist yet, so this call must create both levels for the writes
		// below to work.
		Files.createDirectory(dir, true);
		String a = Files.join(dir, "def2");
		FileOutputStream out = new FileOutputStream(a);
		out.write("héllo\nworld".getBytes("UTF-8"));
		out.close();

		String b = Files.join(dir, "def2.1");
		Files.copy(a, b);
		Files.move(b, Files.join(dir, "moved.txt"));
		// After move, nothing is left at the source path.
		assertFalse(Files.exists(b));
		assertEquals("héllo\nworld", Files.readAsString(Files.join(dir, "moved.txt")));
		assertEquals("txt", Files.getExtension(Files.join(dir, "moved.txt")));
		// A buffer smaller than the content still reads all of it.
		assertEquals("héllo", Files.readAsString(new ByteArrayInputStream("héllo".getBytes("UTF-8")), new byte[2]));

		// Deleting doc removes it with everything under it, while the temporary root above it
		// stays.
		Files.deleteDirectory(Files.join(tmp.getRoot().getPath(), "doc"));
		assertFalse(new File(dir).getParentFile().exists());
		assertTrue(tmp.getRoot().exists());
	}
}
