package unnamed;

import java.util.ArrayList;

public class Thumbnail implements Cloneable {
    public Size size;
    public int rotation;
    public float scaleX;
    public float scaleY;
    public ArrayList<String> tags = new ArrayList<String>();

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Size must be non-null or copy throws; the tags list is cloned on its own, but the strings are
     * shared.
     */
    public Thumbnail copy() {
        Thumbnail thumb = new Thumbnail();
        thumb.size = size.copy();
        thumb.rotation = rotation;
        thumb.scaleX = scaleX;
        thumb.scaleY = scaleY;
        thumb.tags = (ArrayList<String>) tags.clone();
        return thumb;
    }
}
