/*
 * Tests DiskCache under Robolectric: an entry is keyed by its download URL, query string included,
 * and a stream that fails part way must leave no entry.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

	@Test
	public void aDownloadPutUnderItsUrlIsFoundUntilRemoved() throws IOException {
		DiskCache cache = new DiskCache(RuntimeEnvironment.getApplication(), "fegallery");
		String url = "http://example.com/offer.png?size=2";
		assertFalse(cache.contains(url));

		// The stream's bytes are written to the file that getPath gives for the URL.
		cache.put(new ByteArrayInputStream(new byte[]{7, 8, 9}), url);
		assertTrue(cache.contains(url));
		assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(Paths.get(cache.getPath(url))));

		cache.remove(url);
		assertFalse(cache.contains(url));
	}

	@Test
	public void aDownloadDroppedPartWayIsNotCached() throws IOException {
		DiskCache cache = new DiskCache(RuntimeEnvironment.getApplication(), "fegallery");
		String url = "http://example.com/dropped.png";
		// The stream returns 7 three times; on the fourth read left is already 0, so it throws as
		// a dropped connection would.
		InputStream dropped = new InputStream() {
			private int left = 3;

			@Override
			public int read() throws IOException {
				if (left-- == 0) {
					throw new IOException("connection reset");
				}
				return 7;
			}
		};
		// The test accepts put either passing the IOException on or handling it itself; in both
		// cases the URL must not count as cached.
		try {
			cache.put(dropped, url);
		} catch (IOException expected) {
		}
		assertFalse(cache.contains(url));
	}
}
