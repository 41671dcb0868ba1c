package com.ixneren.photosuite.editor.model;

import com.google.gson.Gson;

/**
 * Reads and writes a Document as the JSON text of its def2 file.
 */
public class DocumentSerializer {
	private static final Gson gson = new Gson();

	public static String serialize(Document document) {
		return gson.toJson(document);
	}

	public static Document deserialize(String data) {
		return gson.fromJson(data, Document.class);
	}
}
