/*
 * Holds one media item's metadata: its content-resolver ID or thumbnail URI, full media URI, type,
 * capture time, and an orientation that can be set after construction. Equality and hashing use
 * only the full media URI, so two entries with the same URI but different IDs, types or dates
 * count as the same key in sets and maps.
 */
package com.ixneren.common.android.image;

public class MediaInfo {
    private long contentResolverImageId;
    private String fullMediaUri;
    private String thumbnailUri;
    protected int naturalOrientation;
    /**
     * Defaults to IMAGE, which the two-argument constructor keeps; that constructor also leaves
     * the ID and dateTaken at 0.
     */
    protected MediaType mediaType = MediaType.IMAGE;
    private long dateTaken = 0;

    /**
     * Leaves thumbnailUri null, so callers get a thumbnail from the ID rather than a path.
     */
    public MediaInfo(long contentResolverImageId, String fullMediaUri, MediaType mediaType, long dateTaken) {
        this.contentResolverImageId = contentResolverImageId;
        this.fullMediaUri = fullMediaUri;
        this.mediaType = mediaType;
        this.dateTaken = dateTaken;
    }


    public MediaInfo (String fullMediaUri, String thumbnailUri) {
        this.fullMediaUri = fullMediaUri;
        this.thumbnailUri = thumbnailUri;
    }

    public MediaInfo (String fullMediaUri, String thumbnailUri, MediaType mediaType, long dateTaken) {
        this.fullMediaUri = fullMediaUri;
        this.thumbnailUri = thumbnailUri;
        this.mediaType = mediaType;
        this.dateTaken = dateTaken;
    }

    public long getContentResolverImageId() {
        return contentResolverImageId;
    }

    public String getFullMediaUri() {
        return fullMediaUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public int getNaturalOrientation() {
        return naturalOrientation;
    }

    public void setNaturalOrientation(int naturalOrientation) {
        this.naturalOrientation = naturalOrientation;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses the exact runtime class, so a subclass instance never equals a plain MediaInfo even
        // with the same URI.
        if (o == null || getClass() != o.getClass()) return false;
        MediaInfo mediaInfo = (MediaInfo) o;
        // fullMediaUri must be non-null here and in hashCode, since both call methods on it.
        return getFullMediaUri().equals(mediaInfo.getFullMediaUri());
    }

    @Override
    public int hashCode() {
        return getFullMediaUri().hashCode();
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "contentResolverImageId=" + contentResolverImageId +
                ", fullMediaUri='" + fullMediaUri + '\'' +
                ", thumbnailUri='" + thumbnailUri + '\'' +
                ", naturalOrientation=" + naturalOrientation +
                ", mediaType=" + mediaType +
                ", dateTaken=" + dateTaken +
                '}';
    }

    public enum MediaType {
        IMAGE,
        VIDEO
    }
}
