/*
 * Holds a width and height as floats, both 0 by default; copy and clone both return a new Size
 * with the same values.
 */
package unnamed;

public class Size implements Cloneable {

    public float width;

    public float height;

    @Override
    public Object clone() {
        return copy();
    }

    public Size() {
        this.width = 0;
        this.height = 0;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }


    public Size copy() {
        return new Size(this.width, this.height);
    }
}
