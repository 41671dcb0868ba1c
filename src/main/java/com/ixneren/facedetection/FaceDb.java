/*
 * Keeps face-detection results for each photo in a PersistentMap file in the app's external files
 * directory, shared process-wide. init picks one of two modes and the file path. getInstance then
 * lazily builds the single instance with one backing map for that mode: either a boolean per photo
 * or that photo's list of face rectangles. Entries are keyed by the hash code of the photo path.
 * loadOrRebuild loads the file or, if that fails, starts CreateFaceDbService, which fills the map
 * and calls save.
 */
package com.ixneren.facedetection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.ixneren.common.Files;
import com.ixneren.common.PersistentMap;
import com.ixneren.common.Sizes;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class hold face&photo record.
 */
public class FaceDb {

  public enum FaceDbType {
    /**
     * Each mode uses its own file name, so switching mode opens a different database rather than
     * converting the existing one.
     */
    DETECT_FACE_EXISTENCE("face.db"), SAVE_FACE_RECTS("face_detailed.db");

    private String fileName;

    FaceDbType(String fName) {
      fileName = fName;
    }

    public String getFileName() {
      return fileName;
    }
  }

  ;

  private static final String TAG = FaceDb.class.getSimpleName();

  /**
   * Process-wide state: init sets dbType and dbPath, and getInstance builds the instance from
   * them, so init must come first.
   */
  private static FaceDb instance;
  private static FaceDbType dbType;
  private static String dbPath = null;

  /**
   * Only the map for the current dbType is created; the other stays null, and currentDb picks
   * between them.
   */
  private PersistentMap<Integer, Boolean> existenceDb;
  private PersistentMap<Integer, List<ImageAreaOfInterest2>> rectsDb;

  private FaceDb() {
  }

  public static boolean init(Context context) {
    return init(context, FaceDbType.DETECT_FACE_EXISTENCE);
  }

  public static boolean init(Context context, FaceDbType type) {
    // Returns false when external storage is unavailable; dbPath then stays null, so canInitialize
    // is false and the assertion in getInstance is not met.
    boolean result = false;

    // The instance keeps the cache that matched dbType when it was built, so init is meant to run
    // once, before getInstance.
    AppLog.assertTrue(instance == null, "init already called");

    AppLog.debug(TAG, "Setting DB type: " + type.name());
    dbType = type;

    File filesDir = context.getExternalFilesDir(null);

    if (filesDir != null) {
      String externalMemoryFilesDirPath = filesDir.getAbsolutePath();
      dbPath =
          Files.join(externalMemoryFilesDirPath, new String[]{type.getFileName()});
      result = true;
    }

    return result;
  }

  public static FaceDb getInstance() {
    if (instance == null) {
      AppLog.assertTrue(dbPath != null, "init must be called before getInstance()");
      instance = new FaceDb(dbPath);
    }

    return instance;
  }

  private FaceDb(String path) {
    if (dbType == FaceDbType.DETECT_FACE_EXISTENCE) {
      existenceDb = new PersistentMap<>(path);
    } else {
      rectsDb = new PersistentMap<>(path);
    }
  }

  /**
   * Stores fresh objects built from each rectangle's four edges, so later changes to the caller's
   * objects do not alter the stored list.
   */
  public synchronized void saveRects(String path, List<ImageAreaOfInterest2> rects){
    List<ImageAreaOfInterest2> tmpRects = new ArrayList<>(rects.size());
    for(ImageAreaOfInterest2 r : rects){
      tmpRects.add(new ImageAreaOfInterest2(r.getLeft(), r.getTop(), r.getRight(), r.getBottom()));
    }
    storeRects(path, tmpRects);
  }

  public synchronized void storeRects(String path, List<ImageAreaOfInterest2> rects) {
    // Paths that Sizes.isEmpty reports as empty are skipped and leave no record.
    if(Sizes.isEmpty(path)){
      return;
    }

    // An empty or null list still records a result: in existence mode it stores false, and in
    // rects mode it stores the list itself, so an empty list later looks up as false and null as
    // unknown. Paths with equal hashCode values share one entry.
    boolean found = rects != null && rects.size() > 0;
    if (dbType == FaceDbType.DETECT_FACE_EXISTENCE) {
      existenceDb.put(path.hashCode(), found);
    } else {
      rectsDb.put(path.hashCode(), rects);
    }
  }

  /**
   * Checks if faces are present by looking up the DB
   *
   * @param path Path of the photo
   * @return true if faces are present, false if no faces, or null if unknown
   */
  public synchronized Boolean lookup(String path) {
    // In rects mode the answer comes from the stored list's size: two rectangles give true, an
    // empty list gives false, and no entry gives null.
    int pathHashCode = path.hashCode();
    if (dbType == FaceDbType.DETECT_FACE_EXISTENCE) {
      return existenceDb.get(pathHashCode);
    } else {
      return
          rectsDb.get(pathHashCode) == null ?
              null : rectsDb.get(pathHashCode).size() > 0;
    }
  }

  public void save() throws IOException {
    currentDb().save();
  }

  public boolean isLoaded() {
    return currentDb().isLoaded();
  }

  /**
   * A failed load is not retried here; it hands off to the creation service, which does nothing if
   * the file already exists.
   */
  public void loadOrRebuild(final Context context) {
    if (!isLoaded()) {
      if (!currentDb().load()) {
        ErrorReporter.getInstance().log("Facedatabase load failed. Rebuilding");
        AppLog.debug(TAG, "Facedatabase load failed. Rebuilding");
        startCreationService(context);
      }
    } else {
      AppLog.debug(TAG, "not loading, already loaded.");
    }
  }

  public boolean canInitialize() {
    return !dbExists() && dbPath != null;
  }

  public boolean dbExists() {
    return currentDb().exists();
  }

  /**
   * Returns the raw PersistentMap type because the two maps hold different value types.
   */
  private PersistentMap currentDb() {
    return dbType == FaceDbType.DETECT_FACE_EXISTENCE ? existenceDb : rectsDb;
  }

  /**
   * This checks WRITE_EXTERNAL_STORAGE while the service checks READ_EXTERNAL_STORAGE. The
   * existence check runs off the calling thread, and the service checks it again through
   * canInitialize.
   */
  public static void startCreationService(final Context context) {
    final String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";

    if (ContextCompat.checkSelfPermission(context, writePermission)
        != PackageManager.PERMISSION_GRANTED) {
      AppLog.warning(TAG, "No Permission, can't build face database");
    } else {
      AppEnvironment.runInBackground(new Runnable() {
        @Override
        public void run() {
          FaceDb db = FaceDb.getInstance();

          if (!db.dbExists()) {
            AppLog.debug(TAG, "Launching face database creation");
            Intent faceDbCreationIntent = new Intent(context, CreateFaceDbService.class);
            context.startService(faceDbCreationIntent);
          } else {
            AppLog.error(TAG, "Face database already exists, no need to initialize service.");
          }
        }
      });
    }
  }
}
