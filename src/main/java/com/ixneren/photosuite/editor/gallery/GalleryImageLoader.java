/*
 * Reads the device's external image index newest first on a background thread and sorts up to 32
 * images into face, camera and other lists. The three lists are fields filled by loadImages during
 * doInBackground and read by deliverResults after onPostExecute, so AsyncTask's ordering keeps
 * them from being touched at the same time. The callback gets one list: faces first, then camera,
 * then other.
 */
package com.ixneren.photosuite.editor.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.facedetection.FaceDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the most recent gallery images in the background, grouping them into
 * images with faces, camera images and other images.
 */
public class GalleryImageLoader extends AsyncTask<String, Void, Void>{
	private static final String TAG = GalleryImageLoader.class.getSimpleName();
	private Activity activity;
	private List<Item> faceItems;
	private List<Item> cameraItems;
	private List<Item> otherItems;
	/**
	 * Cap on kept images; images dropped for the hinted bucket do not count toward it.
	 */
	private int maxCount;
	private boolean detectFaces;
	private Callback callback;

	public static interface Callback {
		void onImagesLoaded(List<Item> items);
	}
	
	/**
	 * One gallery image; its category starts as Other and is set only by the loader.
	 */
	public static class Item {
		public enum Category {Face, Camera, Other}
		
		private Category category = Category.Other;
		private long id;
		private int orientation;
		private String path;
		
		public Item(long id, String path) {
			this.id=id;
			this.path=path;
			this.category=category;
		}
		
		public long getId() {
			return id;
		}
		public String getPath() {
			return path;
		}

		public Category getCategory() {
			return category;
		}

		public int getOrientation() {
			return orientation;
		}
		
		private void setCategory(Category category) {
			this.category=category;
		}
		@Override
		public boolean equals(Object o) {
			Item other = (Item) o;
			
			return id == other.id && orientation == other.orientation && category == other.category && path.equals(other.path);
		}
	}

	
	
	public GalleryImageLoader(Activity activity, boolean detectFaces, Callback callback) {
		maxCount = 32;
		faceItems = new ArrayList<Item>();
		cameraItems = new ArrayList<Item>();
		otherItems = new ArrayList<Item>();
		this.activity = activity;
		this.detectFaces = detectFaces;
		this.callback = callback;
	}
	
	@Override
	protected Void doInBackground(String... bucketHint) {

		return loadImages(bucketHint);

	}	

	/**
	 * Needs at least one argument, since bucketHint[0] is read unconditionally. A null cursor is
	 * reported and ends loading with empty lists; a missing column is logged and ends loading
	 * before any row is read.
	 */
	@SuppressWarnings("null")
	protected Void loadImages(String... bucketHint) {
		
		if(detectFaces && !FaceDb.getInstance().isLoaded()){
			FaceDb.getInstance().loadOrRebuild(activity);
		}
		String bh = bucketHint[0];
		Cursor cursor = null;

		// select image id, path, bucket and orientation, newest first
		try {
			String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.Media.DATA,				
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.ORIENTATION
			};
	
			cursor = activity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, 
					null, 
					null, 
					MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
			if (cursor == null) {
				ErrorReporter.getInstance().report(new Exception("Cursor returned null"));
								
				return null;
			}

			// On an empty cursor isAfterLast is already true, so the loop body never runs.
			cursor.moveToFirst();
			
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int orientation = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
			int bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			
			// Stops at the last row, at maxCount kept items, or on cancellation; AsyncTask skips
			// onPostExecute for a cancelled task.
			while (!cursor.isAfterLast() && faceItems.size() + cameraItems.size() + otherItems.size() < maxCount && !isCancelled()) {
				long imageId = cursor.getLong(idColumn);
				String imagePath = cursor.getString(pathColumn);
				String bucketName = cursor.getString(bucketColumn);
				if (bucketName == null) bucketName = "";
				
				Item item = new Item(imageId, imagePath);	
				
				item.orientation = cursor.getInt(orientation);
				
				
				// Order decides the category: a face image outside the hinted bucket, then any
				// image in the Camera bucket even when the hint is Camera, then anything outside
				// the hinted bucket. Example with hint Screenshots: a Screenshots image with a
				// face is dropped, while a faceless Camera image becomes Camera.
				if (hasFace(imagePath) && !bucketName.equalsIgnoreCase(bh)){					
					item.setCategory(Item.Category.Face);
					faceItems.add(item);						
				}					
				else if (bucketName.equalsIgnoreCase("Camera")) {
					item.setCategory(Item.Category.Camera);
					cameraItems.add(item);
				}
				else if (!bucketName.equalsIgnoreCase(bh)){
					item.setCategory(Item.Category.Other);
					otherItems.add(item);
				}
				
				cursor.moveToNext();
			}


			
		} catch (IllegalArgumentException e) {
			AppLog.warn(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}
	
	
	/**
	 * False when detection is off or the face database lookup returns null.
	 */
	private boolean hasFace(String imagePath){
		Boolean hasFaces = false;
		if (detectFaces) {
			hasFaces = FaceDb.getInstance().lookup(imagePath);
			if (hasFaces == null) {
				hasFaces = false;
			}
		}
		return hasFaces;
	}
	

	@Override
	protected void onPostExecute(Void v) {
		deliverResults(v);
	}
	
	protected void deliverResults(Void v) {
		// Appends camera and other items to faceItems, so the callback receives that single list
		// in category order.
		if (!AppEnvironment.isActivityFinishing(activity)) {
			faceItems.addAll(cameraItems);
			faceItems.addAll(otherItems);
			callback.onImagesLoaded(faceItems);
		}
	}
}
