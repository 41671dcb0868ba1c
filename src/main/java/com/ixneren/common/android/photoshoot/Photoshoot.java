/*
 * Holds one photoshoot's media entries, kept in ascending order of date taken, plus an optional
 * title. Every insertion goes through add, which appends and then re-sorts with
 * byDateTakenComparator, so index 0 is the earliest entry and the last index is the latest.
 * getImageInfoList hands out a read-only view so callers cannot break that order, while
 * setImageInfoFaceRects changes an entry in place by its sorted position. clone copies the list
 * but not the entries, so both copies share the same entry objects.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A photoshoot is a list of images and videos that are taken in a relatively short time.
 */
public class Photoshoot implements Proguard.Keep, Cloneable {

	/**
	 * Kept sorted ascending by date taken; the sort is stable, so entries with equal dates stay in
	 * the order they were added.
	 */
	private List<PhotoshootMediaInfo> imageInfoList = new ArrayList<>();
	private String title;

	public Photoshoot() {
		super();
	}

	public Photoshoot(final List<PhotoshootMediaInfo> imageInfoList) {
		// The comparator field is set before this body runs, because field initializers run first,
		// so add can sort here.
		setImageInfoList(imageInfoList);
	}


	public void add(PhotoshootMediaInfo imageInfo) {
		imageInfoList.add(imageInfo);
		// Re-sorts the whole list on every add, so loading n entries costs n sorts.
		Collections.sort(imageInfoList, byDateTakenComparator);
	}

	public List<PhotoshootMediaInfo> getImageInfoList() {
		// make sure the calling code don't modify the list, since it will mess with the sorting.
		return Collections.unmodifiableList(imageInfoList);
	}

	public void setImageInfoList(final List<PhotoshootMediaInfo> imageInfoList) {
		// Builds a new list instead of keeping the caller's list, so later changes to the argument
		// do not affect this photoshoot.
		this.imageInfoList = new ArrayList<>(imageInfoList.size());

		for (PhotoshootMediaInfo imageInfo : imageInfoList) {
			add(imageInfo);
		}
	}
	
	public void setImageInfoFaceRects(int position, List<ImageAreaOfInterest2> faceRects) {
		// The position counts in sorted order, not in the order the entries were added.
		PhotoshootMediaInfo imageInfo= imageInfoList.get(position);
		imageInfo.setFaceRects(faceRects);
	}

	/**
	 * @return time in milliseconds of the first image/video taken in this photoshoot.
	 */
	public long getStartTime() {
		// Returns -1 for an empty photoshoot; otherwise the earliest date, since the list is
		// sorted.
		return imageInfoList.isEmpty() ? -1 : imageInfoList.get(0).getDateTaken();
	}

	public long getEndTime() {
		return imageInfoList.isEmpty() ? -1 : getLastImage().getDateTaken();
	}
	
	public boolean isEmpty() {
		return imageInfoList.size() == 0;
	}

	public PhotoshootMediaInfo getLastImage() {
		// Throws IndexOutOfBoundsException on an empty photoshoot, so check isEmpty first.
		return imageInfoList.get(imageInfoList.size() - 1);
	}

	public int size() {
		return imageInfoList.size();
	}

	public String getTitle() {
		return title;
	}


	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public Object clone() {
		Photoshoot ps = new Photoshoot();
		ps.imageInfoList = new ArrayList<>(imageInfoList);
		ps.title = title;

		return ps;
	}

	@Override
	public String toString() {
		return "Photoshoot{"
				+ "imageInfoList=" + imageInfoList
				+ ", title='" + title + '\''
				+ '}';
	}

	private final transient Comparator<? super PhotoshootMediaInfo>  byDateTakenComparator = 
			new Comparator<PhotoshootMediaInfo>() {
		public int compareByDateTaken(
				final PhotoshootMediaInfo o1PhotoshootMediaInfo, 
				final PhotoshootMediaInfo o2PhotoshootMediaInfo) {
			long t1 = o1PhotoshootMediaInfo.getDateTaken();
			long t2 = o2PhotoshootMediaInfo.getDateTaken();
			
			// Compares explicitly instead of subtracting, because subtracting two longs can
			// overflow and flip the sign.
			return t1 < t2 ? -1 : t1 == t2 ? 0 : 1; 
		}

		@Override
		public int compare(
				final PhotoshootMediaInfo o1,
				final PhotoshootMediaInfo o2) {
			return compareByDateTaken(o1, o2);

		}};

}
