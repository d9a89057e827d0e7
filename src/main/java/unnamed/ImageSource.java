/*
 * Describes one image by URL and size; copy duplicates the Size so a copy's dimensions change on
 * their own, and size must be non-null.
 */
package unnamed;

public class ImageSource implements Cloneable {
    public String url;
    public Size size;

    @Override
    public Object clone() {
        return copy();
    }

    public ImageSource copy() {
        ImageSource image = new ImageSource();
        image.url = url;
        image.size = size.copy();
        return image;
    }
}
