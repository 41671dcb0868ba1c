/*
 * Builds the face database in one background pass over the device's images. onHandleIntent first
 * runs a chain of guards: read permission, FaceDb.canInitialize, an operational face-rect
 * detector, an external files directory and a retry limit. FaceDb.init must already have run,
 * because getInstance depends on it. It then reads MediaStore images newest first and passes each
 * one to FaceScanner, which records results in the shared FaceDb instance. The scan stops after
 * three minutes and saves whatever it has collected.
 */
package com.ixneren.facedetection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.ixneren.common.Files;
import com.ixneren.common.Stopwatch;
import com.ixneren.common.Strings;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateFaceDbService extends IntentService {

  private static final String TAG = CreateFaceDbService.class.getSimpleName();

  public CreateFaceDbService() {
    super("CreateFaceDbService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AppLog.assertNotMainThread();

    if (intent != null) {
      String readPermission = "android.permission.READ_EXTERNAL_STORAGE";
      if (ContextCompat.checkSelfPermission(getApplicationContext(), readPermission)
          != PackageManager.PERMISSION_GRANTED) {
        AppLog.debug(TAG, "External storage Read permissions not granted, aborting.");
        return;
      }

      FaceDb db = FaceDb.getInstance();
      // False when the database file already exists or init set no path, so an existing database
      // is never rebuilt here.
      if (!db.canInitialize()) {
        AppLog.debug(TAG, "Can't initialize FaceDb. Already existing? [" + db.dbExists() + "]");
        return;
      }

      FaceDetectionService faceRectsDetector = FaceRectsDetectorProvider.getDetector(this);

      // The detector comes from a shared provider, and every exit from this point on releases it.
      if (faceRectsDetector == null || !faceRectsDetector
          .isOperational(FaceDetectionService.DetectionMode.FACE_RECTS_ONLY)) {
        AppLog.debug(TAG, "FaceDetector not available, good bye.");
        if (faceRectsDetector != null) {
          faceRectsDetector.release();
        }
        return;
      }

      File filesDir = getExternalFilesDir(null);
      if (filesDir != null) {
        String externalMemoryFilesDirPath = filesDir.getAbsolutePath();
        String dbPath = Files.join(externalMemoryFilesDirPath, new String[]{"cdbf"});
        File f = new File(dbPath);
        // The finally block deletes this marker, so it survives only if an earlier run stopped
        // inside the try. The counter defaults to 1: the first leftover found writes 2, the second
        // writes 3, and the third reads 3 and gives up because 3 > 2.
        if (f.exists()) {
          final String sp_cnd_failures = "nt";
          SharedPreferences sp =
              getSharedPreferences("cndf", Context.MODE_PRIVATE);
          int listeningTries = sp.getInt(sp_cnd_failures, 1);

          if (listeningTries > 2) {
            AppLog.warning(TAG, "Too many failures creating db, not trying again.");
            ErrorReporter.getInstance().log("Too many failures creating db, not trying again.");
            faceRectsDetector.release();
            return;
          } else {
            listeningTries = listeningTries + 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(sp_cnd_failures, listeningTries);
            editor.apply();
          }
        }


        AppLog.info(TAG, "Starting FaceDB creation");
        int photosAnalyzed = 0;
        int photosWithFacesFound = 0;
        Stopwatch timer = Stopwatch.start("detection");

        PowerManager.WakeLock lock = null;
        Cursor c = null;
        try {
          PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "faceDbWakeLock");
          // 183000 ms is three seconds past the three-minute scan limit, but the lock is taken
          // before the query, whose time does not count toward that limit.
          lock.acquire(183000L);

          // Creates the in-progress marker checked above; an IOException here goes to the catch
          // below, and finally still runs.
          f.createNewFile();

          String[] columns =
              {BaseColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION};

          c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
              null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

          if (c != null) {
            // An empty result skips both the scan and db.save, leaving only the cleanup in
            // finally.
            if (c.moveToFirst()) {
              int imageIdColumnIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
              if (imageIdColumnIndex == -1) {
                throw new IllegalArgumentException("MediaStore has no _ID column");
              }
              int imagePathColumnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
              int orientationColumnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

              // Only checks that the column exists; its value is not used.
              c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

              long start = System.currentTimeMillis();

              List<FaceRecord> records = new ArrayList<>();
              // Copies every row into a FaceRecord first, so the cursor can be closed before the
              // slow per-image scan.
              while (!c.isAfterLast()) {
                FaceRecord record = new FaceRecord();
                record.id = c.getLong(imageIdColumnIndex);

                record.path = c.getString(imagePathColumnIndex);
                record.orientation = c.getInt(orientationColumnIndex);

                records.add(record);

                c.moveToNext();
              }

              c.close();
              // Set to null so the finally block does not close the cursor a second time.
              c = null;

              long lastBatchEndTime = 0;
              for (FaceRecord r : records) {

                long timePassed = System.currentTimeMillis() - start;
                // On timeout the partial results are saved before returning, and finally still
                // deletes the marker and releases resources.
                if (timePassed > 3 * 60 * 1000) { //three minutes
                  AppLog.warning(TAG, "Stopping face db scan after too long time. Scanned " + photosAnalyzed + " images");
                  db.save();
                  return;
                }

                // Failures inside scanning are caught by FaceScanner and count as no face found.
                boolean faceFound = FaceScanner.scanImage(this, r.id, r.path, r.orientation, db, faceRectsDetector);

                if (faceFound) {
                  photosWithFacesFound++;
                }

                photosAnalyzed++;

                // Logs after the 1st, 31st, 61st... image
                if ((photosAnalyzed - 1) % 30 == 0) {
                  long lastBatchDuration = 0;
                  long currentBatchEndTime = System.currentTimeMillis();
                  // lastBatchEndTime is 0 only before the first log, so that line has no duration;
                  // the line after image 31 reports the time since the line after image 1.
                  if (lastBatchEndTime != 0) {
                    lastBatchDuration = currentBatchEndTime - lastBatchEndTime;
                  }

                  String lastBatchDurationStr = lastBatchEndTime == 0 ? "" : " batch took: " + Strings.formatDuration(Locale.US, lastBatchDuration);
                  lastBatchEndTime = currentBatchEndTime;

                  AppLog.debug(TAG, "Processed " + photosAnalyzed + ", found " + photosWithFacesFound + " photos with faces in them." + lastBatchDurationStr);
                }
              }
              // An IOException from save is only logged by the catch below.
              db.save();
            } //moveToFirst
          } else {
            AppLog.debug(TAG, "Can't build faces db, got a null cursor");
            return;
          }
        } catch (IllegalArgumentException e) {
          // getColumnIndexOrThrow throws this when a requested column is missing.
          AppLog.debug(TAG, "Can't get expected column index", e);
          return;
        } catch (IOException e) {
          AppLog.debug(TAG, "failed saving face db:", e);
        } finally {
          f.delete();

          // The timed lock can expire on its own, and a release that finds it no longer held
          // throws a RuntimeException, which is caught here.
          if (lock != null && lock.isHeld()) {
            try {
              lock.release();
            } catch (RuntimeException re) {
              AppLog.warning(TAG, "lock already released");
            }
          }

          if (c != null) {
            c.close();
          }
          if (faceRectsDetector != null) {
            faceRectsDetector.release();
          }

          AppLog.info(TAG, "Done. processed " + photosAnalyzed + ", found " + photosWithFacesFound + " photos with faces in them. took: " + timer.elapsed().toString());
        }
      } else {
        // getExternalFilesDir returns null when shared storage is unavailable.
        AppLog.error(TAG, "Can't access external memory right now, can't create FaceDB. good bye");
        faceRectsDetector.release();
      }
    }
  }

  /**
   * One MediaStore row: the image id used for the thumbnail lookup, the file path used as the
   * database key, and the rotation in degrees.
   */
  private static class FaceRecord {
    long id;
    String path;
    int orientation;
  }

}
