/*
 * Pairs a type with a URL; copy and clone both give a new Label holding the same two strings.
 */
package unnamed;

public class Label implements Cloneable {
    public String type;
    public String url;

    @Override
    public Object clone() {
        return copy();
    }

    public Label copy() {
        Label label = new Label();
        label.type = type;
        label.url = url;
        return label;
    }
}
