/*
 * Describes one video rendition by type, URL, mime type, size, file size, bitrate and duration.
 * copy duplicates every field and gives the copy its own Size, so size must be non-null.
 */
package unnamed;

public class VideoSource implements Cloneable {
    public String type;
    public String url;
    public String mimeType;
    public Size size;
    public long fileSize;
    public long bitrate;
    public long duration;

    @Override
    public Object clone(){
        return copy();
    }

    public VideoSource copy() {
        VideoSource source = new VideoSource();
        source.type = type;
        source.url = url;
        source.mimeType = mimeType;
        source.size = size.copy();
        source.fileSize = fileSize;
        source.bitrate = bitrate;
        source.duration = duration;
        return source;
    }
}
