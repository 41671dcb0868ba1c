package com.ixneren.content.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixneren.common.android.Layer;
import com.ixneren.common.callbacks.Callback;
import com.ixneren.packserver.PackServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File pack;
	private String url;
	private Context context = RuntimeEnvironment.getApplication();
	private String storagePath;

	@Before
	public void serveSamplePack() throws Exception {
		storagePath = tmp.newFolder().getPath();
		File served = tmp.newFolder();
		pack = new File(served, "fun_stickers.czip");
		PackServer.buildPack(new File("stubs/packs/fun_stickers"), pack);
		server = PackServer.start(served, 0);
		url = "http://localhost:" + server.getAddress().getPort() + "/fun_stickers.czip";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadFetchesAndUnpacksThePack() {
		final List<Integer> progress = new ArrayList<Integer>();
		assertTrue(Layer.download(context, url, Layer.FileFormat.CHECKSUMMED_ZIP, storagePath, false, new Callback<Integer>() {
			@Override
			public void call(Integer percent) {
				progress.add(percent);
			}
		}));
		assertTrue(new File(storagePath, "stickers/sun.png").isFile());
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}

	@Test
	public void aPackFailingItsChecksumIsNotUnpacked() throws Exception {
		RandomAccessFile file = new RandomAccessFile(pack, "rw");
		file.seek(pack.length() - 30);
		file.write(~file.read());
		file.close();
		assertFalse(Layer.download(context, url, Layer.FileFormat.CHECKSUMMED_ZIP, storagePath, false, null));
		assertFalse(new File(storagePath, "stickers").exists());
	}
}
