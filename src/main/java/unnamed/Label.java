package unnamed;

public class Label implements Cloneable {
    public String caption;
    public String language;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Both fields are immutable strings, so a field copy is enough.
     */
    public Label copy() {
        Label label = new Label();
        label.caption = caption;
        label.language = language;
        return label;
    }
}
