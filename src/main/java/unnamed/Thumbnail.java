package unnamed;

import java.util.ArrayList;

public class Thumbnail implements Cloneable {
    public Size size;
    public int cycles;
    public float frameDuration;
    public float pauseDuration;
    public ArrayList<String> frameUrls = new ArrayList<String>();

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Size must be non-null or copy throws; the URL list is cloned on its own, but the strings are
     * shared.
     */
    public Thumbnail copy() {
        Thumbnail thumb = new Thumbnail();
        thumb.size = size.copy();
        thumb.cycles = cycles;
        thumb.frameDuration = frameDuration;
        thumb.pauseDuration = pauseDuration;
        thumb.frameUrls = (ArrayList<String>) frameUrls.clone();
        return thumb;
    }
}
