/*
 * Comparable type that also reports a Priority, which Priority.comparePriority reads.
 */
package unnamed;

public interface Prioritized<T> extends Comparable<T> {
    public Priority getPriority();
}
