/*
 * Keeps each photo-editing document in its own directory under the storage root, holding a text
 * data file "def2", an "image.rbf" bitmap, a "thumb.png" thumbnail and a "mix" subfolder. Saves
 * keep one ".1" backup of the data and image files, and loadDocument falls back to those backups
 * when the current data file cannot be read, copying them back into place. Image saves can run on
 * a background thread; until one finishes, the bitmap stays readable through a shared static cache
 * keyed by document id. The class also builds paths for pack content (frames, demo photos,
 * videos), undo bitmaps and temporary folders.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.Files;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.Strings;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.AppStorageDirs;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapFile;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.model.DocumentSerializer;
import com.ixneren.photosuite.lib.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DocumentStorage extends AppStorageDirs {

	private static final String LOG_TAG = DocumentStorage.class.getSimpleName();

	/**
	 * Holds bitmaps whose background save may not have finished yet, keyed by document id;
	 * synchronized because the UI thread and save threads both touch it.
	 */
	private static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private static String DOC_DIR_PREFIX = "doc_";
	
	/**
	 * Returns null only when getRoot does; otherwise joins without checking existence, e.g. id
	 * "a1b2c3" gives root + "/doc_a1b2c3".
	 */
	public static String getDocumentDir(Context context, String documentId) {
		String root = getRoot(context);
		return root == null ? null : (root + "/" + DOC_DIR_PREFIX + documentId);
	}

	public static boolean documentExists(Context context, String documentId) {
		String path = getDocumentDir(context, documentId);
		return path == null ? false : new File(path).exists();
	}

	/**
	 * Creates only the last directory level (mkdir, not mkdirs), and the path is returned whether
	 * or not mkdir succeeded; only a null root yields null. The ".nomedia" marker is added just
	 * when the directory is newly made here.
	 */
	public static String createDocumentDir(Context context, String documentId) {
		String result = getDocumentDir(context, documentId);
		if (result != null) {
			final File docDir = new File(result);
			if (!docDir.exists()) {
				docDir.mkdir();
				createNoMediaFile(docDir);
			}
		}
		return result;
	}

	/**
	 * An existing marker is left as is; a failure to create it is reported rather than thrown, so
	 * callers continue.
	 */
	public static void createNoMediaFile(File dir) {
		File noMedia = new File(dir, ".nomedia");

		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				ErrorReporter.getInstance().report(LOG_TAG + ":createNoMediaFile:" + e.getMessage());
			}
		}
	}

	public static void deleteDocument(Context context, String documentId) {
		String tmpDirPath = getDocumentDir(context, documentId);
		if (tmpDirPath != null) {
			Files.deleteDirectory(tmpDirPath);
		}
	}

	/**
	 * Draws 6-character alphanumeric ids and retries until no document directory with that id
	 * exists; the id is not reserved, so the caller must create the directory before another call
	 * could pick the same one.
	 */
	public static String generateDocumentId(Context context) {
		final int ID_LENGTH = 6;
		final Strings strings = new Strings(Strings.CharacterSet.ALPHANUMERIC);
		String randomId;
		do {
			randomId = strings.generate(ID_LENGTH);
		} while(documentExists(context, randomId));
		return randomId;
	}

	public static String getDocumentFile(Context context, String documentId, String filename) {
		String documentDir = getDocumentDir(context, documentId);
		return documentDir == null ? null : (documentDir + "/" + filename);
	}

	/**
	 * Synchronized on the class, so two saves of the data file cannot interleave, and
	 * getEditedImagePath cannot read while a write is in progress. Errors are reported, not
	 * thrown.
	 */
	public static synchronized void writeDocumentData(Context context, String documentId, String data) {
		String documentPath = createDocumentDir(context, documentId);
		if (documentPath == null) {
			ErrorReporter.getInstance().reportException(new IllegalStateException("Failed to create path for document:" + documentId));
			return;
		}

		BufferedWriter out = null;

		try {
			// Rotation order matters: the old backup is deleted, then the current file moves to
			// "def2.1", and only then is the new file written, so one good earlier version
			// survives a write that fails midway.
			String path = documentPath + "/def2";
			if (Files.exists(path)) {
				try {
					String backup = getBackupPath(path);
					Files.delete(backup);
					Files.move(path, backup);
				} catch (Exception e) {
					//we can fail to keep a backup, this is not something which should stop the save
					AppLog.warn(LOG_TAG, "Failed to keep a backup, ignoring.", e);
				}
			}
			// FileWriter truncates or creates the file; if the rename above failed, the previous
			// contents are overwritten without a backup.
			out = new BufferedWriter(new FileWriter(path));
			out.write(data);
			out.flush();
		} catch (IOException e) {
			AppLog.warn(LOG_TAG, "Error:", e);
			ErrorReporter.getInstance().reportException(e);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}					
		}				
	}

	/**
	 * Reads "def2" first; if that yields no Document (missing, unreadable or failing to
	 * deserialize), reads "def2.1". On a backup hit, the backup is copied over the current file
	 * and the edited image's ".1" copy is copied over the image, so the next load reads the
	 * restored pair directly. Returns null, after a report, when neither file loads.
	 */
	public static Document loadDocument(Context context, String documentId) {
		Document doc = readDocumentFile(context, documentId, DocumentFileType.CURRENT);
		if (doc == null) {
			doc = readDocumentFile(context, documentId, DocumentFileType.BACKUP);
			if (doc != null) {
				String backupPath = getDocumentDir(context, documentId);
				if (backupPath != null) {
					backupPath += "/def2";
					if (Files.exists(backupPath)) {
						// Read before the copy below overwrites the file, so the report carries
						// the end of the bad file.
						String tail = readFileTail(backupPath);
						
						try {
							Files.copy(getBackupPath(backupPath), backupPath);
						} catch (IOException e) {
							AppLog.warn(LOG_TAG, e.getMessage(), e);
							ErrorReporter.getInstance().reportException(e);
						}
						Exception e = new Exception("Deleted corrupted document file. end of file: " + tail);
						AppLog.warn(LOG_TAG, e.getMessage(), e);
						ErrorReporter.getInstance().reportException(e);
					}
				}
				// The image path comes from the backup document, so the image restored is the one
				// that matches it.
				String imagePath = doc.getEditedImagePath();
				String imageBackup = getBackupPath(imagePath);
				if (Files.exists(imageBackup)) {
					try {
						Files.copy(imageBackup, imagePath);
					} catch (Exception e) {
						AppLog.warn(LOG_TAG, e.getMessage(), e);
						ErrorReporter.getInstance().reportException(e);
					}
				}
			} else {
				ErrorReporter.getInstance().reportException(new IllegalStateException("Couldn't load document even from backup file"));
			}
		}
		return doc;
	}
	
	/**
	 * Keeps at most the last 100 characters, e.g. a 250-character file gives substring(150). Any
	 * read error turns into a fixed message instead of an exception, since the result only feeds
	 * an error report.
	 */
	private static String readFileTail(final String path) {
		String tail = null;
		try {
			tail = Files.readAsString(path);
			if (tail != null) {
				int length = tail.length() ;
				if (length > 100) {
					tail = tail.substring(length - 100);		
				}
			}
		} catch (Exception e) {
			tail = "failed to read file.";
		}
		return tail;
	}

	/**
	 * Returns null, after reporting, when the directory is missing, the read returns null, or
	 * reading or deserializing throws; loadDocument relies on that null to try the backup.
	 */
	private static Document readDocumentFile(Context context, String documentId, DocumentFileType fileType) {
		Document doc = null;
		if (!documentExists(context, documentId)) {
			ErrorReporter.getInstance().report(documentId + " doesn't exist. File Type: " + fileType);
		} else {
			String documentDirPath = DocumentStorage.getDocumentDir(context, documentId);
			if (documentDirPath == null) {
				ErrorReporter.getInstance().report(documentId + " path is null. File Type: " + fileType);
			} else {
				try {
					String data = null;
					String path = documentDirPath + "/def2";
					path = fileType == DocumentFileType.BACKUP ? getBackupPath(path) : path;
					data = Files.readAsString(path);
					
					if (data == null) {
						ErrorReporter.getInstance().report(documentId + " serialization returned null. File Type: " + fileType);
					} else {
						doc = DocumentSerializer.deserialize(data);
					}
				} catch (Exception e) {
					AppLog.warn(LOG_TAG, "Error: ", e);
					ErrorReporter.getInstance().reportException(e);
				}
			}
		}
		return doc;
	}

	/**
	 * Fire-and-forget: no callback and no ordering between calls, so two quick calls can finish in
	 * either order.
	 */
	public static void saveThumbnailAsync(final Context context, final String documentId, final Bitmap thumbnail) {
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				writeThumbnail(context, documentId, thumbnail);
			}
		}.start();
	}

	/**
	 * The single backup slot for a file, e.g. ".../def2" becomes ".../def2.1".
	 */
	private static String getBackupPath(String path) {
		return path + ".1";
	}
	
	/**
	 * Produces a square black PNG of the gallery thumbnail size, with the bitmap scaled so its
	 * shorter side fills the square and centred, cropping the longer side. A null bitmap yields a
	 * plain black thumbnail.
	 */
	public static void writeThumbnail(Context context, final String documentId, Bitmap bitmap) {
		int dim = (int)context.getResources().getDimension(R.dimen.gallery_thumbnail_size);
		Bitmap thumb = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(0xFF000000);
		Canvas canvas = new Canvas(thumb);

		if (bitmap != null) {	
			 Matrix matrix = new Matrix();
			 Paint paint = new Paint();
			 paint.setFilterBitmap(true);

			// Worked example with a 400x200 source and dim 100: translate by (-200,-100), factor =
			// 100/200 = 0.5, giving 200x100 centred at (50,50), so x runs from -50 to 150 and the
			// sides are cut off.
			matrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
			float minDim = Math.min(bitmap.getWidth(), bitmap.getHeight());
			float factor = (float)dim/minDim;
			
			matrix.postScale(factor, factor);
			matrix.postTranslate(thumb.getWidth()/2, thumb.getHeight()/2);
			canvas.drawBitmap(bitmap, matrix, paint);
		}

		String path = createDocumentDir(context, documentId);
		if (path != null) {
			try {
				FileOutputStream out = new FileOutputStream(path + "/thumb.png");
				thumb.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				// Sent only after the PNG is written and closed; an IOException skips it and is
				// logged but not reported.
				context.sendBroadcast(new Intent("com.ixneren.faceeditor.thumbnailchanged"));
			} catch (IOException e) {
				AppLog.error(LOG_TAG, "Error saving thumbnail in: " + path);
			}
		}
	}

	/**
	 * The bitmap is cached before the thread starts, so getCachedBitmap returns it at once while
	 * the file is still being written.
	 */
	public static void saveImageAsync(final Context context, final String documentId, final Bitmap bitmap,
			final com.ixneren.common.callback.ResultCallback<String> callback) {
		bitmapCache.put(documentId, bitmap);

		new Thread("SaveImageThread") {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				String path = DocumentStorage.saveImage(context, documentId, bitmap);
				if (path != null) {
					synchronized (bitmapCache) {
						// Removes the entry only if it is still this bitmap; a newer save for the
						// same document may have replaced it, and that one must stay cached until
						// its own save ends. On a failed save the entry is kept.
						if (bitmapCache.get(documentId) == bitmap) {
							bitmapCache.remove(documentId);
						}
					}
				}
				// Runs on the save thread, not the caller's thread, and receives null when saving
				// failed.
				if (callback != null) {
					callback.onResult(path);					
				}
			}
		}.start();
	}

	/**
	 * This can return null on errors
	 */
	public static String saveImage(Context context, String documentId, Bitmap bitmap) {
		// Returns null for a null bitmap, a null directory, or an IOException.
		String path = null;
		if (bitmap != null) {
			String dir = createDocumentDir(context, documentId);
			if(dir != null) {
				try {
					Stopwatch t = Stopwatch.start("save");
					path = dir + "/image.rbf";
					
					// Copies rather than moves, so the old image stays in place if BitmapFile.save
					// fails; loadDocument restores from this copy when it falls back to the data
					// backup.
					if (Files.exists(path)) {
						Files.copy(path, getBackupPath(path));
					}
					
					BitmapFile.save(path, bitmap);
					t.stop();
					AppLog.info(LOG_TAG, t.toString());
				} catch (IOException e) {
					ErrorReporter.getInstance().report(LOG_TAG + ":saveImage:" + e.getMessage());
					AppLog.error(LOG_TAG, "Error saving image to: " + dir);
					path = null;
				}
			}
		}
		return path;
	}

	/**
	 * Stored in the "mix" subfolder, which is created on demand; a null bitmap does nothing.
	 * Errors are reported and logged, not thrown.
	 */
	public static void saveMixDrawingLayer(Context context, String documentId, Bitmap bitmap) {
		if (bitmap != null) {
			String path = getMixDir(context, documentId, true);
			path = Files.join(path, "mix_drawing.rbf");
			try {
				BitmapFile.save(path, bitmap);
			} catch (IOException e) {
				ErrorReporter.getInstance().report(e.getMessage());
				AppLog.error(LOG_TAG, "Error saving mix restore drawing layer image to: " + path);
			}
		}
	}

	/**
	 * Returns null when the file cannot be loaded; the error is only logged, not reported.
	 */
	public static Bitmap loadMixDrawingLayer(Context context, String documentId) {
		String path = getMixDir(context, documentId, true);
		path = Files.join(path, "mix_drawing.rbf");
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFile.load(path);
		} catch (IOException e) {
			AppLog.error(LOG_TAG, "Error loading mix restore drawing layer image from: " + path);				
		}
		return bitmap;
	}


	public static void saveMixPatch(Context context, String documentId, Bitmap bitmap) {
		if (bitmap != null) {
			String path = getMixDir(context, documentId, true);
			path = Files.join(path, "mix_patch.rbf");
			try {
				BitmapFile.save(path, bitmap);
			} catch (IOException e) {
				ErrorReporter.getInstance().report(e.getMessage());
				AppLog.error(LOG_TAG, "Error saving mix restore patch image to: " + path);
			}
		}
	}

	public static Bitmap loadMixPatch(Context context, String documentId) {
		String path = getMixDir(context, documentId, true);
		path = Files.join(path, "mix_patch.rbf");
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFile.load(path);
		} catch (IOException e) {
			AppLog.error(LOG_TAG, "Error loading mix restore patch image from: " + path);				
		}
		return bitmap;
	}

	/**
	 * Overwrites the whole file with the given string. This file's modification time is what
	 * deleteStaleMixFiles checks.
	 */
	public static void saveMixBackgroundPath(Context context, String documentId, String backgroundPath) {
		String fileRoot = getMixDir(context, documentId, true);
		String path = Files.join(fileRoot, "mix_background_path.txt");
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(path));
			out.write(backgroundPath);
			out.flush();
		} catch (IOException e) {
			AppLog.error(LOG_TAG, e.getMessage(), e);
			ErrorReporter.getInstance().reportException(e);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}					
		}
	}

	/**
	 * Returns null when the document directory does not exist or the read fails.
	 */
	public static String loadMixBackgroundPath(Context context, String documentId) {
		String result = null;
		if (documentExists(context, documentId)) {
			String fileRoot = getMixDir(context, documentId, true);
			String path = Files.join(fileRoot, "mix_background_path.txt");
			try {
				result = Files.readAsString(path);
			} catch (IOException e) {
				AppLog.info(LOG_TAG, e.getMessage());
				ErrorReporter.getInstance().reportException(e);
			}
		}
		return result;
	}	
	
	/**
	 * True only when the "def2" data file itself exists, not just the directory.
	 */
	public static boolean hasDocumentFile(Context context, String documentId) {
		String path = getDocumentDataPath(context, documentId);
		return path == null ? false : new File(path).exists();
	}

	public static boolean hasThumbnail(Context context, String documentId) {
		String path = getThumbnailPath(context, documentId);
		return path == null ? false : new File(path).exists();
	}

	public static String getThumbnailPath(Context context, String documentId) {
		return getDocumentFile(context, documentId, "thumb.png");
	}

	public static String getDocumentDataPath(Context context, String documentId) {
		return getDocumentFile(context, documentId, "def2");
	}

	/**
	 * Performs a full loadDocument, including backup restore, just to read one field; it shares
	 * the class lock with writeDocumentData.
	 */
	public synchronized static String getEditedImagePath(Context context, String documentId) {
		Document doc = loadDocument(context, documentId);
		return doc == null ? null : doc.getEditedImagePath();
	}

	public static Bitmap getCachedBitmap(String documentId) {
		return bitmapCache.get(documentId);
	}

	/**
	 * Returns ids of "doc_"-prefixed subdirectories that contain a "def2" file, newest first by
	 * directory modification time. An unreadable root gives an empty list.
	 */
	public static List<String> listDocumentIds(Context context) {
		List<String> result = new ArrayList<String>();
		String root = getRoot(context);
		if (root != null) {
			File d = new File(root);
			File[] files = d.listFiles();
			if (files != null) {
				//most recent first
				ArrayList<File> folders = new ArrayList<File>();
				for (File file : files) {
					if (file.getName().startsWith(DOC_DIR_PREFIX)) {
						if (file.isDirectory()) {	
							folders.add(file);
						}
					}
				}
				// Compares b to a to get descending order, so the most recently modified folder
				// comes first.
				Collections.sort(folders, new Comparator() { 
					public int compare(Object a, Object b) {
						return compareByLastModified((File) a, (File) b);	 
					} 
					public int compareByLastModified(File a, File b) { 
						return Long.valueOf(b.lastModified()).compareTo(a.lastModified());	 
					}				
				});
				for (File folder : folders) {
					// Strips the prefix, e.g. "doc_a1b2c3" becomes "a1b2c3".
					String documentId = folder.getName().substring(DOC_DIR_PREFIX.length());
					String defPath = getDocumentDataPath(context, documentId);
					if (new File(defPath).exists()) {
						result.add(documentId);
					}
				}
			}
		}
		return result;
	}

	public static int countDocuments(Context context) {
		return listDocumentIds(context).size();
	}

	/**
	 * Selects between "def2" and its ".1" backup in readDocumentFile.
	 */
	private enum DocumentFileType {
		CURRENT,
		BACKUP
	}

	/**
	 * Pack folders sit beside the document directories under the same root; each getter returns
	 * null when the root is null.
	 */
	public static String getPacksDir(Context context) {
		String root = getRoot(context);
		return root == null ? null : Files.join(root, "packs");
	}

	public static String getFramesDir(Context context) {
		String path = getPacksDir(context);
		return path == null ? null : Files.join(path, "frames");
	}

	public static String getDemoPhotosDir(Context context) {
		String path = getPacksDir(context);
		return path == null ? null : Files.join(path, "demo_photos");
	}
	
	public static String getVideosDir(Context context) {
		String path = getPacksDir(context);
		return path == null ? null : Files.join(path, "videos");
	}
	

	/**
	 * Uses only the name part of the frame's image URI, placed in the frames folder.
	 */
	public static String getFrameImagePath(Context context, Frame frame) {
		return Files.join(getFramesDir(context), frame.getImageUri().getName());
	}

	/** The frame's image, from the app's resources or from the frames folder of its pack. */
	public static Bitmap decodeFrameImage(Context context, Frame frame) {
		// Resource-based frames are decoded from the app's resources; all others are decoded from
		// getFrameImagePath.
		if (frame.getImageUri().isFromResources()) {
			return BitmapFactory.decodeResource(context.getResources(), frame.getImageUri().getResourceId(context));
		}
		return BitmapFactory.decodeFile(getFrameImagePath(context, frame));
	}

	public static String getFrameIconPath(Context context, Frame frame) {
		return Files.join(getFramesDir(context), frame.getIconUri().getName());
	}

	public static String getUndoBitmapsDir(Context context, String documentId) {
		return Files.join(getDocumentDir(context, documentId), "undo_bitmaps");
	}

	public static String getDemoPhotoPath(Context context, String packId) {
		return Files.join(getDemoPhotosDir(context), packId + ".jpg");
	}
	
	public static String getVideoPath(Context context, String videoId) {
		return Files.join(getVideosDir(context), videoId + ".mp4");	
	}

	/**
	 * Returns the path even when creation is not requested and the folder is absent; callers then
	 * find no files in it.
	 */
	private static String getMixDir(Context context, String documentId, boolean createIfNotExists) {
		String mixDir = Files.join(getDocumentDir(context, documentId), "mix");
		if (createIfNotExists && !Files.exists(mixDir)) {
			Files.createDirectory(mixDir, false);
		}
		return mixDir;
	}

	/**
	 * Falls back to the cache dir when no external files dir exists. Each call makes a new folder
	 * named with 8 random alphanumeric characters under "tmp".
	 */
	public static String createTempDir(Context context) {
		File ed = context.getExternalFilesDir(null);
		if (ed == null) {
			ed = context.getCacheDir();
		}
		String dirPath = Files.join(ed.getAbsolutePath(), "tmp");
		String prefix = Strings.random(Strings.CharacterSet.ALPHANUMERIC, 8);
		dirPath = Files.join(dirPath, prefix);
		Files.createDirectory(dirPath, true);
		return dirPath;
	}

	/**
	 * Does not create the mix folder. Deletes it as a whole only when its background-path file
	 * exists and is old; with no such file, nothing is removed.
	 */
	static void deleteStaleMixFiles(Context context, String documentId) {
		String mixDir = getMixDir(context, documentId, false);

		String backgroundList = Files.join(mixDir, "mix_background_path.txt");

		if (Files.exists(backgroundList)) {
			// 3*60*60*1000 = 10,800,000 ms, i.e. three hours before now.
			long threeHoursAgo = System.currentTimeMillis() - (3*60*60*1000L);
			long lastModified = new File(backgroundList).lastModified();
			if (lastModified < threeHoursAgo) {
				//delete all the mix folder
				Files.deleteDirectory(mixDir);
			}
		}
	}

}
