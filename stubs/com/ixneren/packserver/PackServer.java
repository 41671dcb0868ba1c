// A stand-in for the maker's content pack server: serves the packs (<id>.czip) and their previews
// (<id>_preview.jpg) of one folder over HTTP on this machine, and builds a .czip from a folder.
package com.ixneren.packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackServer {

	/**
	 * Usage: {@code serve <folder> <port>} or {@code build <pack folder> <out.czip>}.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length == 3 && args[0].equals("serve")) {
			HttpServer server = start(new File(args[1]), Integer.parseInt(args[2]));
			System.out.println("Serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/");
		} else if (args.length == 3 && args[0].equals("build")) {
			buildPack(new File(args[1]), new File(args[2]));
		} else {
			System.err.println("usage: PackServer serve <folder> <port> | build <pack folder> <out.czip>");
			System.exit(2);
		}
	}

	/**
	 * Serves each file of folder at "/<file name>" on the loopback address; port 0 picks a free port.
	 */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
				if (file.isFile() && file.getParentFile().equals(folder)) {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Zips the files under folder by their paths in it (e.g. "stickers/star.png") and writes the
	 * zip's CRC-32 as an 8-byte long followed by the zip: the checksummed zip the app unpacks.
	 */
	public static void buildPack(File folder, File out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addFiles(zip, folder, "");
		zip.close();
		CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray());
		DataOutputStream file = new DataOutputStream(new FileOutputStream(out));
		file.writeLong(crc.getValue());
		bytes.writeTo(file);
		file.close();
	}

	private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addFiles(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
