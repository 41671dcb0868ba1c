/*
 * Holds one grid entry: the string that identifies it, its tab of origin, section, media type and
 * date, plus a mutable orientation and an optional thumbnail path. For a media store row the
 * string is the file path; for a section source it is the full image URI. getImageUri or
 * getVideoUri hands it out depending on the media type. It alone decides equality and hashing, so
 * the same file listed by two tabs counts as one item.
 */
package com.ixneren.photopicker;

import com.ixneren.common.android.SectionedImageGridView;
import com.ixneren.common.android.image.MediaInfo.MediaType;

/**
 * One photo or video in the picker grid. Items are equal when they name the same file.
 */
public class PhotoItem implements SectionedImageGridView.Item {
    private final ItemOrigin origin;
    private final String sectionName;
    private final String uri;
    private final MediaType mediaType;
    private final long dateTaken;
    private String localImagePath;
    /**
     * Zero until setOrientation is called; ZoomController passes it to
     * GridImageView.setRotateAngle as degrees.
     */
    private int orientation;

    /**
     * A media store row: uri is the file's path.
     */
    public PhotoItem(ItemOrigin origin, String sectionName, long id, String uri, MediaType mediaType, long dateTaken) {
        this.origin = origin;
        this.sectionName = sectionName;
        this.uri = uri;
        this.mediaType = mediaType;
        this.dateTaken = dateTaken;
    }

    /**
     * An image of a section source, shown by its local thumbnail file.
     */
    public PhotoItem(ItemOrigin origin, String sectionName, String fullUri, String thumbnailUri) {
        // Media type is image and date is 0. Only this constructor sets localImagePath, which
        // stays null for media store rows.
        this(origin, sectionName, 0, fullUri, MediaType.IMAGE, 0);
        this.localImagePath = thumbnailUri;
    }

    @Override
    public String getSectionName() {
        return sectionName;
    }

    public ItemOrigin getOrigin() {
        return origin;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isVideo() {
        return mediaType == MediaType.VIDEO;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public String getImageUri() {
        return isVideo() ? null : uri;
    }

    public String getVideoUri() {
        return isVideo() ? uri : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoItem && uri.equals(((PhotoItem) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
