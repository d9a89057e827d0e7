/*
 * Describes a video through metadata, lists of sources and thumbnails, and an animation, and picks
 * URLs from them. getUrl prefers an MP4 source, then an HLS one, then a source of type "video",
 * choosing within a mime type the width nearest the player's. getThumbnailUrl does the same width
 * match over all thumbnails. copy gives a deep copy of the nested parts.
 */
package unnamed;

import com.valteno.android.common.dates.WDTDate;

import java.util.ArrayList;

public class VideoClip {
    public WDTDate startTime;
    public String title;
    public String description;
    public String link;
    public String guid;
    public Label enclosure;
    public String language;
    public String genre;
    public String rating;
    public ArrayList<VideoSource> sources;
    public ArrayList<ImageSource> thumbnails;
    public Thumbnail animation;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Lists are set to new empty lists rather than null, so the URL lookups can iterate them after
     * a reset.
     */
    public void reset() {
        startTime = null;
        title = null;
        description = null;
        link = null;
        guid = null;

        language = null;
        genre = null;
        rating = null;

        enclosure = null;
        sources = new ArrayList<VideoSource>();
        thumbnails = new ArrayList<ImageSource>();
        animation = null;
    }

    public VideoClip copy() {
        VideoClip clip = new VideoClip();
        // startTime and the strings are shared with the copy; enclosure, sources, thumbnails and
        // animation get their own copies, and a null list stays null.
        clip.startTime = startTime;
        clip.title = title;
        clip.description = description;
        clip.link = link;
        clip.guid = guid;
        clip.enclosure = enclosure != null ? enclosure.copy() : null;
        clip.language = language;
        clip.genre = genre;
        clip.rating = rating;
        if (sources != null) {
            clip.sources = new ArrayList<VideoSource>();
            for (VideoSource source : sources) {
                clip.sources.add(source.copy());
            }
        }
        if (thumbnails != null) {
            clip.thumbnails = new ArrayList<ImageSource>();
            for (ImageSource thumb : thumbnails) {
                clip.thumbnails.add(thumb.copy());
            }
        }
        if (animation != null) {
            clip.animation = animation.copy();
        }
        return clip;
    }

    public String getUrl(Size playerSize) {
        if (playerSize == null) {
            // A null player size falls back to 360 by 360, so the width match still has a target.
            playerSize = new Size(360, 360);
        }
        String url = findUrl("video/mp4", playerSize);
        if (url == null) {
            url = findUrl("application/x-mpegURL", playerSize);
        }
        if (url == null) {
            url = getVideoUrl();
        }
        return url;
    }

    public String getVideoUrl() {
        for (VideoSource item : sources) {
            if (item.type != null && item.type.equals("video")) {
                return item.url;
            }
        }
        return null;
    }

    /**
     * Ties keep the earlier source: with widths 320, 640 and 400 and a target of 360, both 320 and
     * 400 differ by 40, so 320 wins. Returns null when no source has this mime type.
     */
    public String findUrl(String mimeType, Size playerSize) {
        String url = null;
        VideoSource best = null;
        for (VideoSource item : sources) {
            if (item.mimeType != null && item.mimeType.equals(mimeType)) {
                if (best == null) {
                    best = item;
                } else {
                    final float width = item.size.width;
                    final float bestWidth = best.size.width;
                    final float targetWidth = playerSize.width;
                    if (Math.abs(targetWidth - width) < Math.abs(
                            targetWidth - bestWidth)) {
                        best = item;
                    }
                }
            }
        }
        if (best != null) {
            url = best.url;
        }
        return url;
    }

    /**
     * Unlike getUrl, uses playerSize without a null check; an empty list gives null.
     */
    public String getThumbnailUrl(Size playerSize) {
        String url = null;
        ImageSource best = null;
        for (ImageSource item : thumbnails) {
            if (best == null) {
                best = item;
            } else {
                final float width = item.size.width;
                final float bestWidth = best.size.width;
                final float targetWidth = playerSize.width;
                if (Math.abs(targetWidth - width) < Math.abs(
                        targetWidth - bestWidth)) {
                    best = item;
                }
            }
        }
        if (best != null) {
            url = best.url;
        }
        return url;
    }
}
